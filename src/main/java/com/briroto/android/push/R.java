package com.briroto.android.push;

public final class R {
    // Not initializable.
    private R() {}
}
