// Stand-in for the in-house framework's string, date and Thai code page helpers.
package com.fs.bean.util;

public class BeanUtility {
	private static final int THAI_SHIFT = 0x0E01 - 0xA1;

	public static String[] split(String text, String separator) {
		return text.split(java.util.regex.Pattern.quote(separator), -1);
	}

	public static String replace(String text, String from, String to) {
		return text == null ? null : text.replace(from, to);
	}

	public static String replaceAll(String text, String from, String to) {
		return replace(text, from, to);
	}

	public static java.sql.Date getCurrentDate() {
		return java.sql.Date.valueOf(java.time.LocalDate.now());
	}

	public static java.sql.Timestamp getCurrentTimestamp() {
		return new java.sql.Timestamp(System.currentTimeMillis());
	}

	/** "db@server:" of the section's URL jdbc:informix-sqli://host:port/db:INFORMIXSERVER=server. */
	public static String getDomain(String section) {
		String url = (String) GlobalVariable.getVariable(section + "_URL");
		String server = url.substring(url.indexOf("=") + 1);
		String db = url.substring(url.indexOf("/"), url.lastIndexOf(":"));
		return db.substring(db.lastIndexOf("/") + 1) + "@" + server + ":";
	}

	/** Thai TIS-620 code points 0xA1-0xFB, held one per char, to Unicode U+0E01-U+0E5B. */
	public static String nativeToUnicode(String text) {
		return shift(text, 0xA1, 0xFB, THAI_SHIFT);
	}

	public static String unicodeToNative(String text) {
		return shift(text, 0x0E01, 0x0E5B, -THAI_SHIFT);
	}

	private static String shift(String text, int low, int high, int by) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			result.append(c >= low && c <= high ? (char) (c + by) : c);
		}
		return result.toString();
	}
}
