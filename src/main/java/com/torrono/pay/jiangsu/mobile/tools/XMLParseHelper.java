/*
 * Parses the whole stream into a DOM and returns the text content of the first element with the
 * given tag name. Any parser or I/O error is printed and turned into null.
 */
package com.torrono.pay.jiangsu.mobile.tools;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * XML解析.
 */
public class XMLParseHelper {

	/**
	 * @param in XML输入流
	 * @param name 元素名
	 * @return 第一个该名元素的文本, 没有该元素或输入为空、不是XML时返回null
	 */
	public static String getProperty(InputStream in, String name) {
		try {
			Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName(name).item(0);
			return null == node ? null : node.getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
