/*
 * Checks KYFP001's run journal in jcps and its checkCanRun gate, which returns "" when a run may
 * go ahead and a refusal message otherwise.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KYFP001Test {

	@BeforeEach
	void database() throws Exception {
		Db.fresh();
	}

	@Test
	void runJournalsCompletionUnderTheProgramOrSessionId() throws Exception {
		Db.exec("insert into tcomp (systemdate) values ('2024-01-05')");
		// -date systemdate takes the run date from tcomp, which here is 2024-01-05.
		String[] args = { "-ms", "CDD", "-cs", "SBA", "-gs", "REFERENCE", "-date", "systemdate" };
		String out = Db.output(() -> KYFP001.main(args));
		assertTrue(out.startsWith("Using class com.fs.cdd.post.KYFP001"), out);
		assertTrue(out.contains("Package class com.fs.cdd.post.Version=$Revision: FS-20140318-110000 $"), out);
		// The second run on the date is refused by the run gate and journals E.
		out = Db.output(() -> KYFP001.main(args));
		assertTrue(out.contains("program cannot run   # repeat"), out);
		// With -sid S1 the run journals under S1, so KYFP001's earlier C row does not stop it.
		KYFP001.main(new String[] { "-ms", "CDD", "-gs", "REFERENCE", "-date", "2024-01-05", "-sid", "S1" });
		assertEquals(java.util.Arrays.asList("KYFP001|2024-01-05|C", "KYFP001|2024-01-05|E", "S1|2024-01-05|C"),
				Db.rows("select progrun, progrundate, completeflag from jcps order by progrun, startruntime"));
	}

	@Test
	void checkCanRunRefusesARepeatAndAMissingPreProgram() throws Exception {
		KYFP001 monitor = new KYFP001();
		monitor.setDoDate(Date.valueOf("2024-01-05"));
		try (Connection connection = Db.connect()) {
			// With no jcps or tpre rows, the run may go ahead.
			assertEquals("", monitor.checkCanRun(connection));
			Db.exec("insert into jcps (progrun, progrundate, completeflag) values ('KYFP001', '2024-01-05', 'C')");
			assertEquals("program cannot run   # repeat", monitor.checkCanRun(connection));

			// preprog lists programs separated by commas, and each one needs a C row on the do
			// date, so a completed KYFC002 alone is not enough.
			Db.exec("insert into tpre (program, repeated, preprog) values ('KYFP001', '1', 'KYFC002,KYFC003')",
					"insert into jcps (progrun, progrundate, completeflag) values ('KYFC002', '2024-01-05', 'C')");
			assertEquals("program cannot run   # pre program not complete", monitor.checkCanRun(connection));
			Db.exec("insert into jcps (progrun, progrundate, completeflag) values ('KYFC003', '2024-01-05', 'C')");
			assertEquals("", monitor.checkCanRun(connection));
		}
	}
}
