// Stand-in for the Baifu POS terminal's card-reader SDK: the terminal RF module stand-in (sunrise.pos.PosRfModule).
package com.renletro.reader.pos;

import sunrise.pos.PosRfModule;

public class BaifuPosReader extends PosRfModule {
    /** Baifu terminals report manufacturer "BAIFU". */
    public static boolean isBaifuPos() {
        return "BAIFU".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }
}
