package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: the token of one service (LocationServices.API,
 * Wearable.API) that a GoogleApiClient is built with.
 */
public final class Api<O extends Api.ApiOptions> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
