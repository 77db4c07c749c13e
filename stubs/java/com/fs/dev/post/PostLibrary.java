// Stand-in for the in-house framework's post library: counters and the jcps/tpre run journal.
package com.fs.dev.post;

import com.fs.bean.misc.KnSQL;

import java.sql.Connection;
import java.sql.ResultSet;

public class PostLibrary {
	public static String runningnum(int number) {
		return String.format("%06d", number);
	}

	/** Whether value is one of the comma-separated items of set. */
	public static boolean inset(String set, String value) {
		if (set == null || value == null) {
			return false;
		}
		for (String item : set.split(",")) {
			if (item.trim().equals(value.trim())) {
				return true;
			}
		}
		return false;
	}

	public static int insertJCPS(Connection connection, KnSQL knsql, java.sql.Date date, java.sql.Timestamp start,
			java.sql.Timestamp end, String progrun, String completeflag) throws Exception {
		knsql.clear();
		knsql.append("insert into jcps (progrun,progrundate,startruntime,endruntime,completeflag) ");
		knsql.append("values (?progrun,?progrundate,?startruntime,?endruntime,?completeflag)");
		knsql.setParameter("progrun", progrun);
		knsql.setParameter("progrundate", date);
		knsql.setParameter("startruntime", start);
		knsql.setParameter("endruntime", end);
		knsql.setParameter("completeflag", completeflag);
		return knsql.executeUpdate(connection);
	}

	/** The jcps rows of the date for the programs of a quoted IN list. */
	public static ResultSet retrieveJCPS(Connection connection, KnSQL knsql, java.sql.Date date, String programs)
			throws Exception {
		knsql.clear();
		knsql.append("select * from jcps where progrun in (" + programs + ") and progrundate=?progrundate");
		knsql.setParameter("progrundate", date);
		return knsql.executeQuery(connection);
	}

	public static ResultSet retrieveTPRE(Connection connection, KnSQL knsql, String program) throws Exception {
		knsql.clear();
		knsql.append("select * from tpre where program=?program");
		knsql.setParameter("program", program);
		return knsql.executeQuery(connection);
	}
}
