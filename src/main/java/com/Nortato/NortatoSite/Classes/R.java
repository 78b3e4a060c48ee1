package com.Nortato.NortatoSite.Classes;

public final class R {
    private R() {
    }

    public static final class xml {

        public static final int file_paths = 0x7f080000;
        private xml() {
        }
    }
}
