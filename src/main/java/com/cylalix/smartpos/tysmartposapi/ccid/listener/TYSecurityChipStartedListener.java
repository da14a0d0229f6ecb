/*
 * Called once the posservice reports that the security chip has started.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.listener;

/**
 * 安全芯片启动成功通知
 */
public interface TYSecurityChipStartedListener {
	void onSecurityChipStarted();
}
