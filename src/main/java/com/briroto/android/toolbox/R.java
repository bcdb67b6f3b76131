package com.briroto.android.toolbox;

public final class R
{
    private R() {}
}
