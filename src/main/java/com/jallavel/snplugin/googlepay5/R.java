package com.jallavel.snplugin.googlepay5;

public final class R {
    private R() {}
}
