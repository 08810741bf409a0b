// Stand-in for Play services, which no registry here serves: always a success.
package com.google.android.gms.common.api;

public class Status {
    public boolean isSuccess() {
        return true;
    }
}
