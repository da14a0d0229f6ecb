// Stand-in for the middleware's v8-platform (version 2) device implementation that DeviceFactory loads by name.
package com.dralero.mid.imp.socketimp.v8;

import android.content.Context;

import com.dralero.mid.inf.KeyEventInf;

public class KeyEventSocketImp implements KeyEventInf {

	public KeyEventSocketImp(Context context) {
	}
}
