package com.google.android.gms.common.api;

/** Stand-in for Play services' Api (play-services-base): the token that GoogleApiClient.Builder.addApi takes. */
public final class Api {

    public Api() {
    }
}
