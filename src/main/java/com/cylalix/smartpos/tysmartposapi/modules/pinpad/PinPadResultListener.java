/*
 * Callbacks from PIN entry: a running key count and the final PinPadResult.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pinpad;

/**
 * 密码键盘回调：按键计数、输入结果
 */
public interface PinPadResultListener {
	void onKeyDown(int count);

	void onGetPinPadResult(PinPadResult result);
}
