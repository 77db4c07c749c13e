package com.fs.kyc.util;

import com.fs.bean.util.GlobalVariable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the XML configuration under PATH/xml. Each file is parsed once.
 */
public class KYCConfig {
	private static final Map<String, Document> documents = new HashMap<String, Document>();

	static File xmlFile(String file) {
		String path = (String) GlobalVariable.getVariable("PATH");
		return new File(new File(path == null ? "." : path, "xml"), file);
	}

	private static synchronized Element firstElement(String file, String tag) {
		Document document = documents.get(file);
		if (document == null) {
			try {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile(file));
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			documents.put(file, document);
		}
		NodeList list = document.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/** The text of child key of the first element tag of the file, null where absent. */
	public static String getElementByTag(String file, String tag, String key) {
		Element element = firstElement(file, tag);
		if (element == null) {
			return null;
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(key)) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	/** The name of the child of tag whose text is value, null where absent. */
	public static String getTagByValue(String file, String tag, String value) {
		Element element = firstElement(file, tag);
		if (element == null || value == null) {
			return null;
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getTextContent().trim().equals(value.trim())) {
				return child.getNodeName();
			}
		}
		return null;
	}

	public String getElementByTag(String tag, String key) {
		return getElementByTag("KYCpostconfig.xml", tag, key);
	}
}
