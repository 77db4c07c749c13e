/*
 * Does the posting step for REFP001. post works on the private connection alone: it prints the
 * beginning and do dates, then sets tcomp.systemdate to today's date from the JVM clock. It logs a
 * message through dumpLog and ignores the center and global connections.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.dev.post.SubPostTemplate;

import java.sql.Connection;
import java.sql.Date;

public class REFP001S extends SubPostTemplate {

	public REFP001S() {
		super("REFP001S");
	}

	public String fetchVersion() {
		return super.fetchVersion() + REFP001S.class + "=$Revision$\n";
	}

	public String post(Connection privateConn, Connection centerConn,
			Connection globalConn) throws Exception {
		updateTCOMP(privateConn);
		// The row count from updateTCOMP is dropped; post always returns null.
		return null;
	}

	public int updateTCOMP(Connection privateConn) throws Exception {
		System.out.println("fromdate = " + getBeginning());
		System.out.println("todate = " + getDoDate());

		// update systemdate
		KnSQL updTcomp = getKnSQL();
		// getKnSQL returns the template's statement object, so it is cleared before new text is
		// added.
		updTcomp.clear();
		updTcomp.append("update tcomp set systemdate=?systemdate");
		// The date comes from the JVM clock, not from the database or the -date argument.
		updTcomp.setParameter("systemdate", new Date(System.currentTimeMillis()));
		dumpLog("update tcomp set systemdate=kd_bankdate(systemdate,1)");
		// Returns the number of tcomp rows updated; the statement has no WHERE clause, so it
		// touches every row.
		return updTcomp.executeUpdate(privateConn);
	}

}
