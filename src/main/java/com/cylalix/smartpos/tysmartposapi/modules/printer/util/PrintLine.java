/*
 * One line of a print template with string attributes. align, textsize and feedpaper start as "1",
 * "3" and "0", and title starts as an empty string. A line built without those setters therefore
 * still carries usable values, and a setter can later overwrite them, including with null.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

/**
 * 打印模板的一行（XML PrintLine节点）；未给出的属性取默认值：左对齐、3号字、不走纸
 */
public class PrintLine {
	private String name;
	private String title = "";
	/**
	 * text, type, barcode and bitmap have no default and stay null until set, so code reading a
	 * line must check them.
	 */
	private String text;
	private String align = "1";
	private String textsize = "3";
	private String feedpaper = "0";
	private String type;
	private String barcode;
	private String bitmap;
	/**
	 * gray is the only int attribute and starts at 0.
	 */
	private int gray;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getTextsize() {
		return textsize;
	}

	public void setTextsize(String textsize) {
		this.textsize = textsize;
	}

	public String getFeedpaper() {
		return feedpaper;
	}

	public void setFeedpaper(String feedpaper) {
		this.feedpaper = feedpaper;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBitmap() {
		return bitmap;
	}

	public void setBitmap(String bitmap) {
		this.bitmap = bitmap;
	}

	public int getGray() {
		return gray;
	}

	public void setGray(int gray) {
		this.gray = gray;
	}
}
