/*
 * Runs REFP001 and KYFP004 through their main methods on a fresh database and checks the rows they
 * change and the run journal in jcps. The tests cover the run gate (a repeat on the same date and
 * a missing pre-program, both set in tpre) and what a failure leaves behind under -c 0 and under
 * -c 1.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The common flow of the post programs (JPost), through REFP001 and KYFP004. */
class FlowTest {
	/**
	 * Rows for rcm, sncf, jurc and hurc to archive. C4's last date equals the do date 2024-01-05
	 * and C7's is a day later; C5 is the only jurc row with '1' just before its last column, and
	 * it is missing from the expected jurc rows.
	 */
	private static final String[] KYFP004_ROWS = {
			"insert into rcm values ('C1', '2024-01-01', '1')", "insert into rcm values ('C2', '2024-01-01', '0')",
			"insert into sncf values ('C3', '2024-01-02', '1')",
			"insert into jurc values ('2023-06-01', 'C4', 'CDD', 'Cardidrisk', '1', '3', '1', '0', '2024-01-05')",
			"insert into jurc values ('2023-06-02', 'C5', 'CDD', 'Namerisk', '1', '2', '0', '1', null)",
			"insert into jurc values ('2023-06-03', 'C6', 'CDD', 'Namerisk', '1', '2', '0', '0', null)",
			"insert into hurc values ('2023-05-01', 'C7', 'CDD', 'Countryrisk', '1', '2', '1', '0', '2024-01-06')" };

	@BeforeEach
	void database() throws Exception {
		Db.fresh();
	}

	private static String jcps(String program) throws Exception {
		// Returns the journal rows of one program as "date|flag" joined by commas, or "" when the
		// program has no rows.
		return String.join(",", Db.rows("select progrundate, completeflag from jcps where progrun='" + program + "'"));
	}

	@Test
	void refp001SetsTheSystemDateOfEveryRow() throws Exception {
		Db.exec("insert into tcomp (systemdate) values ('2023-12-31')", "insert into tcomp (systemdate) values (null)");
		String out = Db.output(() -> REFP001.main(new String[] { "-date", "2024-01-05" }));
		assertTrue(out.contains("todate = 2024-01-05"), out);
		String today = java.time.LocalDate.now().toString();
		// Every tcomp row, including the null one, gets the day the test runs, not the -date
		// value; the -date value shows up only in the printed todate.
		assertEquals(Arrays.asList(today, today), Db.rows("select systemdate from tcomp"));
		assertEquals("2024-01-05|C", jcps("REFP001"));
	}

	@Test
	void kyfp004ArchivesAndQueuesExpiredReviews() throws Exception {
		Db.exec(KYFP004_ROWS);
		KYFP004.main(new String[] { "-date", "2024-01-05" });
		// C1, flagged 1 in rcm, moves to hrcm, while C2, flagged 0, stays in rcm.
		assertEquals(Arrays.asList("C1"), Db.rows("select cardid from hrcm"));
		assertEquals(Arrays.asList("C2"), Db.rows("select cardid from rcm"));
		assertEquals(Arrays.asList("C3"), Db.rows("select cardid from hsncf"));
		assertEquals(Collections.emptyList(), Db.rows("select cardid from sncf"));
		// C4 joins the C7 row that was already in hurc.
		assertEquals(Arrays.asList("C4", "C7"), Db.rows("select cardid from hurc order by cardid"));
		// C4 expires on the do date and is queued again with its groups swapped; C7 expires later.
		assertEquals(Arrays.asList("C4|Cardidrisk was expired|3|1|0|0", "C6|Namerisk|1|2|0|0"),
				Db.rows("select cardid, reasond, oldriskgroup, newriskgroup, approveflag, delflag from jurc order by cardid"));
		assertEquals("2024-01-05|C", jcps("KYFP004"));
	}

	@Test
	void aSecondRunIsRefusedUnlessRepeated() throws Exception {
		REFP001.main(new String[] { "-date", "2024-01-05" });
		// The second run on the same date prints the repeat refusal and adds no jcps row.
		String out = Db.output(() -> REFP001.main(new String[] { "-date", "2024-01-05" }));
		assertTrue(out.contains("program cannot run   # repeat"), out);
		assertEquals("2024-01-05|C", jcps("REFP001"));

		// With repeated set to 1 in tpre, the gate lets the third run through and it journals a
		// second C row.
		Db.exec("insert into tpre (program, repeated) values ('REFP001', '1')");
		REFP001.main(new String[] { "-date", "2024-01-05" });
		assertEquals("2024-01-05|C,2024-01-05|C", jcps("REFP001"));
	}

	@Test
	void aMissingPreProgramRefusesTheRun() throws Exception {
		Db.exec("insert into tpre (program, repeated, preprog) values ('KYFP004', '0', 'REFP001')");
		String out = Db.output(() -> KYFP004.main(new String[] { "-date", "2024-01-05" }));
		assertTrue(out.contains("program cannot run   # pre program not complete"), out);
		// A refused run leaves no jcps row at all, not even an E row.
		assertEquals("", jcps("KYFP004"));

		REFP001.main(new String[] { "-date", "2024-01-05" });
		KYFP004.main(new String[] { "-date", "2024-01-05" });
		assertEquals("2024-01-05|C", jcps("KYFP004"));
	}

	@Test
	void aFailureIsRolledBackWithCommitWorkZero() throws Exception {
		Db.exec(KYFP004_ROWS);
		// Dropping hurc makes the run fail after the rcm work has started, and both failure tests
		// rely on that.
		Db.exec("drop table hurc");
		KYFP004.main(new String[] { "-date", "2024-01-05", "-c", "0" });
		assertEquals("2024-01-05|E", jcps("KYFP004"));
		// With -c 0 nothing is kept: C1 is still in rcm and hrcm is empty, even though jcps
		// records E.
		assertEquals(Arrays.asList("C1", "C2"), Db.rows("select cardid from rcm order by cardid"));
		assertEquals(Collections.emptyList(), Db.rows("select cardid from hrcm"));
	}

	@Test
	void aFailureKeepsTheWorkWithCommitWorkOne() throws Exception {
		Db.exec(KYFP004_ROWS);
		Db.exec("drop table hurc");
		KYFP004.main(new String[] { "-date", "2024-01-05", "-c", "1" });
		assertEquals("2024-01-05|E", jcps("KYFP004"));
		// With -c 1 the rcm move done before the failure is kept, and jcps still records E.
		assertEquals(Arrays.asList("C2"), Db.rows("select cardid from rcm"));
		assertEquals(Arrays.asList("C1"), Db.rows("select cardid from hrcm"));
	}
}
