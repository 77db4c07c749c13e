// Stand-in for the in-house framework's process template: shared options, sections, connections and dates.
package com.fs.dev.template;

import com.fs.bean.util.GlobalVariable;
import com.fs.dev.version.VersionAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public abstract class ProcessTemplate extends VersionAdapter {
	private String[] arguments;
	private String section;
	private String centerSection;
	private String globalSection;
	private boolean connectionPool;
	private java.sql.Date doDate;
	private java.sql.Date beginning;
	private String commitwork;
	private boolean batchstatement;
	private int batchcount = 1;
	private int skip;
	private int shift;

	/** Reads the options of the arguments, each with the argument that follows it. */
	public void readArguments(String[] args) throws Exception {
		if (args == null) {
			return;
		}
		for (int i = 0; i + 1 < args.length; i++) {
			readOption(args[i], args[i + 1]);
		}
	}

	/** The options every template shares: -ms -cs -gs sections, -skip and -shift days. */
	protected void readOption(String option, String value) throws Exception {
		if (option.equalsIgnoreCase("-ms")) {
			setSection(value);
		} else if (option.equalsIgnoreCase("-cs")) {
			setCenterSection(value);
		} else if (option.equalsIgnoreCase("-gs")) {
			setGlobalSection(value);
		} else if (option.equalsIgnoreCase("-skip")) {
			skip = Integer.parseInt(value);
		} else if (option.equalsIgnoreCase("-shift")) {
			shift = Integer.parseInt(value);
		}
	}

	/**
	 * Opens a connection from the section's settings (X_URL, X_DRIVER, X_USER, X_PASSWORD; the
	 * blank section reads URL, DRIVER, USER, PASSWORD). Null when there is no section or no URL.
	 */
	public Connection getNewConnection(String section, boolean pool) throws Exception {
		if (section == null) {
			return null;
		}
		String prefix = section.trim().length() == 0 ? "" : section.trim() + "_";
		return openConnection((String) GlobalVariable.getVariable(prefix + "URL"),
				(String) GlobalVariable.getVariable(prefix + "DRIVER"),
				(String) GlobalVariable.getVariable(prefix + "USER"),
				(String) GlobalVariable.getVariable(prefix + "PASSWORD"));
	}

	protected Connection openConnection(String url, String driver, String user, String password) throws Exception {
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		if (driver != null && driver.trim().length() > 0) {
			Class.forName(driver.trim());
		}
		Properties info = new Properties();
		if (user != null) {
			info.put("user", user);
		}
		if (password != null) {
			info.put("password", password);
		}
		return DriverManager.getConnection(url.trim(), info);
	}

	/**
	 * "now" is today, "systemdate" tcomp.systemdate, anything else yyyy-MM-dd; days are added.
	 * Null text gives null.
	 */
	public java.sql.Date parseDateable(String text, Connection connection, int days) throws Exception {
		if (text == null) {
			return null;
		}
		java.time.LocalDate date;
		if (text.equalsIgnoreCase("now")) {
			date = java.time.LocalDate.now();
		} else if (text.equalsIgnoreCase("systemdate")) {
			if (connection == null) {
				throw new Exception("no connection to read tcomp.systemdate");
			}
			try (Statement statement = connection.createStatement();
					ResultSet rs = statement.executeQuery("select systemdate from tcomp")) {
				if (!rs.next() || rs.getDate(1) == null) {
					throw new Exception("tcomp.systemdate is not set");
				}
				date = rs.getDate(1).toLocalDate();
			}
		} else {
			date = java.time.LocalDate.parse(text.trim());
		}
		return java.sql.Date.valueOf(date.plusDays(days));
	}

	/** Takes over the run state of another template. */
	public void obtain(ProcessTemplate template) {
		if (template == null) {
			return;
		}
		setArguments(template.getArguments());
		setDoDate(template.getDoDate());
		setBeginning(template.getBeginning());
		setCommitwork(template.getCommitwork());
		setBatchstatement(template.isBatchstatement());
		setBatchcount(template.getBatchcount());
	}

	public String[] getArguments() { return arguments; }
	public void setArguments(String[] arguments) { this.arguments = arguments; }
	public String getSection() { return section; }
	public void setSection(String section) { this.section = section; }
	public String getCenterSection() { return centerSection; }
	public void setCenterSection(String centerSection) { this.centerSection = centerSection; }
	public String getGlobalSection() { return globalSection; }
	public void setGlobalSection(String globalSection) { this.globalSection = globalSection; }
	public boolean isConnectionPool() { return connectionPool; }
	public void setConnectionPool(boolean connectionPool) { this.connectionPool = connectionPool; }
	public java.sql.Date getDoDate() { return doDate; }
	public void setDoDate(java.sql.Date doDate) { this.doDate = doDate; }
	public java.sql.Date getBeginning() { return beginning; }
	public void setBeginning(java.sql.Date beginning) { this.beginning = beginning; }
	public String getCommitwork() { return commitwork; }
	public void setCommitwork(String commitwork) { this.commitwork = commitwork; }
	public boolean isBatchstatement() { return batchstatement; }
	public void setBatchstatement(boolean batchstatement) { this.batchstatement = batchstatement; }
	public int getBatchcount() { return batchcount; }
	public void setBatchcount(int batchcount) { this.batchcount = batchcount; }
	public int getSkip() { return skip; }
	public int getShift() { return shift; }
}
