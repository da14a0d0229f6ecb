// Stand-in for the middleware's socket-platform (version 1) device implementation that DeviceFactory loads by name.
package com.dralero.mid.imp.socketimp;

import android.content.Context;

import com.dralero.mid.inf.TextToSpeechInf;

public class TextToSpeachImp implements TextToSpeechInf {

	public static TextToSpeachImp getInstance(Context context) {
		return new TextToSpeachImp();
	}
}
