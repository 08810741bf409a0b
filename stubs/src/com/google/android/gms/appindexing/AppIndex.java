// Stand-in for Play services app indexing, which no registry here serves: every call succeeds and
// indexes nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class AppIndex {
    public static final Object APP_INDEX_API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static class AppIndexApi {
        public PendingResult start(GoogleApiClient client, Action action) {
            return new PendingResult();
        }

        public PendingResult end(GoogleApiClient client, Action action) {
            return new PendingResult();
        }
    }

    public static class PendingResult {
        public void setResultCallback(ResultCallback<Status> callback) {
            // The callback runs at once, inside this call, with a success Status whatever was
            // passed.
            callback.onResult(new Status());
        }
    }
}
