// Stand-in for the middleware's socket-platform (version 1) device implementation that DeviceFactory loads by name.
package com.dralero.mid.imp.socketimp;

import android.content.Context;

import com.dralero.mid.inf.LcdManager;

public class LcdManagerImp implements LcdManager {

	public static LcdManagerImp getInstance(Context context) {
		return new LcdManagerImp();
	}
}
