/*
 * Adds an APN row through the telephony carriers provider, then makes a row the preferred APN by
 * id. addAPN inserts the row and reads back its _ID, and setAPN writes that id into the preferapn
 * URI. Callers pass addAPN's result to setAPN. Exceptions are printed, and every failure path ends
 * as -1 or false.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.inner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

/**
 * 通过Telephony.Carriers添加并启用APN（需系统权限）
 */
public class APN {
	private static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private final Context mContext;

	public APN(Context context) {
		mContext = context;
	}

	/**
	 * @return 新APN的id，失败返回-1
	 */
	public int addAPN(String name, String apn, String user, String password) {
		try {
			ContentValues values = new ContentValues();
			values.put(Telephony.Carriers.NAME, name);
			values.put(Telephony.Carriers.APN, apn);
			values.put(Telephony.Carriers.USER, user);
			values.put(Telephony.Carriers.PASSWORD, password);
			// A null URI from insert ends with -1 before any query is made.
			Uri uri = mContext.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, values);
			if (uri == null) {
				return -1;
			}
			// Queries the new row back to learn its numeric id, because insert returns only the
			// row's URI.
			Cursor cursor = mContext.getContentResolver().query(uri, new String[]{Telephony.Carriers._ID}, null, null, null);
			if (cursor == null) {
				return -1;
			}
			try {
				// An empty cursor gives -1. The finally block closes the cursor on both paths,
				// including when getInt throws.
				return cursor.moveToFirst() ? cursor.getInt(0) : -1;
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public boolean setAPN(int id) {
		try {
			ContentValues values = new ContentValues();
			// Stores the chosen id under apn_id. Update returns the number of rows changed, and
			// only a count above 0 gives true.
			values.put("apn_id", id);
			return mContext.getContentResolver().update(PREFER_APN_URI, values, null, null) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
