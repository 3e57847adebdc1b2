package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' PendingResult: the result of a call to a service. The
 * in-process services answer at once, so await() returns without waiting and a callback is posted
 * to the main thread, where Play services delivers it.
 */
public abstract class PendingResult<R extends Result> {

    public abstract R await();

    public abstract R await(long time, TimeUnit unit);

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
