// Stand-in for the Telpo (TPS537/D2/F2) POS terminal's card-reader SDK: the terminal RF module stand-in (PosRfModule).
package sunrise.pos;

import android.content.Context;

public class TpsPosReader extends PosRfModule {
    public TpsPosReader(Context context) {
    }
}
