/*
 * Checks that KYFC007 sums each card's jtrade, jstock and jcollat values for the date into
 * jmovement, one row per card and movement flag.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class KYFC007Test {

	@Test
	void movementsSummedPerCardDateAndFlag() throws Exception {
		Db.fresh();
		for (String card : new String[] { "111", "222" }) {
			Db.exec("insert into jtrade (cardid, referno, value, transdate) values ('" + card + "', 'BU-20240105-00001', 100, '2024-01-05')",
					"insert into jtrade (cardid, referno, value, transdate) values ('" + card + "', 'BU-20240105-00002', 50, '2024-01-05')",
					"insert into jtrade (cardid, referno, value, transdate) values ('" + card + "', 'SE-20240105-00003', 30, '2024-01-05')",
					"insert into jtrade (cardid, referno, value, transdate) values ('" + card + "', 'BU-20240104-00004', 70, '2024-01-04')",
					"insert into jstock (incardid, outcardid, value, transdate) values ('" + card + "', null, 10, '2024-01-05')",
					"insert into jcollat (cardid, inflag, value, transdate) values ('" + card + "', 'YES', 5, '2024-01-05')",
					"insert into jcollat (cardid, inflag, value, transdate) values ('" + card + "', 'NO', 7, '2024-01-05')");
		}
		// For each card: the buys of 100 and 50 give 150 under flag 1, the sell of 30 goes under
		// flag 2 and the in-side transfer of 10 under flag 3. The collateral YES 5 goes under flag
		// 5 and NO 7 under flag 6. The buy of 70 dated 2024-01-04 is left out.
		List<String> expected = Arrays.asList(
				"111|1|150.000000", "111|2|30.000000", "111|3|10.000000", "111|5|5.000000", "111|6|7.000000",
				"222|1|150.000000", "222|2|30.000000", "222|3|10.000000", "222|5|5.000000", "222|6|7.000000");
		String select = "select cardid, movementflag, volume from jmovement where trxdate='2024-01-05' order by cardid, movementflag";

		KYFC007.main(new String[] { "-date", "2024-01-05" });
		assertEquals(expected, Db.rows(select));

		Db.exec("insert into tpre (program, repeated) values ('KYFC007', '1')");
		// A rerun allowed by tpre must not add to the sums.
		KYFC007.main(new String[] { "-date", "2024-01-05" });
		assertEquals(expected, Db.rows(select));
	}
}
