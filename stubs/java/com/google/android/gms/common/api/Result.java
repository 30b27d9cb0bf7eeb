// Stand-in for Google Play services (not served): a result that carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
