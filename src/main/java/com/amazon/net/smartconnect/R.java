package com.amazon.net.smartconnect;

public final class R {

    public R() {}

    /**
     * Ids for strings used within resources.
     */
    public static final class string {
        public static final int ApplicationLabel = 0x7f020000;
    }

    public static final class attr {
    }
}
