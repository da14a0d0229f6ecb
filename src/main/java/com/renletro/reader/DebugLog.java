/*
 * Writes timestamped debug entries through LogWriter, and drops them unless logging was switched
 * on with setEnabled and external storage is mounted. setTag stores the tag that all later entries
 * share and calls LogWriter.init().
 */
package com.renletro.reader;

import android.os.Build;
import android.os.Environment;

import com.renletro.log.LogItem;
import com.renletro.log.LogWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugLog {
	static boolean enabled = false;
	static LogWriter logWriter = new LogWriter();
	static String tag = null;
	static String lastMessage = null;
	static String[] logFields = new String[4];
	
	/**
	 * Returns null for any storage state other than mounted; log takes null as the signal to skip
	 * the entry.
	 */
	public static String getExternalStoragePath() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			return null;
		}
	}
	
	public static void setTag(String tag){
		DebugLog.tag = tag;
		LogWriter.init();
	}
	
	public static void setEnabled(boolean enabled) {
		DebugLog.enabled = enabled;
	}
	
	public static void log(String message) {
		try {
			if(enabled == false || getExternalStoragePath() == null) return;
			Date d = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
			String time = sdf.format(d);
			String model = Build.MODEL;
			
			// Fields go in the order tag, device model, time as HH:mm:ss.SSS, message. The tag is
			// null until setTag has been called.
			String[] logFields = new String[4];
			logFields[0]=tag;
			logFields[1]=model;
			logFields[2]=time;
			logFields[3]=message;
			LogItem logItem = new LogItem("btreader_log", logFields);
			LogWriter.write(logItem);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
