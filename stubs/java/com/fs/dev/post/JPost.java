// Stand-in for the in-house framework's post program: options, connections, dates, run check, jcps journal.
package com.fs.dev.post;

import com.fs.bean.util.BeanUtility;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class JPost extends SubPostTemplate {
	private final String programid;
	private String dateable;
	private String begindateable;
	private boolean validateRunning = true;
	private boolean explain;
	private java.sql.Timestamp beginDoTime;
	private java.sql.Timestamp afterDoTime;

	public JPost(String programid) {
		super(programid);
		this.programid = programid;
	}

	public abstract SubPostTemplate getPoster();

	/** Hands the run state to a new poster and lets it post. */
	public String post(Connection privateConn, Connection centerConn, Connection globalConn) throws Exception {
		SubPostTemplate poster = getPoster();
		poster.obtain(this);
		return poster.post(privateConn, centerConn, globalConn);
	}

	public void mainpost(String[] args) throws Exception {
		setBeginDoTime(BeanUtility.getCurrentTimestamp());
		readArguments(args);
		execute(new HashMap());
	}

	public void readArguments(String[] args) throws Exception {
		super.readArguments(args);
		// A date that needs no database is resolved now.
		if (getDoDate() == null && getDateable() != null && !getDateable().equalsIgnoreCase("systemdate")) {
			setDoDate(parseDateable(getDateable(), null, getSkip()));
		}
		if (getBeginning() == null && getBegindateable() != null && !getBegindateable().equalsIgnoreCase("systemdate")) {
			setBeginning(parseDateable(getBegindateable(), null, getShift()));
		}
	}

	protected void readOption(String option, String value) throws Exception {
		super.readOption(option, value);
		if (option.equalsIgnoreCase("-c")) {
			setCommitwork(value);
		} else if (option.equalsIgnoreCase("-date")) {
			setDateable(value);
		} else if (option.equalsIgnoreCase("-begin")) {
			setBegindateable(value);
		} else if (option.equalsIgnoreCase("-run")) {
			validateRunning = Boolean.valueOf(value).booleanValue();
		} else if (option.equalsIgnoreCase("-explain")) {
			explain = Boolean.valueOf(value).booleanValue();
		} else if (option.equalsIgnoreCase("-bs")) {
			setBatchstatement(Boolean.valueOf(value).booleanValue());
		} else if (option.equalsIgnoreCase("-bc")) {
			setBatchcount(Integer.parseInt(value));
		}
	}

	protected void validateParameters() throws Exception {
	}

	private Connection openSection(String section) throws Exception {
		Connection connection = getNewConnection(section, isConnectionPool());
		if (connection == null) {
			throw new Exception("Connection is undefined for section [" + section + "]");
		}
		if (explain) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("set explain on");
			}
		}
		return connection;
	}

	public void execute(Map transientVar) throws Exception {
		long started = System.currentTimeMillis();
		Connection[] connections = new Connection[3];
		try {
			validateParameters();
			connections[0] = openSection(getSection());
			connections[1] = getCenterSection() == null ? null : openSection(getCenterSection());
			connections[2] = getGlobalSection() == null ? null : openSection(getGlobalSection());
			Connection journal = connections[2] != null ? connections[2] : connections[0];
			if (getBeginning() == null && getBegindateable() != null) {
				setBeginning(parseDateable(getBegindateable(), journal, getShift()));
			}
			if (getDoDate() == null) {
				setDoDate(parseDateable(getDateable(), journal, getSkip()));
			}
			if (validateRunning) {
				String msg = checkCanRun(journal);
				if (msg != null && msg.trim().length() > 0) {
					throw new Exception(msg);
				}
			}
			insertJCPS(journal, null);
			for (Connection connection : connections) {
				if (connection != null) {
					connection.setAutoCommit(false);
				}
			}
			journal.commit();
			String completeflag = "C";
			try {
				post(connections[0], connections[1], connections[2]);
				endWork(connections, true);
			} catch (Exception ex) {
				dumpLog("error", "Error Exception in " + programid + " : " + ex);
				ex.printStackTrace();
				endWork(connections, "1".equals(getCommitwork()));
				completeflag = "E";
			}
			setAfterDoTime(BeanUtility.getCurrentTimestamp());
			updateJCPS(journal, completeflag);
			journal.commit();
		} finally {
			for (Connection connection : connections) {
				if (connection != null) {
					connection.close();
				}
			}
			showTimer(started, programid + " executed,");
		}
	}

	private static void endWork(Connection[] connections, boolean commit) throws Exception {
		for (Connection connection : connections) {
			if (connection == null) {
				continue;
			}
			if (commit) {
				connection.commit();
			} else {
				connection.rollback();
			}
		}
	}

	/**
	 * Empty when the program may run: tpre.repeated 1 allows a second run on the do date, and every
	 * program of tpre.preprog must have a jcps row of the do date.
	 */
	public String checkCanRun(Connection connection) throws Exception {
		ResultSet rs = PostLibrary.retrieveTPRE(connection, getKnSQL(), programid);
		boolean repeat = false;
		String preprog = "";
		if (rs.next()) {
			repeat = "1".equals(trim(rs.getString("repeated")));
			preprog = trim(rs.getString("preprog"));
		}
		if (repeat && preprog.length() == 0) {
			return "";
		}
		StringBuilder programs = new StringBuilder("'" + programid.replace("'", "''") + "'");
		Set<String> required = new HashSet<String>();
		for (String program : preprog.split(",")) {
			if (program.trim().length() > 0) {
				required.add(program.trim());
				programs.append(",'").append(program.trim().replace("'", "''")).append("'");
			}
		}
		rs = PostLibrary.retrieveJCPS(connection, getKnSQL(), getDoDate(), programs.toString());
		while (rs.next()) {
			String progrun = trim(rs.getString("progrun"));
			if (progrun.equals(programid)) {
				if (!repeat) {
					return "program cannot run   # repeat";
				}
			} else {
				required.remove(progrun);
			}
		}
		return required.isEmpty() ? "" : "program cannot run   # pre program not complete";
	}

	private static String trim(String text) {
		return text == null ? "" : text.trim();
	}

	public int insertJCPS(Connection connection, String completeflag) throws Exception {
		return PostLibrary.insertJCPS(connection, getKnSQL(), getDoDate(), getBeginDoTime(), getAfterDoTime(),
				programid, completeflag);
	}

	public int updateJCPS(Connection connection, String completeflag) throws Exception {
		getKnSQL().clear();
		getKnSQL().append("update jcps set endruntime=?endruntime, completeflag=?completeflag ");
		getKnSQL().append("where progrun=?progrun and progrundate=?progrundate and startruntime=?startruntime");
		getKnSQL().setParameter("endruntime", getAfterDoTime());
		getKnSQL().setParameter("completeflag", completeflag);
		getKnSQL().setParameter("progrun", programid);
		getKnSQL().setParameter("progrundate", getDoDate());
		getKnSQL().setParameter("startruntime", getBeginDoTime());
		return getKnSQL().executeUpdate(connection);
	}

	public void showTimer(long startMillis, String text) {
		System.out.println(text + " " + (System.currentTimeMillis() - startMillis) + " ms.");
	}

	public String getCurrentUser() {
		return System.getProperty("user.name");
	}

	public String getProgramid() { return programid; }
	public String getDateable() { return dateable; }
	public void setDateable(String dateable) { this.dateable = dateable; }
	public String getBegindateable() { return begindateable; }
	public void setBegindateable(String begindateable) { this.begindateable = begindateable; }
	public java.sql.Timestamp getBeginDoTime() { return beginDoTime; }
	public void setBeginDoTime(java.sql.Timestamp beginDoTime) { this.beginDoTime = beginDoTime; }
	public java.sql.Timestamp getAfterDoTime() { return afterDoTime; }
	public void setAfterDoTime(java.sql.Timestamp afterDoTime) { this.afterDoTime = afterDoTime; }
}
