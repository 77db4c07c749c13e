// Stand-in for the in-house framework's XML reader: records at one depth as child name -> text.
package com.fs.dom;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMReader {
	private int depth = 1;

	public DOMReader(PrintWriter log) {
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	/** One Hashtable per element at the depth below the root, child element name to its text. */
	public Vector loadXML(InputStream in) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		Vector records = new Vector();
		collect(root, 0, records);
		return records;
	}

	private void collect(Element element, int level, Vector records) {
		if (level == depth) {
			Hashtable record = new Hashtable();
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					record.put(child.getNodeName(), child.getTextContent().trim());
				}
			}
			records.add(record);
			return;
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				collect((Element) child, level + 1, records);
			}
		}
	}
}
