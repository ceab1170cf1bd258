package com.velsarix;

@SuppressWarnings("ALL")
public final class R {
    public static final class raw {
        public static final int ca = 2131099648;
    }
}
