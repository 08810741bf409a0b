// Stand-in for Play services app indexing, which no registry here serves.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    public static class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        /**
         * Keeps no name, description or URL.
         */
        public Thing build() {
            return new Thing();
        }
    }
}
