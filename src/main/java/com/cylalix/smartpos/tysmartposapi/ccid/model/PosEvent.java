/*
 * Process-wide slot for the last event type, written by TYPosServiceListener.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.model;

/**
 * 最近一次posservice事件类型（PrivateCmd.matchEvent：3 IC卡，5 非接卡）
 */
public class PosEvent {
	public static int eventType;
}
