/*
 * Callbacks for a firmware upgrade: start and progress per type, an already-newest notice per app,
 * success with a version, or an error code and message.
 */
package com.cylalix.smartpos.tysmartposapi.modules.upgrade;

/**
 * 安全芯片固件（主应用/子应用）升级回调，type 0：主应用，1：子应用
 */
public interface FirmwareUpgradeListener {
	void onProgress(byte type, int percent);

	void onStart(byte type);

	void onMainAppNewest();

	void onChildAppNewest();

	void onUpdateChildAppSuccess(String version);

	void onUpdateMainAppSuccess(String version);

	void onError(String errcode, String errmsg);
}
