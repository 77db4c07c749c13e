// Stand-in for the in-house framework's SQL builder: text with ?name markers, bound by name through JDBC.
package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KnSQL {
	private final StringBuilder text = new StringBuilder();
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public KnSQL() {
	}

	public KnSQL(Object owner) {
	}

	public KnSQL append(String sql) {
		text.append(sql);
		return this;
	}

	public void clear() {
		text.setLength(0);
		parameters.clear();
	}

	public void clearParameters() {
		parameters.clear();
	}

	public void setParameter(String name, Object value) {
		parameters.put(name.toLowerCase(), value);
	}

	public String getSQL() {
		return text.toString();
	}

	/** Turns the ?name markers outside quoted literals into JDBC markers and binds them in order. */
	private PreparedStatement prepare(Connection connection) throws Exception {
		StringBuilder jdbc = new StringBuilder();
		List<String> names = new ArrayList<String>();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == '?' && !quoted) {
				int end = i + 1;
				while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
					end++;
				}
				String name = text.substring(i + 1, end).toLowerCase();
				if (!parameters.containsKey(name)) {
					throw new java.sql.SQLException("parameter not set: " + name);
				}
				names.add(name);
				jdbc.append('?');
				i = end - 1;
				continue;
			}
			jdbc.append(c);
		}
		PreparedStatement statement = connection.prepareStatement(jdbc.toString());
		for (int i = 0; i < names.size(); i++) {
			Object value = parameters.get(names.get(i));
			if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
					|| value instanceof java.sql.Timestamp)) {
				value = new java.sql.Timestamp(((java.util.Date) value).getTime());
			}
			statement.setObject(i + 1, value);
		}
		return statement;
	}

	/** The statement closes with the ResultSet. */
	public ResultSet executeQuery(Connection connection) throws Exception {
		PreparedStatement statement = prepare(connection);
		statement.closeOnCompletion();
		return statement.executeQuery();
	}

	public int executeUpdate(Connection connection) throws Exception {
		try (PreparedStatement statement = prepare(connection)) {
			return statement.executeUpdate();
		}
	}
}
