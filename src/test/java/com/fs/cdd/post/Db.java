/*
 * Test helpers for a JDBC database at URL. fresh prepares it, exec writes to it and rows reads
 * from it, each call over a new connection, and output captures what a run prints.
 */
package com.fs.cdd.post;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Test helper: a fresh stand-in database per test, rows in and out, a program's output. */
class Db {
	static final String URL = "jdbc:informix-sqli://localhost:9088/kyc:INFORMIXSERVER=online";

	static void fresh() throws Exception {
		// Each call gives informix.dir a new temporary directory under target, and that target
		// directory must already exist. Tests call this before they insert any rows.
		System.setProperty("informix.dir", Files.createTempDirectory(java.nio.file.Paths.get("target"), "kycdb").toString());
		Class.forName("informix.standin.InformixDriver");
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, "informix", "informix");
	}

	/**
	 * Statements run in order on one connection; an exception stops the ones that follow.
	 */
	static void exec(String... sql) throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			for (String one : sql) {
				statement.executeUpdate(one);
			}
		}
	}

	/** Each row as its trimmed columns joined by "|", nulls as "null". */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			// JDBC numbers columns from 1, so the loop runs up to columns inclusive. A row with
			// the values '111 ' and null reads "111|null".
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= columns; i++) {
					String value = rs.getString(i);
					row.append(i > 1 ? "|" : "").append(value == null ? "null" : value.trim());
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	interface Run {
		void run() throws Exception;
	}

	/** What the run printed on standard output and standard error. */
	static String output(Run run) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(bytes, true, "UTF-8");
		// Both streams write to one buffer, so their text is interleaved in the order it was
		// printed.
		System.setOut(capture);
		System.setErr(capture);
		try {
			run.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString("UTF-8");
	}
}
