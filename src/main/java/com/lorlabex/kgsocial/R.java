package com.lorlabex.kgsocial;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int kg_social_lorlabex__close = 0x7f080175;
    }
}
