/*
 * Checks that KYFP002 applies the day's jcvb changes of market id, branch and settlement id to
 * tcust and taccstatus, both with and without the FINDTCASMKTID setting in tcc2.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KYFP002Test {
	private static final String TCUST = "select custcode, mktid, branch, settleid from tcust order by custcode";
	private static final String TACCSTATUS = "select custcode, account, xchgmkt, mktid, settleid from taccstatus order by custcode, account, xchgmkt";

	@BeforeEach
	void rows() throws Exception {
		Db.fresh();
		for (int i = 1; i <= 6; i++) {
			Db.exec("insert into tcust (custcode, cardid, mktid, branch, settleid) values ('C" + i + "', '" + i + "', 'M0', 'B0', 'S0')");
		}
		// Each jcvb row changes one field. C6's second date, 2024-01-07, differs from the others,
		// and its change is not expected anywhere. tca gives A2 custacct 7 and A3 custacct X.
		Db.exec("insert into taccstatus values ('C1', 'A1', '1', 'M0', 'S0')",
				"insert into taccstatus values ('C1', 'A1', '2', 'M0', 'S0')",
				"insert into taccstatus values ('C2', 'A2', '1', 'M0', 'S0')",
				"insert into taccstatus values ('C2', 'A2', '2', 'M0', 'S0')",
				"insert into taccstatus values ('C3', 'A3', '1', 'M0', 'S0')",
				"insert into taccstatus values ('C5', 'A5', '1', 'M0', 'S0')",
				"insert into tca (account, custacct) values ('A2', '7')",
				"insert into tca (account, custacct) values ('A3', 'X')",
				"insert into jcvb values ('C1', null, null, 'M9', null, null, '2024-01-05', '2024-01-06', '0')",
				"insert into jcvb values ('C2', 'A2', '1', 'M8', null, null, '2024-01-05', '2024-01-06', '0')",
				"insert into jcvb values ('C3', 'A3', '1', 'M7', null, null, '2024-01-05', '2024-01-06', '0')",
				"insert into jcvb values ('C4', null, null, null, 'B9', null, '2024-01-05', '2024-01-06', '0')",
				"insert into jcvb values ('C5', null, null, null, null, 'S9', '2024-01-05', '2024-01-06', '0')",
				"insert into jcvb values ('C6', null, null, null, 'B8', null, '2024-01-05', '2024-01-07', '0')");
	}

	@Test
	void changesOfTheDayReachTcustAndCashAccounts() throws Exception {
		KYFP002.main(new String[] { "-date", "2024-01-05" });
		// Without the setting, tcust takes every change except C6's, account-level ones included.
		// taccstatus takes only C5's settle id and C2's account-level M8, while C1's
		// customer-level M9 leaves C1's accounts at M0, as does C3's change to its account with
		// custacct X.
		assertEquals(Arrays.asList("C1|M9|B0|S0", "C2|M8|B0|S0", "C3|M7|B0|S0", "C4|M0|B9|S0", "C5|M0|B0|S9", "C6|M0|B0|S0"),
				Db.rows(TCUST));
		assertEquals(Arrays.asList("C1|A1|1|M0|S0", "C1|A1|2|M0|S0", "C2|A2|1|M8|S0", "C2|A2|2|M0|S0", "C3|A3|1|M0|S0",
				"C5|A5|1|M0|S9"), Db.rows(TACCSTATUS));
	}

	@Test
	void withFindTcasMktidCustomerChangesReachTaccstatus() throws Exception {
		// C7's account row comes before its customer-level row, which still reaches tcust.
		Db.exec("insert into tcc2 values ('AOBYMKT', 'FINDTCASMKTID', '2024-01-01', '1')",
				"insert into tcust (custcode, cardid, mktid, branch, settleid) values ('C7', '7', 'M0', 'B0', 'S0')",
				"insert into taccstatus values ('C7', 'A7', '1', 'M0', 'S0')", "insert into tca (account, custacct) values ('A7', '7')",
				"insert into jcvb values ('C7', 'A7', '1', 'M6', null, null, '2024-01-05', '2024-01-06', '0')",
				"insert into jcvb values ('C7', null, null, 'M6', null, null, '2024-01-05', '2024-01-06', '0')");
		KYFP002.main(new String[] { "-date", "2024-01-05" });
		// With the setting, only customer-level rows reach tcust, so C2 and C3 stay M0, and C1's
		// M9 reaches both of its taccstatus rows. C7 gets M6 in both tables.
		assertEquals(Arrays.asList("C1|M9|B0|S0", "C2|M0|B0|S0", "C3|M0|B0|S0", "C4|M0|B9|S0", "C5|M0|B0|S9", "C6|M0|B0|S0",
				"C7|M6|B0|S0"), Db.rows(TCUST));
		assertEquals(Arrays.asList("C1|A1|1|M9|S0", "C1|A1|2|M9|S0", "C2|A2|1|M8|S0", "C2|A2|2|M0|S0", "C3|A3|1|M0|S0",
				"C5|A5|1|M0|S9", "C7|A7|1|M6|S0"), Db.rows(TACCSTATUS));
	}
}
