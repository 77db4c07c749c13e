// Part of the stand-in for the Informix server: turns the Informix SQL the programs send into H2 SQL.
package informix.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformixSQL {
	private static final Pattern EXPLAIN = Pattern.compile("(?is)\\s*set\\s+explain\\s+(on|off)\\s*;?\\s*");
	private static final Pattern DOMAIN = Pattern.compile("\\b(\\w+)@\\w+:(\\w+)");
	private static final Pattern TEMP_TABLE = Pattern.compile("(?i)\\bcreate\\s+temp\\s+table\\s+(\\w+)\\s*(\\((?:[^()]|\\([^()]*\\))*\\))");
	private static final Pattern INTO_TEMP = Pattern.compile("(?is)\\binto\\s+temp\\s+(\\w+)(\\s+with\\s+no\\s+log)?");
	private static final Pattern SUBSCRIPT = Pattern.compile("([\\w.]+)\\[(\\d+),(\\d+)\\]");
	private static final Pattern TO_CHAR = Pattern.compile("(?i)\\bto_char\\s*\\(([^,()]+(?:\\([^()]*\\))?),\\s*'([^']*)'\\s*\\)");
	private static final Pattern EMPTY_DATE = Pattern.compile("(?i)\\bcast\\s*\\(\\s*''\\s+as\\s+date\\s*\\)");
	private static final Pattern EMPTY_COMPARE = Pattern.compile("([\\w.]+)\\s*(=|<>|!=)\\s*''(?!')");
	private static final Pattern IN_LIST = Pattern.compile("(?i)\\bin\\s*\\(\\s*'[^()]*\\)");
	private static final Pattern MONEY = Pattern.compile("(?i)\\bmoney\\b(\\s*\\(\\s*\\d+\\s*(,\\s*\\d+\\s*)?\\))?");
	private static final Pattern DATETIME_TIME = Pattern.compile("(?i)\\bdatetime\\s+hour\\s+to\\s+second\\b");
	private static final Pattern DATETIME_STAMP = Pattern.compile("(?i)\\bdatetime\\s+year\\s+to\\s+(second|fraction(\\s*\\(\\s*\\d\\s*\\))?)");

	public static String translate(String sql) {
		if (EXPLAIN.matcher(sql).matches()) {
			// SET EXPLAIN becomes an assignment to a session variable that has no effect, so no
			// query plan is written. Informix writes the plans to a file while it is on.
			return "set @informix_explain = 0";
		}
		String text = sql.trim();
		while (text.endsWith(";")) {
			text = text.substring(0, text.length() - 1).trim();
		}
		// The server part of database@server:table is dropped, so the table is looked up in a
		// schema of the connection's own H2 file. Informix would read it from the named server.
		text = DOMAIN.matcher(text).replaceAll("$1.$2");
		// Every MONEY type becomes decimal(16,2), which is the MONEY default. This happens even
		// where a precision and scale are given, which Informix keeps as declared.
		text = MONEY.matcher(text).replaceAll("decimal(16,2)");
		text = DATETIME_TIME.matcher(text).replaceAll("time");
		text = DATETIME_STAMP.matcher(text).replaceAll("timestamp");
		text = EMPTY_DATE.matcher(text).replaceAll("cast(null as date)");
		text = SUBSCRIPT.matcher(text).replaceAll("substring($1, $2, $3 - $2 + 1)");
		text = toChar(text);
		text = EMPTY_COMPARE.matcher(text).replaceAll("rtrim(cast($1 as varchar)) $2 ''");
		text = trimInLists(text);
		Matcher temp = TEMP_TABLE.matcher(text);
		if (temp.find()) {
			text = temp.replaceFirst("create local temporary table $1 $2 transactional");
		}
		Matcher into = INTO_TEMP.matcher(text);
		if (into.find()) {
			String table = into.group(1);
			text = "create local temporary table " + table + " transactional as "
					+ (text.substring(0, into.start()) + text.substring(into.end())).trim();
		}
		return outerJoins(text);
	}

	/** Informix ignores trailing blanks when it compares characters: so do the literals of IN lists. */
	private static String trimInLists(String text) {
		Matcher m = IN_LIST.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(m.group().replaceAll(" +'", "'")));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static String toChar(String text) {
		Matcher m = TO_CHAR.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// Only %Y, %m, %d, %H, %M and %S are mapped. Other directives Informix accepts, such
			// as %y, pass through unchanged.
			String format = m.group(2).replace("%Y", "YYYY").replace("%m", "MM").replace("%d", "DD")
					.replace("%H", "HH24").replace("%M", "MI").replace("%S", "SS");
			m.appendReplacement(out, Matcher.quoteReplacement("to_char(" + m.group(1) + ", '" + format + "')"));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** Positions of the keyword at parenthesis depth 0 and outside quotes. */
	private static List<Integer> topLevel(String text, String keyword) {
		List<Integer> found = new ArrayList<Integer>();
		String lower = text.toLowerCase(Locale.ROOT);
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (quoted) {
				continue;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && lower.startsWith(keyword, i) && (!Character.isLetter(keyword.charAt(0))
					|| boundary(lower, i - 1) && boundary(lower, i + keyword.length()))) {
				found.add(i);
			}
		}
		return found;
	}

	private static boolean boundary(String text, int i) {
		return i < 0 || i >= text.length() || !(Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_');
	}

	private static int firstTopLevel(String text, int from, String... keywords) {
		int first = text.length();
		for (String keyword : keywords) {
			for (int at : topLevel(text, keyword)) {
				if (at >= from && at < first) {
					first = at;
				}
			}
		}
		return first;
	}

	/** Rewrites every select of the text whose FROM list holds "outer" entries into left joins. */
	static String outerJoins(String text) {
		if (!text.toLowerCase(Locale.ROOT).contains("outer")) {
			return text;
		}
		// Parenthesised parts first, then the text at this level, branch by branch.
		StringBuilder out = new StringBuilder();
		int depth = 0;
		int open = -1;
		boolean quoted = false;
		int last = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (quoted) {
				continue;
			} else if (c == '(') {
				if (depth++ == 0) {
					open = i;
				}
			} else if (c == ')' && --depth == 0) {
				out.append(text, last, open + 1).append(outerJoins(text.substring(open + 1, i)));
				last = i;
			}
		}
		out.append(text.substring(last));
		text = out.toString();
		List<Integer> unions = topLevel(text, "union");
		StringBuilder result = new StringBuilder();
		int start = 0;
		for (int at : unions) {
			result.append(outerBranch(text.substring(start, at)));
			start = at;
			result.append("union");
			start += 5;
		}
		result.append(outerBranch(text.substring(start)));
		return result.toString();
	}

	private static String outerBranch(String text) {
		List<Integer> froms = topLevel(text, "from");
		if (froms.isEmpty()) {
			return text;
		}
		int from = froms.get(0) + 4;
		int where = firstTopLevel(text, from, "where");
		int end = firstTopLevel(text, from, "group", "order", "having", "into", "union");
		int listEnd = Math.min(where, end);
		List<String> entries = split(text.substring(from, listEnd), ",");
		List<String> inner = new ArrayList<String>();
		List<String[]> outer = new ArrayList<String[]>();
		for (String entry : entries) {
			String[] words = entry.trim().split("\\s+");
			if (words[0].equalsIgnoreCase("outer")) {
				outer.add(new String[] { words[1], words.length > 2 ? words[words.length - 1] : words[1] });
			} else {
				inner.add(entry.trim());
			}
		}
		if (outer.isEmpty()) {
			return text;
		}
		List<String> conditions = where < end ? splitConditions(text.substring(where + 5, end)) : new ArrayList<String>();
		StringBuilder joined = new StringBuilder(" ").append(String.join(" cross join ", inner));
		for (String[] table : outer) {
			Pattern names = Pattern.compile("(?i)\\b" + Pattern.quote(table[1]) + "\\.");
			List<String> on = new ArrayList<String>();
			for (int i = 0; i < conditions.size(); i++) {
				if (names.matcher(conditions.get(i)).find()) {
					on.add(conditions.remove(i--).trim());
				}
			}
			joined.append(" left join ").append(table[0]).append(' ').append(table[1]).append(" on ")
					.append(on.isEmpty() ? "1=1" : String.join(" and ", on));
		}
		joined.append(' ');
		if (!conditions.isEmpty()) {
			joined.append("where ").append(String.join(" and ", conditions)).append(' ');
		}
		return text.substring(0, from) + joined + text.substring(end);
	}

	private static List<String> split(String text, String separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int at : topLevel(text, separator)) {
			parts.add(text.substring(start, at));
			start = at + separator.length();
		}
		parts.add(text.substring(start));
		return parts;
	}

	/** The AND-ed conditions of a WHERE clause, keeping "between x and y" whole. */
	private static List<String> splitConditions(String text) {
		List<String> conditions = new ArrayList<String>();
		for (String part : split(text, "and")) {
			int last = conditions.size() - 1;
			if (last >= 0 && topLevel(conditions.get(last), "between").size() > topLevel(conditions.get(last), "and").size()) {
				conditions.set(last, conditions.get(last) + " and " + part);
			} else if (part.trim().length() > 0) {
				conditions.add(part);
			}
		}
		return conditions;
	}
}
