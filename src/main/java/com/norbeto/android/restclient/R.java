package com.norbeto.android.restclient;

public final class R {
    private R() {

    }
}
