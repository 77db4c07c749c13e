// Stand-in for the in-house framework's mail-template helpers.
package com.fs.smarte;

public class SmarteUtil {
	public static String insertParameterDetail(String text, String key, String value) {
		return text == null ? null : text.replace(key, value == null ? "" : value);
	}

	public static void showLog(Exception ex, String type) {
		System.out.println(type + " : " + ex);
		ex.printStackTrace(System.out);
	}
}
