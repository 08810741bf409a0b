// Stand-in for Play services, which no registry here serves: a client with nothing to connect to.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    /**
     * Connects to nothing; no callbacks follow.
     */
    public void connect() {
    }

    public void disconnect() {
    }
}
