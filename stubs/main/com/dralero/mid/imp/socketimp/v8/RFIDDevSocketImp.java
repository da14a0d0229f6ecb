// Stand-in for the middleware's v8-platform (version 2) device implementation that DeviceFactory loads by name.
package com.dralero.mid.imp.socketimp.v8;

import android.content.Context;

import com.dralero.mid.inf.RFIDDevInf;

public class RFIDDevSocketImp implements RFIDDevInf {

	public RFIDDevSocketImp(Context context) {
	}
}
