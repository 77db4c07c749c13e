/*
 * Exercises the PostUtility helpers. It covers mapping a market and its share types to a product,
 * the log directory, log file names and level filtering read from the settings, and the database
 * lookups and temporary tables built from seeded rows for one cdrefno on one date.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class PostUtilityTest {

	/**
	 * Each type maps to itself, which is the shape retrieveShareType is expected to return.
	 */
	private static Hashtable types(String... types) {
		Hashtable table = new Hashtable();
		for (String type : types) {
			table.put(type, type);
		}
		return table;
	}

	@Test
	void mainPrintsTheProductOfMarketOne() throws Exception {
		assertEquals("DW", Db.output(() -> PostUtility.main(new String[0])).trim());
	}

	@Test
	void productFollowsThePriorityThenTheMarketDefault() {
		// DW, WARRANT, EQUITY are tried in that order; Market1 lists W under WARRANT, S under EQUITY.
		assertEquals("WARRANT", PostUtility.xchgmktidMapproduct("1", types("S", "W")));
		// A share type that no priority lists for the market falls back to the market default:
		// EQUITY for 9 and 1, FUTURES for 3. A null market gives an empty string.
		assertEquals("EQUITY", PostUtility.xchgmktidMapproduct("9", types("P")));
		assertEquals("EQUITY", PostUtility.xchgmktidMapproduct("1", types("X")));
		assertEquals("FUTURES", PostUtility.xchgmktidMapproduct("3", types("S")));
		assertEquals("", PostUtility.xchgmktidMapproduct(null, types("S")));
	}

	@Test
	void logHelpers() throws Exception {
		assertEquals("logs/", PostUtility.getDirectory());
		// An empty settings file under target names no log directory, so getDirectory falls back
		// to its built-in path.
		Path empty = Files.createTempFile(java.nio.file.Paths.get("target"), "global", ".properties");
		System.setProperty("global.config", empty.toString());
		try {
			assertEquals("/usr/local/tomcat/webapps/kyc/logs/", PostUtility.getDirectory());
		} finally {
			System.clearProperty("global.config");
		}
		String user = System.getProperty("user.name");
		// A name has the shape program.yyyyMMdd.user.HHmmss, and an empty program is named POST.
		assertTrue(PostUtility.getFileNameLog("KYFP100").matches("KYFP100\\.\\d{8}\\." + user + "\\.\\d{6}"));
		assertTrue(PostUtility.getFileNameLog("").startsWith("POST."));
		// The shipped settings turn INFO on and DEBUG off.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true);
		PostUtility.insertLOG(out, "info", "one");
		PostUtility.insertLOG(out, "debug", "two");
		PostUtility.insertLOG(out, "ERROR", "three");
		// Levels are printed upper-cased as "LEVEL : message". DEBUG is dropped, and "\\R" splits
		// on any line break.
		assertEquals(Arrays.asList("INFO : one", "ERROR : three"), Arrays.asList(bytes.toString().split("\\R")));
	}

	@Test
	void databaseHelpers() throws Exception {
		Db.fresh();
		// Market 1 types PTT as S and PTT-W as W, and both share codes belong to cdrefno 00001 on
		// 2024-01-05.
		Db.exec("insert into tst values ('PTT', 1)", "insert into tst values ('PTT-W', 2)",
				"insert into tmst values (1, 'S', '1')", "insert into tmst values (2, 'W', '1')",
				"insert into jcdd values ('CD', '2024-01-05', '00001', 'PTT')",
				"insert into jcdd values ('CD', '2024-01-05', '00001', 'PTT-W')",
				"insert into tca (account, custacct) values ('0001', '7')",
				"insert into tcc2 values ('AOBYMKT', 'FINDTCASMKTID', '2024-01-01', '1')",
				"insert into tcc2 values ('AOBYMKT', 'OTHER', '2024-02-01', '1')",
				"insert into tcomp2 values ('SBADB', 'ONLINENAME', 'sba@online')");
		Date day = Date.valueOf("2024-01-05");
		try (Connection connection = Db.connect()) {
			assertEquals(types("S", "W"), PostUtility.retrieveShareType(connection, "CD", day, "00001"));
			// A cdrefno with no jcdd rows gives an empty table, not null, while an unknown account
			// gives null.
			assertEquals(new Hashtable(), PostUtility.retrieveShareType(connection, "CD", day, "00002"));
			assertEquals("7", PostUtility.retrieveAccFromJCVB(connection, "0001"));
			assertNull(PostUtility.retrieveAccFromJCVB(connection, "0002"));
			assertEquals("1", PostUtility.retrieveAccFromTCC2(connection, "AOBYMKT", "FINDTCASMKTID", day));
			// OTHER's row takes effect on 2024-02-01, after the day, and the expected answer is 0
			// instead of its flag 1.
			assertEquals("0", PostUtility.retrieveAccFromTCC2(connection, "AOBYMKT", "OTHER", day));
			assertEquals("sba@online", PostUtility.retrieve_SBA_ONLINE(connection, new com.fs.bean.misc.KnSQL()));

			PostUtility.createTempTEMP_SHARETYPE(connection);
			PostUtility.createTempTEMP_PRODUCT(connection);
			PostUtility.insertTEMP_PRODUCT(connection, "CD", day, "00001", "EQUITY");
			try (java.sql.Statement statement = connection.createStatement()) {
				// createTempTEMP_SHARETYPE takes only the connection, yet PTT-W appears with type
				// W, so it fills from tst and tmst.
				java.sql.ResultSet rs = statement.executeQuery(
						"select sharetype from temp_sharetype where sharecode='PTT-W'");
				assertTrue(rs.next());
				assertEquals("W", rs.getString(1));
				rs = statement.executeQuery("select product from temp_product where cdrefno='00001'");
				assertTrue(rs.next());
				// The product is trimmed so that a padded fixed-width value still compares equal.
				assertEquals("EQUITY", rs.getString(1).trim());
			}
		}
	}
}
