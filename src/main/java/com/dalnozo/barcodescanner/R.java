package com.dalnozo.barcodescanner;

public final class R {
    private R() {}
}
