package com.appodeal.ads;

/**
 * Stand-in for the Appodeal SDK's class of exception-reporting status values (com.appodeal.ads.t),
 * which ExceptionStore stores under "active" and compares against.
 */
public final class t {
    /** Reporting is off: the status before the service has set one. */
    public static final String b = "inactive";
    /** Reporting is suspended by the service. */
    public static final String d = "suspended";
}
