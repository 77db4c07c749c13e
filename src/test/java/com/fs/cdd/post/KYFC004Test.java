/*
 * Checks that KYFC004 copies the day's jcbl collateral rows into jcollat with their references, a
 * transaction type and an in flag.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KYFC004Test {

	@Test
	void collateralWithItsTransactionType() throws Exception {
		Db.fresh();
		Db.exec("insert into tct values ('C1', '111', 'P', '1', 'THA', 'B1', 'M1')",
				"insert into tus values ('M1', 'T1')",
				"insert into tcas (custcode, account, custacct, xchgmkt, opendate) values ('C1', 'A1', '1', '1', '2020-01-01')",
				"insert into jcbl values ('C1', 'A1', '1', 'CB', '2024-01-05', '00001', 'CD', '2024-01-04', '00011', '6', 'U', 1000, '1', '2024-01-05', '1', '0')",
				"insert into jcbl values ('C1', 'A1', '1', 'CB', '2024-01-05', '00002', 'CD', '2024-01-04', '00012', '7', null, 250.5, '1', '2024-01-05', '2', '0')",
				"insert into jcbl values ('C1', 'A1', '1', 'CB', '2024-01-05', '00003', 'CD', '2024-01-04', '00013', '6', 'U', 99, '1', '2024-01-05', '1', '1')");

		KYFC004.main(new String[] { "-date", "2024-01-05" });

		// The type code joins two jcbl values, so 6 and U give 6U and 7 and null give 7; only 6U
		// gets a description. In flag 1 reads NO and 2 reads YES, and CB 00003, whose last value
		// is 1, has no row.
		assertEquals(Arrays.asList(
				"CB-20240105-00001|CD-20240104-00011|Pledged securities|6U|NO|1000.000000|SET|EQUITY",
				"CB-20240105-00002|CD-20240104-00012||7|YES|250.500000|SET|EQUITY"),
				Db.rows("select cbreferno, cdreferno, transtype, transtypecode, inflag, value, market, product"
						+ " from jcollat order by cbreferno"));
	}
}
