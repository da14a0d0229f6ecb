/*
 * Converts a list of PrintLine objects into an XML PrintTemplate document and parses such a
 * document back into a Template. createXML writes one PrintLine element per list entry, with
 * attributes taken from the line's fields and the line's text as element content. sax reads a
 * stream with a SAX parser into a ContentHandler that uses the same element and attribute names.
 * The handler keeps its parse state in fields: the element now open, the template, the growing
 * list and the line being built.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtil {

	private static final String TAG = XmlUtil.class.getSimpleName();
	/**
	 * 创建XML文件;可以在该方法中对相关节点进行初始化
	 * 
	 * @return ret
	 */
	public static String createXML(List<PrintLine> printLineList) {
		// Stays empty when any step below throws, so callers get an empty string instead of an
		// exception.
		String ret = "";
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "PrintTemplate");
			// The template-level name and version attributes are written with fixed values, not
			// taken from the list.
			xmlSerializer.attribute("", "name",
					"");
			xmlSerializer.attribute("", "version", "");
			// A null list throws inside the try and ends in the catch below, giving the empty
			// result.
			for (int i = 0; i < printLineList.size(); i++) {
				PrintLine printLine = printLineList.get(i);
				xmlSerializer.startTag("", "PrintLine");// 节点开始,name is the node' name,tag是节点的内容
				String name = printLine.getName();
				String title = printLine.getTitle();
				String align = printLine.getAlign();
				String textSize = printLine.getTextsize();
				String feedPaper = printLine.getFeedpaper();
				String gray = String.valueOf(printLine.getGray());
				// Only name is checked for null; title, textsize, align and feedpaper are passed
				// to the serializer as they are.
				if (name!=null) {
					xmlSerializer.attribute("", "name", name);// 设置name属性
					
				}
				xmlSerializer.attribute("", "title", title);// 设置title属性
				xmlSerializer.attribute("", "textsize", textSize);// 设置textSize属性
				xmlSerializer.attribute("", "align", align);// 设置align属性
				xmlSerializer.attribute("", "feedpaper", feedPaper);// 设置feedpaper属性
				xmlSerializer.attribute("", "gray",  gray);// 设置gray属性
				// A line with null text becomes an element with attributes and no content.
				if (printLine.getText() != null) {
					xmlSerializer.text(printLine.getText());
				}
				xmlSerializer.endTag("", "PrintLine");// 节点结束
			}
			xmlSerializer.endTag("", "PrintTemplate");
			xmlSerializer.endDocument();
			// Read only after endDocument, so every open tag has been closed in the writer.
			ret = stringWriter.toString();// 将此文档保存到字符串中，并返回该值
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "---createXML exception---");
		}
		return ret;
	}
	
	/**
	 * sax方式解析xml文档.
	 */
	public static Template sax(InputStream inputStream) throws Exception {
		
		// 获得解析器工厂
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 获得解析器
		SAXParser saxParser = factory.newSAXParser();
		// A new handler per call, so its fields never carry state from an earlier parse.
		ContentHandler handler = new ContentHandler();
		// 开始解析
		saxParser.parse(inputStream, handler);
		
		// Null if the stream held no PrintTemplate element, since only startElement creates the
		// template.
		return handler.getTemplate();
	}

	/**
	 * Builds a Template from SAX events: startElement creates objects from attributes, characters
	 * fills in line text and endElement links the finished pieces together.
	 */
	private static class ContentHandler extends DefaultHandler {
		private String currentTag;
		private Template template;
		private List<PrintLine> list;
		private PrintLine printLine;
		
		public Template getTemplate() {
			return template;
		}
		
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// The parser may split one text run across several calls, so chunks are appended; for
			// example "ab" then "cd" gives "abcd".
			if ("PrintLine".equals(currentTag)) {
				String value = new String(ch, start, length);
				printLine.setText(printLine.getText() == null ? value : printLine.getText() + value);
			}
			super.characters(ch, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// Lines join the list when their element closes, in document order, and the list is
			// attached when the root closes.
			if ("PrintTemplate".equals(name)) {
				template.setPrintLineList(list);
			} else if ("PrintLine".equals(name)) {
				list.add(printLine);
			}
			// Clearing this at each end tag keeps whitespace between elements out of the previous
			// line's text.
			currentTag = "";
			super.endElement(uri, localName, name);
		}

		/**
		 * Every external entity resolves to empty input, so no outside content is read while
		 * parsing.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws SAXException {
			// 不加载外部实体
			return new InputSource(new StringReader(""));
		}

		
		@Override
		public void startDocument() throws SAXException {
			// The list exists from document start, so a PrintLine closing before the root ends can
			// always be added.
			list = new ArrayList<PrintLine>();
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			currentTag = name;
			// Attributes.getValue returns null for a missing attribute, so absent name or version
			// leave null fields.
			if ("PrintTemplate".equals(name)) {
				template = new Template();
				
				String tempName = attributes.getValue("name");
				template.setName(tempName);
				String version = attributes.getValue("version");
				template.setVersion(version);
			} else if ("PrintLine".equals(name)) {
				printLine = new PrintLine();
				String printLineName = attributes.getValue("name");
				printLine.setName(printLineName);
				
				String title = attributes.getValue("title");
				printLine.setTitle(title);
				String textsize = attributes.getValue("textsize");
				printLine.setTextsize(textsize);
				String align = attributes.getValue("align");
				printLine.setAlign(align);
				String feedpaper = attributes.getValue("feedpaper");
				printLine.setFeedpaper(feedpaper);
				String gray = attributes.getValue("gray");
				// Gray is set only when present and non-empty; a non-numeric value throws
				// NumberFormatException out of the parse.
				if (gray!=null&&gray.length()>0) {
					printLine.setGray(Integer.parseInt(gray));
				}
			}
			super.startElement(uri, localName, name, attributes);
		}
	}
}
