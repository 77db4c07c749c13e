// Plain stand-in for the in-house risk-evaluation engine (not rebuilt): options, connections and the run steps' hooks.
package com.fs.dev.risk;

import com.fs.dev.template.ProcessTemplate;

import java.sql.Connection;

public class RiskMonitor extends ProcessTemplate {
	private String name;
	private String url;
	private String driver;
	private String user;
	private String password;
	private boolean cubic;
	private java.sql.Date date;
	private java.sql.Date begining;
	private Connection connection;
	private Connection centerConnection;
	private Connection globalConnection;

	public void setName(String name) {
		this.name = name;
	}

	protected void readOption(String option, String value) throws Exception {
		super.readOption(option, value);
		if (option.equalsIgnoreCase("-url")) {
			url = value;
		} else if (option.equalsIgnoreCase("-d")) {
			driver = value;
		} else if (option.equalsIgnoreCase("-u")) {
			user = value;
		} else if (option.equalsIgnoreCase("-p")) {
			password = value;
		} else if (option.equalsIgnoreCase("-cube")) {
			cubic = Boolean.valueOf(value).booleanValue();
		}
	}

	public Connection getNewConnection(String section) throws Exception {
		return getNewConnection(section, isConnectionPool());
	}

	/** The connection of the -url, -d, -u and -p options; null without -url. */
	public Connection getPrivateConnection() throws Exception {
		return openConnection(url, driver, user, password);
	}

	public Logger getLogger(String name) {
		return new Logger(name);
	}

	public void loading() throws Exception {
		getLogger(name).info("loading");
	}

	public void preparing() throws Exception {
		getLogger(name).info("preparing");
	}

	public void reading() throws Exception {
		getLogger(name).info("reading");
	}

	public void processCubes() throws Exception {
		getLogger(name).info("processing cubes");
		finishCube();
	}

	/** Opens the section connections it lacks, then persists. */
	public void execute(boolean eval) throws Exception {
		if (getConnection() == null) {
			setConnection(getSection() != null ? getNewConnection(getSection()) : getPrivateConnection());
		}
		if (getCenterConnection() == null) {
			setCenterConnection(getNewConnection(getCenterSection()));
		}
		if (getGlobalConnection() == null) {
			setGlobalConnection(getNewConnection(getGlobalSection()));
		}
		getLogger(name).info("executing, evaluate " + eval + ", date " + date + ", beginning " + begining);
		finishPersist();
	}

	public void finishCube() throws Exception {
	}

	public void finishPersist() throws Exception {
	}

	public boolean isCubic() { return cubic; }
	public void setDate(java.sql.Date date) { this.date = date; }
	public void setBegining(java.sql.Date begining) { this.begining = begining; }
	public Connection getConnection() { return connection; }
	public void setConnection(Connection connection) { this.connection = connection; }
	public Connection getCenterConnection() { return centerConnection; }
	public void setCenterConnection(Connection centerConnection) { this.centerConnection = centerConnection; }
	public Connection getGlobalConnection() { return globalConnection; }
	public void setGlobalConnection(Connection globalConnection) { this.globalConnection = globalConnection; }

	/** Prints the engine's log lines. */
	public static class Logger {
		private final String name;

		Logger(String name) {
			this.name = name;
		}

		public void debug(String message) {
			System.out.println("DEBUG " + name + " : " + message);
		}

		public void info(String message) {
			System.out.println("INFO " + name + " : " + message);
		}
	}
}
