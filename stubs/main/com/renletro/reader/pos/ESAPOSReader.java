// Stand-in for the ESA (E5_FNT) POS terminal's card-reader SDK: the terminal RF module stand-in (sunrise.pos.PosRfModule).
package com.renletro.reader.pos;

import sunrise.pos.PosRfModule;

public class ESAPOSReader extends PosRfModule {
}
