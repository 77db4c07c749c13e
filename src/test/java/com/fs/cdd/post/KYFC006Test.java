/*
 * Checks that KYFC006 writes one jcline row per account, taken from tcas and from ltcas changes
 * since -begin, and fills the gaps from the POSTCDD defaults in tcomp2.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KYFC006Test {

	@Test
	void creditLinesWithTheirDefaults() throws Exception {
		Db.fresh();
		Db.exec("insert into tcomp2 values ('POSTCDD', 'DEFAULTAPPROVELINE', '500000')",
				"insert into tcomp2 values ('POSTCDD', 'DEFAULTOPENDATE', '2000-01-01')",
				"insert into tus values ('M1', 'T1')");
		for (int i = 1; i <= 4; i++) {
			Db.exec("insert into tct values ('C" + i + "', '" + i + i + i + "', 'P', '1', 'THA', 'B1', 'M1')");
		}
		Db.exec("insert into tca values ('A1', '1', 'B1', '2019-01-01', null)",
				"insert into tca values ('A2', '1', 'B1', '2019-01-01', null)",
				"insert into tca values ('A3', '1', 'B1', '2019-01-01', '2024-01-05')",
				"insert into tca values ('A4', '1', 'B1', '2019-01-01', '2024-01-01')",
				"insert into tcas values ('C1', 'A1', '1', '1', 1000, '2023-05-01', 'M1', '2020-01-01', null, 'N')",
				"insert into tcas values ('C2', 'A2', '1', '1', 0, null, 'M1', null, null, 'N')",
				"insert into tcas values ('C4', 'A4', '1', '1', 3000, '2023-05-01', 'M1', '2020-01-01', null, 'N')",
				"insert into ltcas values ('2024-01-04', '2024-01-04 09:00:00', 'C3', 'A3', '1', '1', 1500, null, 'M1', '2021-01-01', '2021-02-01', 'N')",
				"insert into ltcas values ('2024-01-04', '2024-01-04 10:00:00', 'C3', 'A3', '1', '1', 2000, null, 'M1', '2021-01-01', '2021-02-01', 'N')");

		KYFC006.main(new String[] { "-date", "2024-01-05", "-begin", "2024-01-03" });

		assertEquals(Arrays.asList(
				"111|A1|1000.000000|2023-05-01|2020-01-01|2024-01-05|SET",
				"222|A2|500000.000000|2000-01-01|2019-01-01|2024-01-05|SET",
				"333|A3|2000.000000|2021-02-01|2021-01-01|2024-01-04|SET"),
				Db.rows("select cardid, account, approveline, effectivedate, opendate, transdate, market from jcline order by account"));
	}
}
