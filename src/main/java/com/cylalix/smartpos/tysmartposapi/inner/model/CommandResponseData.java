/*
 * Pairs a device status code with an untyped payload. Callers check the status, then cast data to
 * the type they expect.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 设备命令的状态字和数据（String、Boolean或byte[]）
 */
public class CommandResponseData {
	private int statusCode;
	private Object data;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
