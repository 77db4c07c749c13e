/*
 * Checks that KYFC005 builds jtrade rows from htr orders and hbd deals, with prices from tsp and
 * costs from mcsd. It runs once row by row and once in batches, and expects the same TRADES both
 * times.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KYFC005Test {
	/**
	 * BU 00003's share NEW has no tsp row and gets avgprice 0. SE 00002 is a part fill: 400 units
	 * at 120 give 48000, and its costliness of 4000 equals the 10000 of its two mcsd rows times
	 * 400/1000. A deal whose hbd flag is 1 reads YES in putthrough.
	 */
	private static final List<String> TRADES = Arrays.asList(
			"BU-20240105-00001|1000.000000|30.000000|30000.000000|30000.000000|30.000000|0.000000|11|NO|SET|EQUITY",
			"BU-20240105-00003|500.000000|10.000000|5000.000000|5000.000000|0.000000|0.000000|0|NO|SET|EQUITY",
			"SE-20240105-00002|400.000000|120.000000|48000.000000|48000.000000|120.000000|4000.000000|12|YES|SET|EQUITY",
			"SE-20240105-00004|200.000000|30.000000|6000.000000|6000.000000|30.000000|0.000000|0|NO|SET|EQUITY");
	private static final String SELECT = "select referno, confirmunit, price, value, netvalue, avgprice, costliness,"
			+ " confirmno, putthrough, market, product from jtrade order by referno";

	/**
	 * confirmno and confirmtime go in as SQL text, so "null" inserts NULL and a time must be
	 * passed already quoted. The order number is "O" plus the reference, for example OBU00001,
	 * which is what the hbd rows refer to.
	 */
	private static String htr(String ref, String share, int openunit, int unit, int price, int amt, String confirmno,
			String confirmtime) {
		return "insert into htr values ('" + ref.substring(0, 2) + "', '2024-01-05', '" + ref.substring(2) + "', 'O" + ref
				+ "', 1, 'C1', 'A1', '1', '" + share + "', " + openunit + ", " + unit + ", " + price + ", " + amt
				+ ", '10:00:00', " + confirmno + ", " + confirmtime + ", 'M1', 'T1', '1')";
	}

	@BeforeEach
	void rows() throws Exception {
		Db.fresh();
		Db.exec("insert into tct values ('C1', '111', 'P', '1', 'THA', 'B1', 'M1')",
				"insert into tus values ('M1', 'T1')",
				"insert into tst values ('PTT', 1)", "insert into tst values ('KBANK', 2)", "insert into tst values ('NEW', 3)",
				"insert into tmst values (1, 'S', '1')", "insert into tmst values (2, 'S', '1')", "insert into tmst values (3, 'S', '1')",
				"insert into tsp values ('PTT', '2024-01-04', 30, 31)",
				"insert into tsp values ('KBANK', '2024-01-05', 0, 120)",
				// a confirmed buy: the order row and its deal
				htr("BU00001", "PTT", 1000, 1000, 30, 30000, "null", "null"),
				htr("BU00001", "PTT", 1000, 1000, 30, 30000, "11", "'10:05:00'"),
				"insert into hbd values ('2024-01-05', 'OBU00001', 1, 11, '10:05:00', 1000, 30, '0', '0')",
				// a sell of which 400 of 1000 units were confirmed, with the order's costs in mcsd
				htr("SE00002", "KBANK", 1000, 1000, 120, 120000, "null", "null"),
				htr("SE00002", "KBANK", 1000, 1000, 120, 120000, "12", "'10:06:00'"),
				"insert into hbd values ('2024-01-05', 'OSE00002', 1, 12, '10:06:00', 400, 120, '1', '0')",
				"insert into mcsd values ('SE', '2024-01-05', '00002', 6000, 1)",
				"insert into mcsd values ('SE', '2024-01-05', '00002', 4000, 1)",
				// an unconfirmed order of a share with no price
				htr("BU00003", "NEW", 500, 500, 10, 5000, "null", "null"),
				// an unconfirmed order with openunit 0 that has a cost in mcsd: its costliness is 0
				htr("SE00004", "PTT", 0, 200, 30, 6000, "null", "null"),
				"insert into mcsd values ('SE', '2024-01-05', '00004', 500, 1)");
	}

	@Test
	void tradesRowByRow() throws Exception {
		KYFC005.main(new String[] { "-date", "2024-01-05" });
		assertEquals(TRADES, Db.rows(SELECT));
	}

	@Test
	void tradesInBatchesWithAPartLastBatch() throws Exception {
		// The same rows are run with batch size 2, and the result must match row-by-row mode
		// exactly.
		KYFC005.main(new String[] { "-date", "2024-01-05", "-bs", "true", "-bc", "2" });
		assertEquals(TRADES, Db.rows(SELECT));
	}
}
