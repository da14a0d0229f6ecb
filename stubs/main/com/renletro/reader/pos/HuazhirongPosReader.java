// Stand-in for the Huazhirong (NEW9210/NEW9220) POS terminal's card-reader SDK: the terminal RF module stand-in (sunrise.pos.PosRfModule).
package com.renletro.reader.pos;

import android.content.Context;

import sunrise.pos.PosRfModule;

public class HuazhirongPosReader extends PosRfModule {
    public HuazhirongPosReader(Context context) {
    }
}
