// Stand-in for Google Play services (not served): what Task.getResult throws for a failed task;
// the stand-ins' tasks do not fail.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
