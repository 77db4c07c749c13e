package com.fs.kyc.util;

import com.fs.dom.DOMReader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Lookup tables kept as XML files under PATH/xml.
 */
public class KYCLookup {
	/** The records of the file at that depth, one Hashtable of child name to text each. */
	public static Vector openFile(String file, int depth) throws Exception {
		DOMReader reader = new DOMReader(new PrintWriter(System.out, true));
		reader.setDepth(depth);
		try (InputStream in = new FileInputStream(KYCConfig.xmlFile(file))) {
			return reader.loadXML(in);
		}
	}
}
