/*
 * Callbacks from TYPosServiceListener for magnetic, IC and contactless card-search events.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.listener;

/**
 * 寻卡结果回调
 */
public interface TYCardSearchedListener {
	void onICCardSearched(int status);

	void onRFCardSearched(int status);

	void onMAGCardSearched(byte[] data);
}
