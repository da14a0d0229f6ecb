/*
 * One print-script command: a command string, up to three string parameters and an int type. Any
 * parameter not set stays null.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

/**
 * 打印脚本的一条命令及参数
 */
public class PrintCmd {
	private String cmd;
	private String param1;
	private String param2;
	private String param3;
	/**
	 * The type is an int chosen by whoever builds the command. Nothing here checks its range.
	 */
	private int type;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getParam3() {
		return param3;
	}

	public void setParam3(String param3) {
		this.param3 = param3;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
