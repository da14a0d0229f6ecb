// Stand-in for the middleware's socket-platform (version 1) device implementation that DeviceFactory loads by name.
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.MEMAT24C02CardDevInf;

public class MEMAT24C02CardDevSocketImp implements MEMAT24C02CardDevInf {
}
