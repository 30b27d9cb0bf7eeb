package com.norvolin.soundplayer;

public final class R {
    private R() {
    }
}
