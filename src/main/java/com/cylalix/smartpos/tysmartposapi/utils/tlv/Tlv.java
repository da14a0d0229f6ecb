/*
 * Immutable holder whose fields are set once by the constructor, which checks nothing; because
 * length counts bytes, a value of "9F02" pairs with length 2.
 */
package com.cylalix.smartpos.tysmartposapi.utils.tlv;

/**
 * 一个TLV：十六进制标签、值的字节长度、十六进制值
 */
public class Tlv {
	private final String tag;
	private final int length;
	private final String value;

	public Tlv(String tag, int length, String value) {
		this.tag = tag;
		this.length = length;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public String getValue() {
		return value;
	}
}
