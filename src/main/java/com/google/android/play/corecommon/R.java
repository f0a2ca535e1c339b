package com.google.android.play.corecommon;

public final class R {
    private R() {
    }

    /**
     * Holds the resources with the `style` namespace.
     */
    public static final class style {
        public static int Theme_PlayCore_Transparent = 2131886710;

        private style() {
        }
    }
}
