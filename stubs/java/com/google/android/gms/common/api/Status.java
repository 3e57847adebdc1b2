package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: the status code of a call. The in-process services
 * answer every call they are given, so their results carry SUCCESS (0).
 */
public final class Status implements Result {

    public static final Status RESULT_SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (statusCode == 0 ? "SUCCESS" : String.valueOf(statusCode)) + ", resolution=null}";
    }
}
