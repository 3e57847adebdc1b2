/*
 * Holds a fixed release timestamp of the build as a Date.
 */
package com.appodeal.sdk;

import java.util.Date;

public final class BuildInfo {

    public static final Date releaseDate = new Date(1533884324297L);

}
