package com.dalnozo.GPS;

public final class R {
    private R() {
    }
}
