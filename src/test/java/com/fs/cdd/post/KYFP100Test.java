/*
 * Runs KYFP100 twice over seeded customers and reference lists, and checks the effects of the risk
 * regrading. It looks at the jurg rows with their reasons, the ljurg log under the -u user,
 * postdate on every mkyc row, the spouse's riskreason and its before-and-after log, and the
 * summary mail. The second run on the same do date is expected to change nothing more and to send
 * the "no update" mail instead.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

class KYFP100Test {

	/**
	 * Every seeded customer starts with kycstatus 15 in risk group 1, so any change shows up as a
	 * new group in jurg.
	 */
	private static String mkyc(String cardid) {
		return "insert into mkyc (cardid, kycstatus, riskgroup) values ('" + cardid + "', '15', '1')";
	}

	@Test
	void riskRegradingWithItsLogsAndSummaryMail() throws Exception {
		Db.fresh();
		// The real current date, which postdate is expected to hold in place of the -date value.
		String today = java.time.LocalDate.now().toString();
		// ltscl and tscl put X1 on the watch list. IR is a type 2 country and TH a type 0 country.
		// The two tmailbody templates fill %DATE% and %TEXT1%, and tpre.repeated 1 lets the second
		// run pass on the same do date.
		Db.exec("insert into ltscl values ('2024-01-03', 'X1')", "insert into tscl (cardid) values ('X1')",
				"insert into tcty values ('IR', 'Iran', '2')", "insert into tcty values ('TH', 'Thailand', '0')",
				"insert into tcomp (disclaimer) values ('This mail is confidential.')",
				"insert into tmail (programid, toemail, ccemail, fromwhom, fromother, postscript) values ('KYFP100', 'risk@localhost', '', '1', '', 'KYC team')",
				"insert into tmailbody values ('KYFP100', 'UPDATE', 'ALL', 'KYC risk %DATE%', 'Changed customers<br>%TEXT1%', '')",
				"insert into tmailbody values ('KYFP100', 'NO UPDATE', 'ALL', 'KYC no change %DATE%', 'Nothing changed on %DATE%', '')",
				"insert into tpre (program, repeated) values ('KYFP100', '1')");
		// X1 is on the watch list; X2's spouse lives in a country of type 2; X3 carries no risk.
		for (String cardid : new String[] { "X1", "X2", "X3" }) {
			// Every customer invests only in TH, a type 0 country, so the investment country adds
			// no risk.
			Db.exec(mkyc(cardid), "insert into tcust (cardid, tname, tsurname) values ('" + cardid + "', 'Name" + cardid + "', 'Surname')",
					"insert into tcustinvest values ('" + cardid + "', 'TH')");
		}
		// X4, of group 2 for its address in a type 2 country, has two invest rows: neither may regrade it.
		Db.exec("insert into mkyc (cardid, kycstatus, riskgroup) values ('X4', '15', '2')",
				"insert into tcust (cardid, tname, tsurname) values ('X4', 'NameX4', 'Surname')",
				"insert into tcustaddr (cardid, ctycode) values ('X4', 'IR')", "insert into tcustinvest values ('X4', 'TH')",
				"insert into tcustinvest values ('X4', 'JP')");
		// X2's spouse, SP2, is linked through tcustperson and lives in IR, a type 2 country.
		Db.exec("insert into tcustinfo2 (cardid, ctycode, spcardid, spctycode) values ('X2', 'TH', 'SP2', 'IR')",
				"insert into tcustperson (cardid, persontype, seqno, psncardid) values ('X2', 'SP', 1, 'SP2')");

		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			KYFP100.main(new String[] { "-date", "2024-01-05", "-u", "alice" });
			// X1 goes from group 1 to 3 for the card id, and X2 from 1 to 2 for the spouse's
			// country. X3 and X4 get no jurg row.
			assertEquals(Arrays.asList("X1|1|3|Cardidrisk|Customer|", "X2|1|2|Countryrisk||Spouse"),
					Db.rows("select cardid, oldriskgroup, newriskgroup, reasond, cardidrisk, countryrisk from jurg order by cardid"));
			assertEquals(Arrays.asList("alice|X1|3|A", "alice|X2|2|A"),
					Db.rows("select loguserid, cardid, newriskgroup, logaction from ljurg order by cardid"));
			// Every customer gets today's postdate, including those whose group did not change.
			assertEquals(Arrays.asList("X1|" + today, "X2|" + today, "X3|" + today, "X4|" + today),
					Db.rows("select cardid, postdate from mkyc order by cardid"));
			assertEquals(Arrays.asList("Country Risk"), Db.rows("select riskreason from tcustperson"));
			// The spouse row is logged twice under logseqno 1: the old image with flag 1 and no
			// reason, and the new one with flag 0. On an empty log table, max(logseqno) is null,
			// getInt gives 0, and 0 + 1 = 1.
			assertEquals(Arrays.asList("1|null|1", "0|Country Risk|1"),
					Db.rows("select logoldflag, riskreason, logseqno from ltcustperson order by logoldflag desc"));

			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertTrue(mails[0].getSubject().startsWith("KYC risk "), mails[0].getSubject());
			String body = (String) mails[0].getContent();
			// The body lists only the customers whose group changed, and it ends with the
			// disclaimer from tcomp.
			assertTrue(body.contains("NameX1") && body.contains("NameX2") && !body.contains("NameX3"), body);
			assertTrue(body.contains("This mail is confidential."), body);

			// Nothing changed in the lists since: the run selects nobody.
			KYFP100.main(new String[] { "-date", "2024-01-05", "-u", "alice" });
			mails = smtp.getReceivedMessages();
			// GreenMail keeps the first mail, so the second run brings the count to two.
			assertEquals(2, mails.length);
			assertTrue(mails[1].getSubject().startsWith("KYC no change "), mails[1].getSubject());
			assertEquals(2, Db.rows("select cardid from jurg").size());
		} finally {
			smtp.stop();
		}
	}
}
