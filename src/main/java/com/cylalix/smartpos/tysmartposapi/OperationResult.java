/*
 * Mutable holder for a status code and hex data; the code stays 1 until setStatusCode runs.
 */
package com.cylalix.smartpos.tysmartposapi;

/**
 * 接口操作结果：状态码（0成功，1无响应）和十六进制数据
 */
public class OperationResult {
	private int statusCode = 1;
	private String data;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
