/*
 * Runs the KYFP005 batch and judges it mostly by the jcps journal, read back as
 * "progrun|completeflag" in start order. The batch is expected to journal itself first and then
 * KYFP004 and REFP001. Other tests cover how a failed step is handled under tpre.exitflag, a rerun
 * with -r 1, the zipping and mailing of the day's logs with -z 1, a settings file without the
 * DAILYPOST path, and a run with no -c.
 */
package com.fs.cdd.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

class KYFP005Test {
	/**
	 * "-c 0" supplies the commitwork option, which the last test shows is required before anything
	 * runs.
	 */
	private static final String[] RUN = { "-c", "0", "-date", "2024-01-05" };

	@BeforeEach
	void database() throws Exception {
		Db.fresh();
		Db.exec("insert into tcomp (systemdate) values ('2024-01-04')");
	}

	private static List<String> jcps() throws Exception {
		// A null completeflag is printed as "null", so an unfinished row shows as "KYFP005|null".
		// Ordering by startruntime makes the list follow the run order.
		return Db.rows("select progrun, completeflag from jcps order by startruntime");
	}

	@Test
	void theListedProgramsRunInOrder() throws Exception {
		KYFP005.main(RUN);
		assertEquals(Arrays.asList("KYFP005|C", "KYFP004|C", "REFP001|C"), jcps());
	}

	@Test
	void aFailureStopsTheBatchOnlyWithExitFlagOne() throws Exception {
		// Dropping hurc makes KYFP004 end with E. With exitflag 1 the batch stops there, REFP001
		// never runs and KYFP005 keeps its own row open.
		Db.exec("drop table hurc", "insert into tpre (program, exitflag) values ('KYFP004', '1')");
		KYFP005.main(RUN);
		// The poster answers E, and KYFP005 leaves its own row open.
		assertEquals(Arrays.asList("KYFP005|null", "KYFP004|E"), jcps());

		// The journal is rebuilt before the second run, so the next list holds that run's rows
		// only.
		Db.fresh();
		Db.exec("drop table hurc", "insert into tpre (program, exitflag) values ('KYFP004', '0')");
		// With exitflag 0 the failure of KYFP004 is recorded, REFP001 still runs and KYFP005
		// completes with C.
		KYFP005.main(RUN);
		assertEquals(Arrays.asList("KYFP005|C", "KYFP004|E", "REFP001|C"), jcps());
	}

	@Test
	void aRerunSkipsWhatIsDoneAndRunsWhatFailed() throws Exception {
		// The newest row of each program decides: KYFP004 failed and was mended, REFP001 the reverse.
		Db.exec("insert into jcps values ('KYFP004', '2024-01-05', '2024-01-05 01:00:00', '2024-01-05 01:01:00', 'E')",
				"insert into jcps values ('REFP001', '2024-01-05', '2024-01-05 01:02:00', '2024-01-05 01:03:00', 'C')",
				"insert into jcps values ('KYFP004', '2024-01-05', '2024-01-05 01:10:00', '2024-01-05 01:11:00', 'C')",
				"insert into jcps values ('REFP001', '2024-01-05', '2024-01-05 01:12:00', '2024-01-05 01:13:00', 'E')",
				"insert into tpre (program, repeated) values ('KYFP004', '1')",
				"insert into tpre (program, repeated) values ('REFP001', '1')");
		KYFP005.main(new String[] { "-c", "0", "-date", "2024-01-05", "-r", "1" });
		// The four seeded rows sort first because new rows start at the real clock time, which is
		// later than 2024-01-05. After them, only REFP001 runs again, since its newest row is E.
		assertEquals(Arrays.asList("KYFP004|E", "REFP001|C", "KYFP004|C", "REFP001|E", "KYFP005|C", "REFP001|C"), jcps());
	}

	@Test
	void aRerunStopsAtAFailureWithExitFlagOne() throws Exception {
		// The seeded E row makes KYFP004 due for the rerun. hurc is dropped so that it fails
		// again, and exitflag 1 then leaves KYFP005 open.
		Db.exec("insert into jcps values ('KYFP004', '2024-01-05', '2024-01-05 01:00:00', '2024-01-05 01:01:00', 'E')",
				"insert into tpre (program, repeated, exitflag) values ('KYFP004', '1', '1')", "drop table hurc");
		KYFP005.main(new String[] { "-c", "0", "-date", "2024-01-05", "-r", "1" });
		assertEquals(Arrays.asList("KYFP004|E", "KYFP005|null", "KYFP004|E"), jcps());
	}

	@Test
	void theDaysLogsOfTheListedProgramsAreZippedAndMailed() throws Exception {
		// Log names carry the real current day, not the -date value. Only today's logs are
		// expected in the zip.
		String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		List<File> made = new ArrayList<File>();
		for (String name : new String[] { "KYFP004." + today + ".oper.010000", "REFP001." + today + ".oper.010500",
				"REFP001.20000101.oper.010000", "KYFC002." + today + ".oper.010000" }) {
			File file = new File("logs", name);
			Files.write(file.toPath(), ("log of " + name).getBytes());
			made.add(file);
		}
		// The run writes its zip into logs, so the zip is listed here to be deleted with the fake
		// logs.
		made.add(new File("logs", "DAILYPOST" + today + ".zip"));
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			KYFP005.main(new String[] { "-c", "0", "-date", "2024-01-05", "-z", "1" });
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("KYC daily post logs", mails[0].getSubject());
			Multipart parts = (Multipart) mails[0].getContent();
			// The zip is expected as the second body part of the mail.
			assertEquals("DAILYPOST" + today + ".zip", parts.getBodyPart(1).getFileName());
			List<String> entries = new ArrayList<String>();
			try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream())) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					entries.add(entry.getName());
				}
			}
			// Entries are sorted so that the assertion does not depend on the order in which the
			// zip was written.
			Collections.sort(entries);
			assertEquals(Arrays.asList("KYFP004." + today + ".oper.010000", "REFP001." + today + ".oper.010500"), entries);
		} finally {
			smtp.stop();
			for (File file : made) {
				file.delete();
			}
		}
	}

	@Test
	void aMissingDailypostFailsTheBatch() throws Exception {
		File settings = new File("target/nodaily.properties");
		String text = new String(Files.readAllBytes(new File("conf/global.properties").toPath()), "UTF-8");
		// A copy of the shipped settings with PATH=. pointed at target/nodaily, which the test
		// never creates.
		Files.write(settings.toPath(), text.replace("PATH=.", "PATH=target/nodaily").getBytes("UTF-8"));
		// GlobalVariable reads the file named here again whenever the name changes.
		System.setProperty("global.config", settings.getPath());
		try {
			KYFP005.main(new String[] { "-c", "1", "-date", "2024-01-05" });
		} finally {
			// The property is cleared so that later tests go back to conf/global.properties.
			System.clearProperty("global.config");
		}
		// The batch fails before it starts any listed program, so only its own E row exists.
		assertEquals(Arrays.asList("KYFP005|E"), jcps());
	}

	@Test
	void withoutCommitWorkNothingRuns() throws Exception {
		String out = Db.output(() -> KYFP005.main(new String[] { "-date", "2024-01-05" }));
		assertTrue(out.contains("Please input commitwork..."), out);
		// Without -c the run only prints a prompt and writes no jcps row.
		assertEquals(Collections.emptyList(), jcps());
	}
}
