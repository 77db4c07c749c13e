/*
 * Checks that KYFP003 moves jtrade and jstock rows into htrade and hstock when they are dated on
 * or before a cutoff, and leaves later rows in place. The cutoff is the -date value less the
 * longest period in the tcddd rule expressions, with the periods taken from tcmnprm. Each test
 * seeds the same three dated rows per table and then compares which recnos landed on each side.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KYFP003Test {

	@BeforeEach
	void rows() throws Exception {
		Db.fresh();
		Db.exec("insert into tcmnprm values ('VERIFY', 1, 'VerifyDays')",
				"insert into tcmnprm values ('NOTTRADE', 2, 'MthNotTrans')",
				"insert into tcddd values (1, 'VERIFY(10) and NOTTRADE(A,1) >= 1')",
				"insert into tcddd values (2, 'PERIOD(3,M) == 1')");
		// The three dates are chosen around the 75-day cutoff of 2024-04-16: one falls well before
		// it, one falls on it and one falls a day after it.
		for (String date : new String[] { "2024-03-20", "2024-04-16", "2024-04-17" }) {
			// The recno is the table letter plus the date, so each assertion can name the exact
			// row that moved.
			Db.exec("insert into jtrade (recno, transdate) values ('T" + date + "', '" + date + "')",
					"insert into jstock (recno, transdate) values ('S" + date + "', '" + date + "')");
		}
	}

	@Test
	void rowsOlderThanTheLongestRetentionMoveToHistory() throws Exception {
		// 10 days, 1 month (25 days) and PERIOD(3,M) (75 days): the cutoff is 2024-06-30 less 75 days.
		KYFP003.main(new String[] { "-date", "2024-06-30" });
		// 2024-06-30 less 75 days is 2024-04-16. The row of that day moves with the older one, so
		// the cutoff day itself counts as old.
		assertEquals(Arrays.asList("T2024-03-20", "T2024-04-16"), Db.rows("select recno from htrade order by recno"));
		assertEquals(Arrays.asList("T2024-04-17"), Db.rows("select recno from jtrade"));
		assertEquals(Arrays.asList("S2024-03-20", "S2024-04-16"), Db.rows("select recno from hstock order by recno"));
		assertEquals(Arrays.asList("S2024-04-17"), Db.rows("select recno from jstock"));
	}

	@Test
	void aPeriodInDaysCanGiveTheLongestRetention() throws Exception {
		// 100 days back from 2024-06-30 is 2024-03-22, longer than the 75 days of PERIOD(3,M).
		// Only the 2024-03-20 row now falls before the cutoff, and 2024-04-16 stays.
		Db.exec("insert into tcddd values (3, 'PERIOD(100,D) == 1')");
		KYFP003.main(new String[] { "-date", "2024-06-30" });
		assertEquals(Arrays.asList("T2024-03-20"), Db.rows("select recno from htrade"));
		assertEquals(Arrays.asList("S2024-03-20"), Db.rows("select recno from hstock"));
	}
}
