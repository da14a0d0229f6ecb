// Stand-in for the middleware's socket-platform (version 1) device implementation that DeviceFactory loads by name.
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.ICCard2DevInf;

public class ICCard2DevSocketImp implements ICCard2DevInf {
}
