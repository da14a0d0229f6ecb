// Stand-in for the middleware's v8-platform (version 2) device implementation that DeviceFactory loads by name.
package com.dralero.mid.imp.socketimp.v8;

import android.content.Context;

import com.dralero.mid.inf.MEMAT24C02CardDevInf;

public class MEMAT24C02CardDevSocketImp implements MEMAT24C02CardDevInf {

	public MEMAT24C02CardDevSocketImp(Context context) {
	}
}
