// Stand-in for the in-house framework's change-log helper: hands out log sequence numbers.
package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBLog {
	private final Connection connection;

	public DBLog(Connection connection, String user) {
		this.connection = connection;
	}

	/** The next free logseqno of the log table for that logeditdate. */
	public int readMaxLogSeqNo(String table, java.util.Date date) throws Exception {
		try (PreparedStatement statement = connection.prepareStatement(
				"select max(logseqno) from " + table + " where logeditdate=?")) {
			statement.setDate(1, new java.sql.Date(date.getTime()));
			ResultSet rs = statement.executeQuery();
			return rs.next() ? rs.getInt(1) + 1 : 1;
		}
	}
}
