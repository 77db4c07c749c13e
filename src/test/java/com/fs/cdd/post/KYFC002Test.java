/*
 * Checks that KYFC002 turns the day's htu transfers, with their jsh times and jshn names, into
 * jstock rows. The in and out sides are paired per reference, the kyc type and nation come from
 * tct, the share type comes from tst and tmst, and the run is journaled in jcps. A rerun allowed
 * by tpre must give the same rows, and a failed insert must name its error and its row in the log.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class KYFC002Test {

	/**
	 * Builds one htu row from a reference such as "TC00001": type "TC", number "00001", account
	 * "A" plus the customer, price 30 and value equal to unit times 30, so 100 units give 3000.
	 */
	private static String htu(String ref, String customer, String share, int unit, String postdate, String inflag) {
		return "insert into htu values ('" + ref.substring(0, 2) + "', '2024-01-05', '" + ref.substring(2) + "', '"
				+ customer + "', 'A" + customer + "', '1', '" + share + "', " + unit + ", 30, " + unit * 30 + ", '"
				+ postdate + "', '" + inflag + "', '0')";
	}

	@Test
	void transfersOfTheDay() throws Exception {
		Db.fresh();
		Db.exec("insert into tct values ('C1', '111', 'P', '1', 'THA', 'B1', 'M1')",
				"insert into tct values ('C2', '222', 'P', '2', 'USA', 'B2', 'M1')",
				"insert into tct values ('C3', null, 'P', '1', 'THA', 'B1', 'M1')",
				"insert into tus values ('M1', 'T1')",
				"insert into tst values ('PTT', 1)", "insert into tst values ('KBANK', 2)", "insert into tst values ('NEW', 3)",
				"insert into tmst values (1, 'S', '1')", "insert into tmst values (2, 'S', '1')", "insert into tmst values (3, 'W', '1')",
				"insert into tsp values ('PTT', '2024-01-04', 30, 31)",
				"insert into tsp values ('KBANK', '2024-01-05', 0, 120)",
				htu("TC00001", "C1", "PTT", 100, "2024-01-05", "0"),
				htu("TC00001", "C2", "PTT", 100, "2024-01-05", "1"),
				htu("FI00002", "C1", "KBANK", 50, "2024-01-04", "1"),
				htu("TO00003", "C2", "NEW", 10, "2024-01-05", "0"),
				htu("TI00004", "C3", "PTT", 20, "2024-01-05", "1"),
				htu("TC00005", "C1", "PTT", 5, "2024-01-05", "1"),
				"insert into jsh values ('TC', '2024-01-05', '00001', '1', '2024-01-05', '09:30:00')",
				"insert into jsh values ('TO', '2024-01-05', '00003', '2', '2024-01-06', '09:40:00')",
				"insert into jshn values ('TC', '2024-01-05', '00001', 'Transfer A', '0')");
		List<String> expected = Arrays.asList(
				"FI-20240105-00002|111|I|||KBANK|50.000000|120.000000|Common stock|0|2024-01-04|00:00:00|SET|EQUITY|null",
				"TC-20240105-00001|222|J|111|I|PTT|100.000000|30.000000|Common stock|1|2024-01-05|09:30:00|SET|EQUITY|Transfer A",
				"TO-20240105-00003|||222|J|NEW|10.000000|0.000000|Warrant|2|2024-01-06|09:40:00|SET|WARRANT|null");
		String select = "select referno, incardid, inkyctype, outcardid, outkyctype, sharecode, unit, avgprice, sharetypedesc,"
				+ " transferoth, transdate, transtime, market, product, transferername from jstock order by referno";

		KYFC002.main(new String[] { "-date", "2024-01-05" });
		assertEquals(expected, Db.rows(select));

		Db.exec("insert into tpre (program, repeated) values ('KYFC002', '1')");
		KYFC002.main(new String[] { "-date", "2024-01-05" });
		// The rerun does not double the rows: the same three rows are expected.
		assertEquals(expected, Db.rows(select));
	}

	@Test
	void foreignTransfersGetNationCode999AndAFailedInsertReportsItsOwnError() throws Exception {
		Db.fresh();
		Db.exec("insert into tct values ('C1', '111', 'P', '1', 'THA', 'B1', 'M1')",
				"insert into tct values ('C2', '222', 'P', '2', 'USA', 'B2', 'M1')", "insert into tus values ('M1', 'T1')",
				htu("TO00007", "C1", "PTT", 10, "2024-01-05", "0"), htu("TI00006", "C2", "PTT", 20, "2024-01-05", "1"),
				"insert into jsh values ('TO', '2024-01-05', '00007', '1', '2024-01-05', '09:30:00')",
				"insert into jsh values ('TI', '2024-01-05', '00006', '1', '2024-01-05', '09:40:00')",
				"insert into jshn values ('TO', '2024-01-05', '00007', 'Abroad A', '1')",
				"insert into jshn values ('TI', '2024-01-05', '00006', 'Abroad B', '1')",
				"insert into tpre (program, repeated) values ('KYFC002', '1')");
		KYFC002.main(new String[] { "-date", "2024-01-05" });
		// With jshn's last value 1, the side that has no customer gets nation code 999 and the
		// other side keeps its tct nation.
		assertEquals(Arrays.asList("TI-20240105-00006|222|USA||999", "TO-20240105-00007||999|111|THA"),
				Db.rows("select referno, incardid, innationcode, outcardid, outnationcode from jstock order by referno"));

		// A transfer without a jshn name breaks a not-null column: the log names that error.
		Db.exec("delete from jshn where reftype = 'TI'", "alter table jstock alter column transferername set not null");
		String out = Db.output(() -> KYFC002.main(new String[] { "-date", "2024-01-05" }));
		assertTrue(out.contains("TRANSFERERNAME") && out.contains("incardid=[222]"), out);
		// jcps holds one C row from the first run and one E row from the failed run, in start
		// order.
		assertEquals(Arrays.asList("C", "E"), Db.rows("select completeflag from jcps order by startruntime"));
	}
}
