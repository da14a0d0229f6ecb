/*
 * Parses a newline-separated print script into PrintCmd objects, reading "!" lines as set commands
 * and "*" lines as output commands, then builds printable items along one of two paths.
 * parsePrintLines makes PrintElement objects and renders barcodes, QR codes and images to bitmaps
 * on the spot. convertCmdToTemplateFormat makes PrintLine objects and serializes them with
 * XmlUtil. Both builders split the commands into groups and keep a per-group style object that
 * text output copies, so a set command only affects text after it in its group. The template path
 * also writes QR and image payloads to the shared PrinterDeviceImpl.printerMap under the names its
 * lines carry.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cylalix.smartpos.tysmartposapi.impl.PrinterDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;

import java.util.ArrayList;
import java.util.List;

public class PrintUtils {

	public final static int SONGTI = 0;
	public final static int FANGSONG = 1;
	public final static int KAITI = 2;
	public final static int YAHEI = 3;
	public final static int SONGTI_BOLD = 4;
	public final static int FANGSONG_BOLD = 5;
	public final static int KAITI_BOLD = 6;
	public final static int YAHEI_BOLD = 7;
	public final static int IMPACT = 8;
	public final static int AVENAIR = 9;

	/**
	 * Tag read back through PrintCmd.getType: parseSetCmd stamps CMD_SET on lines that began with
	 * "!", and parseOutCmd stamps CMD_OUT on lines that began with "*". Both builders branch on
	 * this tag.
	 */
	public final static int CMD_SET = 1; 
	public final static int CMD_OUT = 2; 
	
	/**
	 * Runs the template path: parse, build PrintLine items, then serialize them to XML. It returns
	 * an empty string when the script yields no commands. As a side effect, QR and image payloads
	 * are stored in PrinterDeviceImpl.printerMap.
	 */
	public static String convertCmdToTemplateFormat(String cmdStr)
	{
		String result = "";
		List<PrintCmd> printCmdList = parsePrinterStr(cmdStr);
		result = buildTemplate(printCmdList);
		return result;
	}
	/**
	 * A single try spans the whole build, so the first exception ends it and the elements added so
	 * far are returned. Such an exception can come from a non-numeric gray or yspace value or from
	 * a malformed image spec.
	 */
	private static List<PrintElement> buildPrintElement(List<PrintCmd> printCmdList) {
		List<PrintElement> tempPrintElementList = new ArrayList<PrintElement>();

		int printCmdlistsize = 0;
		try {
			if (printCmdList != null && printCmdList.size() > 0) {

				printCmdlistsize = printCmdList.size();
				List<PrintCmd> printCmdSubList = null;
				int startIndex = 0;
				int endIndex = printCmdlistsize - 1;
				// Index of the most recent output command seen while scanning. It is kept across
				// passes of the while loop, so a pass that begins on a set command is already past
				// it and stops at its first step.
				int lastsetCMD_OUTIndex = 0;
				int curSetStartIndex = 0;
				// a new group begins at a set command that follows output commands
				while (startIndex < printCmdlistsize) {
					PrintCmd printCmd;
					// Example: for set, out, out, set, out at indices 0 to 4, the scan records
					// output index 2 and breaks at the set at 3, giving group 0 to 2. The next
					// pass starts at 3, breaks there at once, and takes 3 to 4 as the last group.
					for (int j = startIndex; j < printCmdlistsize; j++) {
						printCmd = printCmdList.get(j);
						int cmdproptype = printCmd.getType();
						if (cmdproptype == PrintUtils.CMD_OUT && j != startIndex)
							lastsetCMD_OUTIndex = j;
						if (cmdproptype == PrintUtils.CMD_SET && j > lastsetCMD_OUTIndex) {
							curSetStartIndex = j;
							break;
						}
						curSetStartIndex = startIndex;
					}
					if (curSetStartIndex == startIndex) {
						// no further group: the rest of the list is the last one
						endIndex = printCmdlistsize;
						printCmdSubList = printCmdList.subList(startIndex, endIndex);
					} else {
						endIndex = curSetStartIndex;
						printCmdSubList = printCmdList.subList(startIndex, endIndex);
					}
					startIndex = endIndex;

					int textsize = 3;

					// Holds the group's current style. Text commands copy its size and bold flag,
					// so a set command changes only text that follows it within the same group.
					PrintElement printElement = new PrintElement();

					for (int i = 0; i < printCmdSubList.size(); i++) {
						PrintCmd printCmdSub = printCmdSubList.get(i);

						String cmd = printCmdSub.getCmd();
						int type = printCmdSub.getType();

						if (type == PrintUtils.CMD_SET) {
							// The hz letters map to sizes as follows: s 1, n 3, l 5, h 6, sn 11,
							// sl 12, nl 13, hl 14. Any other letter leaves the size unchanged.
							if (cmd.equalsIgnoreCase("hz")) {
								String prop1 = printCmdSub.getParam1();
								if ("s".equalsIgnoreCase(prop1)) {
									textsize = 1;
									printElement.setTextSize(textsize);
								} else if ("n".equalsIgnoreCase(prop1)) {
									textsize = 3;
									printElement.setTextSize(textsize);
								} else if ("l".equalsIgnoreCase(prop1)) {
									textsize = 5;
									printElement.setTextSize(textsize);
								} else if ("h".equalsIgnoreCase(prop1)) {
									textsize = 6;
									printElement.setTextSize(textsize);
								} else if ("sn".equalsIgnoreCase(prop1)) {
									textsize = 11;
									printElement.setTextSize(textsize);
								} else if ("sl".equalsIgnoreCase(prop1)) {
									textsize = 12;
									printElement.setTextSize(textsize);
								} else if ("nl".equalsIgnoreCase(prop1)) {
									textsize = 13;
									printElement.setTextSize(textsize);
								} else if ("hl".equalsIgnoreCase(prop1)) {
									textsize = 14;
									printElement.setTextSize(textsize);
								}
							} else if (cmd.equalsIgnoreCase("asc")) {
							} else if (cmd.equalsIgnoreCase("gray")) {
								// Gray 1 to 5 means normal weight; any other number, including 0
								// or 6, turns bold on.
								int grayNum = Integer.parseInt(printCmdSub.getParam1());
								if (grayNum >= 1 && grayNum <= 5) {
									printElement.setBold(false);
								} else
									printElement.setBold(true);
							} else if (cmd.equalsIgnoreCase("yspace")) {
								int yspaceNum = Integer.parseInt(printCmdSub.getParam1());
								// Sent to the printer singleton immediately during the build
								// rather than stored on any element.
								PrinterDeviceImpl.getInstance().setLineSpace(yspaceNum);
							} else if (cmd.equalsIgnoreCase("barcode")) {
							} else if (cmd.equalsIgnoreCase("qrcode")) {
							} else if (cmd.startsWith("NLFONT")) {
								printCmdSub.getParam1();
								printCmdSub.getParam2();
							} else if (cmd.startsWith("NLPRNOVER")) {
							}
						} else if (type == PrintUtils.CMD_OUT) {
							// Each text command becomes its own element. The alignment letters l,
							// c and r map to 1, 2 and 3, and any other letter leaves the element's
							// default.
							if (cmd.equalsIgnoreCase("text")) {
								PrintElement printElementText = new PrintElement();
								String prop1 = printCmdSub.getParam1();
								if ("l".equalsIgnoreCase(prop1)) {
									printElementText.setAlign(1);
								} else if ("c".equalsIgnoreCase(prop1)) {
									printElementText.setAlign(2);
								} else if ("r".equalsIgnoreCase(prop1)) {
									printElementText.setAlign(3);
								}
								printElementText.setText(printCmdSub.getParam2());
								printElementText.setTextSize(printElement.getTextSize());
								printElementText.setBold(printElement.isBold());

								tempPrintElementList.add(printElementText);

							} else if (cmd.equalsIgnoreCase("feedline")) {
								String prop1 = printCmdSub.getParam1();
								// Only an all-digit count adds lines: "3" adds three blank
								// elements, while "x" or "-1" adds none.
								if (prop1.matches("^\\d+$")) {
									int feedLine = Integer.parseInt(prop1);
									for (int m = 0; m < feedLine; m++) {
										PrintElement printElementLine = new PrintElement("   ");
										tempPrintElementList.add(printElementLine);
									}
								}
							} else if (cmd.equalsIgnoreCase("line")) {
								PrintElement printElementLine = new PrintElement("--------------------------------", 2);
								tempPrintElementList.add(printElementLine);
							} else if (cmd.equalsIgnoreCase("barcode")) {
								PrintElement printElementBarcode = null;
								int barcodeWidth = 384;
								int barcodeHeight = 200;
								String prop1 = printCmdSub.getParam1();
								String prop2 = printCmdSub.getParam2();
								if (prop1.equalsIgnoreCase("l")) {
									
								} else if (prop1.equalsIgnoreCase("c")) {
								} else if (prop1.equalsIgnoreCase("r")) {
								}
								// Type 8 selects CODE_128 in EncodingHandler, drawn at 384 by 200
								// pixels from the text after the alignment letter.
								Bitmap bitmap = EncodingHandler.createQRCode(8, prop2, barcodeWidth, barcodeHeight);
								printElementBarcode = new PrintElement(bitmap);
								tempPrintElementList.add(printElementBarcode);
							} else if (cmd.equalsIgnoreCase("qrcode")) {
								Bitmap bitmap = null;
								PrintElement printElementQrcode = null;
								int qrcodeWidth = 250;
								int qrcodeHeight = 250;
								String prop1 = printCmdSub.getParam1();
								String prop2 = printCmdSub.getParam2();
								if (prop1.equalsIgnoreCase("l")) {
								} else if (prop1.equalsIgnoreCase("c")) {
								} else if (prop1.equalsIgnoreCase("r")) {
								}
								// Type 9 falls to EncodingHandler's default case, so this encodes
								// a QR code at a fixed 250 by 250.
								bitmap = EncodingHandler.createQRCode(9, prop2, qrcodeWidth, qrcodeHeight);
								printElementQrcode = new PrintElement(bitmap);

								tempPrintElementList.add(printElementQrcode);
							} else if (cmd.equalsIgnoreCase("image")) {
								Bitmap bitmap = null;

								String prop1 = printCmdSub.getParam1();
								String prop2 = printCmdSub.getParam2();
								String prop3 = printCmdSub.getParam3();
								// The third field must contain a ";" with the image data after it,
								// so "x;DATA" yields "DATA". Without a ";", index 1 is out of
								// range and the build stops.
								String[] imgArrs = prop3.split(";");

								String strImg = imgArrs[1];
								// The size field is width*height, so "200*120" gives 200 and 120.
								// The first field is passed to zoomBmp as its last argument.
								String widthheight[] = prop2.split("\\*");

								bitmap = BitmapUtils.zoomBmp(strImg, Integer.parseInt(widthheight[0]), Integer.parseInt(widthheight[1]), prop1);

								PrintElement printElementImg = new PrintElement(bitmap);
								tempPrintElementList.add(printElementImg);
							} else if (cmd.equalsIgnoreCase("pause")) {
							} else if (cmd.equalsIgnoreCase("underline")) {
							}
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tempPrintElementList;
	}
	/**
	 * Builds the PrintLine counterpart of buildPrintElement for the XML template, with every value
	 * kept as a string. It has no null check of its own and relies on buildTemplate to pass a
	 * non-empty list. Grouping works exactly as in buildPrintElement, and the single try likewise
	 * ends the build on the first exception.
	 */
	private static List<PrintLine> buildPrintLine(List<PrintCmd> printCmdList)
	{
		List<PrintLine> tempPrintLineList = new ArrayList<PrintLine>();
		
		int printCmdlistsize = 0;
		try
		{	
				printCmdlistsize = printCmdList.size();
				List<PrintCmd> printCmdSubList = null;
				int startIndex=0;
				int endIndex=printCmdlistsize-1;
				int lastsetCMD_OUTIndex=0;
				int curSetStartIndex=0;
				// a new group begins at a set command that follows output commands
				while(startIndex<printCmdlistsize)
				{
					for(int j=startIndex;j<printCmdlistsize;j++)
					{
						PrintCmd printCmd=printCmdList.get(j);
						int cmdproptype=printCmd.getType();						
						if(cmdproptype==PrintUtils.CMD_OUT && j!=startIndex)
							lastsetCMD_OUTIndex=j;
						if( cmdproptype==PrintUtils.CMD_SET && j>lastsetCMD_OUTIndex)
						{
							curSetStartIndex=j;
							break;
						}
						curSetStartIndex=startIndex;
					}
					if(curSetStartIndex==startIndex)
					{
						// no further group: the rest of the list is the last one
						endIndex=printCmdlistsize;
						printCmdSubList=printCmdList.subList(startIndex, endIndex);
					}
					else
					{
						endIndex=curSetStartIndex;
						printCmdSubList=printCmdList.subList(startIndex, endIndex);
					}
					startIndex=endIndex;

				// Holds the group's current text size, gray and feed, and each text line copies
				// all three. Because a new one is made per group, a style set in one group never
				// reaches the next.
				PrintLine printLine = new PrintLine();
				// counts the images of this group to pick their template names
				int imageIndex = 0;
				for (int i = 0; i < printCmdSubList.size(); i++) {

					
					PrintCmd printCmdSub = printCmdSubList.get(i);	
					String cmd = printCmdSub.getCmd();
					int type=printCmdSub.getType();
					
					if(type==PrintUtils.CMD_SET)
					{
						if (cmd.equalsIgnoreCase("hz"))
						{
							String prop1 = printCmdSub.getParam1();
							if ("s".equalsIgnoreCase(prop1)){
								printLine.setTextsize("1");
							} else if ("n".equalsIgnoreCase(prop1)) {
								printLine.setTextsize("3");
							}else if ("l".equalsIgnoreCase(prop1)) {
								printLine.setTextsize("5");
							}else if ("h".equalsIgnoreCase(prop1)) {
								printLine.setTextsize("6");
							}else if ("sn".equalsIgnoreCase(prop1)) {
								printLine.setTextsize("11");
							}else if ("sl".equalsIgnoreCase(prop1)) {
								printLine.setTextsize("12");
							}else if ("nl".equalsIgnoreCase(prop1)) {
								printLine.setTextsize("13");
							}else if ("hl".equalsIgnoreCase(prop1)) {
								printLine.setTextsize("14");
							}							
						}	
						else if (cmd.equalsIgnoreCase("asc"))
						{
						} 
						else if (cmd.equalsIgnoreCase("gray"))
						{
							// Stored as the raw number, whereas buildPrintElement reduces gray to
							// a bold flag. A non-numeric value throws and ends the build.
							printLine.setGray(Integer.parseInt(printCmdSub.getParam1()));
						} 
						else if (cmd.equalsIgnoreCase("yspace")) 
						{
							String tempPaper=printCmdSub.getParam1();
							// A null or empty spacing value becomes feed "0".
							if(TextUtils.isEmpty(tempPaper))
							{
								printLine.setFeedpaper("0");
							}
							else
							{
								printLine.setFeedpaper(tempPaper);
							}
						} 
						else if (cmd.equalsIgnoreCase("barcode")) 
						{
						} 
						else if (cmd.equalsIgnoreCase("qrcode"))
						{

						}
						else if (cmd.startsWith("NLFONT")) 
						{
							String type1 = printCmdSub.getParam1();
							String font = printCmdSub.getParam2();

							if ("hz".equals(type1)) {
								if ("0".equals(font)) {
								} else if ("1".equals(font)) {
								} else if ("2".equals(font)) {
								} else if ("3".equals(font)) {
								} else if ("4".equals(font)) {

								}
							} else if ("asc".equals(type1)) {
								if ("0".equals(font)) {
								} else if ("1".equals(font)) {
								} else if ("2".equals(font)) {
								}
							}

						} 
						else if (cmd.startsWith("NLPRNOVER")) 
						{
						}
					}
					else if(type==PrintUtils.CMD_OUT)
					{
						if (cmd.equalsIgnoreCase("text")) 
						{
							PrintLine printLineText = new PrintLine();
							String prop1 = printCmdSub.getParam1();
							if ("l".equalsIgnoreCase(prop1)) {
								printLineText.setAlign("1");
							} else if ("c".equalsIgnoreCase(prop1)) {
								printLineText.setAlign("2");
							} else if ("r".equalsIgnoreCase(prop1)) {
								printLineText.setAlign("3");
							}

							printLineText.setTitle(printCmdSub.getParam2());
							printLineText.setTextsize(printLine.getTextsize());
							printLineText.setGray(printLine.getGray());
							printLineText.setFeedpaper(printLine.getFeedpaper());

							tempPrintLineList.add(printLineText);		
							
						} 
						else if (cmd.equalsIgnoreCase("feedline"))
						{
							PrintLine printLineFeed = new PrintLine();
							printLineFeed.setTitle("                                ");
							printLineFeed.setAlign("1");
							printLineFeed.setTextsize("3");

							String prop1 = printCmdSub.getParam1();
							if (prop1.matches("^\\d+$"))
							{
								int feedLine=Integer.parseInt(prop1);
								// The feed is the line count times 1000, so "2" gives "2000". A
								// non-numeric count leaves the feed unset, but the blank line is
								// still added.
								printLineFeed.setFeedpaper(String.valueOf(feedLine*1000));	
							}
														
							tempPrintLineList.add(printLineFeed);				
							
						} 
						else if(cmd.equalsIgnoreCase("line"))
						{
							PrintLine printLineSeparator = new PrintLine();
							printLineSeparator.setTextsize("5");
							printLineSeparator.setFeedpaper("1000");
							printLineSeparator.setAlign("1");
							printLineSeparator.setTitle("------------------------"); 

							tempPrintLineList.add(printLineSeparator);						
						} 
						else if (cmd.equalsIgnoreCase("barcode")) 
						{
							PrintLine printLineBarcode = new PrintLine();
							printLineBarcode.setTextsize("3");
							printLineBarcode.setFeedpaper("6000");

							String prop1 = printCmdSub.getParam1();
							String prop2 = printCmdSub.getParam2();

							if (prop1.equalsIgnoreCase("l")) {
								printLineBarcode.setAlign("1");
							} else if (prop1.equalsIgnoreCase("c")) {
								printLineBarcode.setAlign("2");
							} else if (prop1.equalsIgnoreCase("r")) {
								printLineBarcode.setAlign("3");
							}

							// Unlike qrcode and image, the barcode data goes straight into the
							// title rather than into printerMap.
							printLineBarcode.setTitle(prop2);

							tempPrintLineList.add(printLineBarcode);
						} 
						else if (cmd.equalsIgnoreCase("qrcode"))
						{
							PrintLine printLineQrcode = new PrintLine();
							printLineQrcode.setTitle("");
							printLineQrcode.setTextsize("3");
							printLineQrcode.setFeedpaper("6000");

							String prop1 = printCmdSub.getParam1();
							String prop2 = printCmdSub.getParam2();

							if (prop1.equalsIgnoreCase("l")) {
								printLineQrcode.setAlign("1");
							} else if (prop1.equalsIgnoreCase("c")) {
								printLineQrcode.setAlign("2");
							} else if (prop1.equalsIgnoreCase("r")) {
								printLineQrcode.setAlign("3");
							}
							printLineQrcode.setName("Barcode");

							// Every qrcode writes the same key, so with several QR codes the map
							// keeps only the last payload, while each line still names "Barcode".
							PrinterDeviceImpl.printerMap.put("Barcode", prop2);

							tempPrintLineList.add(printLineQrcode);
						} 
						else if (cmd.equalsIgnoreCase("image"))
						{
							PrintLine printLineImage = new PrintLine();
							printLineImage.setTitle("");
							printLineImage.setAlign("2");
							printLineImage.setTextsize("3");
							printLineImage.setFeedpaper("10000");

							String prop1 = printCmdSub.getParam1();
							String prop2 = printCmdSub.getParam2();
							String prop3 = printCmdSub.getParam3();
							String[] imgArrs = prop3.split(";");

							String strImg = imgArrs[1];
							String widthheight[] = prop2.split("\\*");

							String base64Image = BitmapUtils.zoomBase64(strImg, Integer.parseInt(widthheight[0]),
									Integer.parseInt(widthheight[1]), prop1);

							// Images are named by their order within the group: Image1, Image2,
							// Image3, Logo, then CardHolderSignature. A sixth image still gets a
							// line but no name and no map entry. The counter restarts with each
							// group, so the first image of a later group reuses Image1 and
							// overwrites that map entry.
							if (imageIndex == 0) {
								printLineImage.setName("Image1");
								PrinterDeviceImpl.printerMap.put("Image1", base64Image);
							} else if (imageIndex == 1) {
								printLineImage.setName("Image2");
								PrinterDeviceImpl.printerMap.put("Image2", base64Image);
							} else if (imageIndex == 2) {
								printLineImage.setName("Image3");
								PrinterDeviceImpl.printerMap.put("Image3", base64Image);
							} else if (imageIndex == 3) {
								printLineImage.setName("Logo");
								PrinterDeviceImpl.printerMap.put("Logo", base64Image);
							} else if (imageIndex == 4) {
								printLineImage.setName("CardHolderSignature");
								PrinterDeviceImpl.printerMap.put("CardHolderSignature", base64Image);
							}

							tempPrintLineList.add(printLineImage);
							imageIndex++;
						} 
						else if (cmd.equalsIgnoreCase("pause")) 
						{

						} 
						else if (cmd.equalsIgnoreCase("underline"))
						{
						}
					}

				}
				}
			} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return tempPrintLineList;
	}
	
	/**
	 * Returns "" for a null or empty command list without calling buildPrintLine, so printerMap is
	 * left untouched.
	 */
	private static String buildTemplate(List<PrintCmd> printCmdList) {
		String template = "";
		if (printCmdList != null && printCmdList.size() > 0) {
			List<PrintLine> printLineList = buildPrintLine(printCmdList);

			template = XmlUtil.createXML(printLineList);
		}

		return template;
	}

	
	/**
	 * Runs the element path: parse the script, then build PrintElement items, rendering bitmaps
	 * immediately. Because both steps catch their exceptions, a bad or null script gives an empty
	 * or shortened list instead of throwing.
	 */
	public static List<PrintElement> parsePrintLines(String cmdStr) {
		List<PrintCmd> printCmdList = parsePrinterStr(cmdStr);
		List<PrintElement> tempPrintElementList = buildPrintElement(printCmdList);
		return tempPrintElementList;
	}
	
	
	/**
	 * Splits on "\n" and keeps only lines starting with "!" or "*"; other lines are skipped.
	 * substring(1) runs before the prefix check, so an empty line, such as one from "\n\n",
	 * throws. The caught exception then ends parsing with the commands gathered so far.
	 */
	private static List<PrintCmd> parsePrinterStr(String serialCMD) {
		List<PrintCmd> printCmdList = new ArrayList<PrintCmd>();
		
		try {
			String[] arrs = serialCMD.split("\n");
			for(String mStr:arrs)
			{
				String mStrSub=mStr.substring(1);
				if(mStr.startsWith("!"))
				{
					PrintCmd printCmdData=parseSetCmd(mStrSub);
					printCmdList.add(printCmdData);
				}
				if(mStr.startsWith("*"))
				{
					PrintCmd printCmdData=parseOutCmd(mStrSub);
					printCmdList.add(printCmdData);
				}				
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return printCmdList;
	}

	/**
	 * Parses one output command body with its prefix already removed. text, barcode and qrcode are
	 * cut at fixed offsets, so exactly one space and a one-letter alignment must follow the
	 * keyword, and the data keeps any spaces it contains. The other forms are split on single
	 * spaces.
	 */
	private static PrintCmd parseOutCmd(String mStr) {
		PrintCmd printCmd=new PrintCmd();
		try {				
				if(mStr.startsWith("text"))
				{					
					// For example, "text c Total: 5" gives cmd "text", alignment "c" and data
					// "Total: 5".
					printCmd.setCmd(mStr.substring(0, 4));
					printCmd.setParam1(mStr.substring(5,6));
					printCmd.setParam2(mStr.substring(7));

				}
				else if(mStr.startsWith("feedline"))
				{	
					String[] marr=mStr.split(" ");
					printCmd.setCmd(marr[0]);
					printCmd.setParam1(marr[1]);
				}
				else if(mStr.startsWith("line"))
				{
					String[] marr=mStr.split(" ");					
					printCmd.setCmd(marr[0]);
				}
				else if(mStr.startsWith("barcode"))
				{
					// For example, "barcode l 123456" gives "barcode", "l" and "123456"; qrcode
					// works the same with offsets one shorter.
					printCmd.setCmd(mStr.substring(0,7));
					printCmd.setParam1(mStr.substring(8,9));
					printCmd.setParam2(mStr.substring(10));
				}
				else if(mStr.startsWith("qrcode"))
				{
					printCmd.setCmd(mStr.substring(0,6));
					printCmd.setParam1(mStr.substring(7,8));
					printCmd.setParam2(mStr.substring(9));
				}
				else if(mStr.startsWith("image"))
				{
					String[] marr=mStr.split(" ");					
					printCmd.setCmd(marr[0]);
					printCmd.setParam1(marr[1]);
					printCmd.setParam2(marr[2]);
					printCmd.setParam3(marr[3]);
				}
				else if(mStr.startsWith("pause"))
				{
					String[] marr=mStr.split(" ");					
					printCmd.setCmd(marr[0]);
					printCmd.setParam1(marr[1]);
				}
				else if(mStr.startsWith("underline"))
				{
					String[] marr=mStr.split(" ");					
					printCmd.setCmd(marr[0]);
					printCmd.setParam1(marr[1]);
				}
			
						
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// Set even after a caught parse error, so every "*" line enters the list as an output
		// command, possibly only partly filled.
		printCmd.setType(CMD_OUT);
		return printCmd;
	}

	/**
	 * Parses one set command body. Each form is split on single spaces, so two spaces in a row
	 * yield an empty field. Missing required fields throw, the exception is caught, and the
	 * command is still returned as CMD_SET.
	 */
	private static PrintCmd parseSetCmd(String mStr) {
		PrintCmd printCmd=new PrintCmd();
		
		try {
					if(mStr.startsWith("hz"))
					{
						String[] marr=mStr.split(" ");
						printCmd.setCmd(marr[0]);
						printCmd.setParam1(marr[1]);
					}
					else if(mStr.startsWith("asc"))
					{
						String[] marr=mStr.split(" ");
						printCmd.setCmd(marr[0]);
						printCmd.setParam1(marr[1]);
					}
					else if(mStr.startsWith("gray"))
					{
						String[] marr=mStr.split(" ");
						printCmd.setCmd(marr[0]);
						printCmd.setParam1(marr[1]);
					}
					else if(mStr.startsWith("yspace"))
					{
						String[] marr=mStr.split(" ");					
						printCmd.setCmd(marr[0]);
						printCmd.setParam1(marr[1]);
					}
					else if(mStr.startsWith("barcode"))
					{
						String[] marr=mStr.split(" ");					
						printCmd.setCmd(marr[0]);
						printCmd.setParam1(marr[1]);
						printCmd.setParam2(marr[2]);
					}
					else if(mStr.startsWith("qrcode"))
					{
						String[] marr=mStr.split(" ");					
						printCmd.setCmd(marr[0]);
						printCmd.setParam1(marr[1]);
						printCmd.setParam2(marr[2]);
					}
					else if(mStr.startsWith("NLFONT"))
					{
						String[] marr=mStr.split(" ");					
						printCmd.setCmd(marr[0]);
						printCmd.setParam1(marr[1]);
						printCmd.setParam2(marr[2]);
						// The NLFONT third value is optional and is taken only when a fourth field
						// is present.
						if(marr.length>=4)
							printCmd.setParam3(marr[3]);
					}
					else if(mStr.startsWith("NLPRNOVER"))
					{
					}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		printCmd.setType(CMD_SET);
		return printCmd;
	}		

}
