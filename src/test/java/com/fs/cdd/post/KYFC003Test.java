/*
 * Checks that KYFC003 writes one jpayment row for each debit note of the day, joining jrpm
 * receipts, jcq cheques, tpy descriptions and jcqn owners, and journals C in jcps.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KYFC003Test {

	@Test
	void paymentsOfReceiptsAndUnpaidDebitNotes() throws Exception {
		Db.fresh();
		Db.exec("insert into tct values ('C1', '111', 'P', '1', 'THA', 'B1', 'M1')",
				"insert into tus values ('M1', 'T1')",
				"insert into tcas (custcode, account, custacct, xchgmkt, opendate) values ('C1', 'A1', '1', '1', '2020-01-01')",
				"insert into tpy values ('CQ', 'Cheque', '1')");
		for (String no : new String[] { "00001", "00002", "00003", "00004" }) {
			// Four CD debit notes of value 100 each; only the first, second and fourth have
			// receipts.
			Db.exec("insert into jcdm values ('CD', '2024-01-05', '" + no + "', 'C1', 'A1', '1', '1', 100, '2024-01-05', '10:00:00', '1', '0')");
		}
		// RP 00004 has 1 as its last value, and CD 00004 has no expected row.
		Db.exec("insert into jrpm values ('C1', 'A1', '1', 'C', null, 'RP', '2024-01-05', '00001', 100, 'CD', '2024-01-05', '00001', '1', '0')",
				"insert into jrpm values ('C1', 'A1', '1', 'S', 'P', 'RP', '2024-01-05', '00002', 50, 'CD', '2024-01-05', '00002', '1', '0')",
				"insert into jrpm values ('C1', 'A1', '1', 'C', 'S', 'RP', '2024-01-05', '00004', 70, 'CD', '2024-01-05', '00004', '1', '1')");
		for (String no : new String[] { "00001", "00002", "00004" }) {
			Db.exec("insert into jcq values ('RP', '2024-01-05', '" + no + "', 'CQ', 'BBL', '2024-01-05', '11:00:00', '002', '0001', 'Q" + no + "', '0')");
		}
		Db.exec("insert into jcqn values ('RP', '2024-01-05', '00001', 'Somchai')");

		KYFC003.main(new String[] { "-date", "2024-01-05" });

		// The transaction type joins the two jrpm letters, so C and null give C, and S and P give
		// SP. CD 00003 is unpaid, so it keeps blank payment fields and payvalue 0.
		assertEquals(Arrays.asList(
				"CD-20240105-00001|100.000000|RP-20240105-00001|100.000000|CQ|Cheque|C|Somchai|SET|EQUITY|2024-01-05",
				"CD-20240105-00002|100.000000|RP-20240105-00002|50.000000|CQ|Cheque|SP|null|SET|EQUITY|2024-01-05",
				"CD-20240105-00003|100.000000||0.000000|||||SET|EQUITY|2024-01-05"),
				Db.rows("select dnreferno, dnvalue, payreferno, payvalue, paytype, paytypedesc, transtype, cheqowner,"
						+ " market, product, transdate from jpayment order by dnreferno"));
		assertEquals(Arrays.asList("KYFC003|C"), Db.rows("select progrun, completeflag from jcps"));
	}
}
