// Stand-in for Google Play services' Api token (play-services-base), which names an API a GoogleApiClient adds.
// Part of the GoogleApiClient stand-in: the served client only talks to the Google Play services app, absent here.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
