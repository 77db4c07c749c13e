// Stand-in for the Informix server and its JDBC driver: jdbc:informix-sqli URLs served by embedded H2.
package informix.standin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One H2 database per Informix server, in the folder of -Dinformix.dir (default "db"), one schema
 * per Informix database. A new schema gets sql/schema.sql (or -Dinformix.schema) applied.
 */
public class InformixDriver implements Driver {
	private static final Pattern URL = Pattern.compile("jdbc:informix-sqli://[^/]*/(\\w+):INFORMIXSERVER=(\\w+).*");

	private static final Pattern TEMP = Pattern.compile("(?i)\\s*create\\s+local\\s+temporary\\s+table\\s+(\\w+)");
	private static final Pattern TEMP_DDL = Pattern.compile("(?is)\\s*(?:create\\s+(?:unique\\s+)?index\\s+\\w+\\s+on|drop\\s+table)\\s+(\\w+)\\b.*");

	static {
		try {
			DriverManager.registerDriver(new InformixDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:informix-sqli:");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			throw new SQLException("not an Informix URL: " + url);
		}
		String schema = m.group(1).toUpperCase();
		File folder = new File(System.getProperty("informix.dir", "db")).getAbsoluteFile();
		// Host, port and the info properties are ignored: every URL naming the same INFORMIXSERVER
		// opens the same local H2 file as user sa. The Informix driver instead logs in to the
		// named server with the given user and password.
		Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + new File(folder, m.group(2)).getPath() + ";NON_KEYWORDS=VALUE", "sa", "");
		synchronized (InformixDriver.class) {
			try (Statement statement = h2.createStatement()) {
				ResultSet rs = statement.executeQuery(
						"select count(*) from information_schema.schemata where schema_name='" + schema + "'");
				rs.next();
				boolean fresh = rs.getInt(1) == 0;
				statement.execute("create schema if not exists " + schema);
				statement.execute("set schema " + schema);
				if (fresh) {
					applySchema(statement);
				}
			}
		}
		return (Connection) wrap(h2, Connection.class, new HashSet<String>());
	}

	private static void applySchema(Statement statement) throws SQLException {
		File file = new File(System.getProperty("informix.schema", "sql/schema.sql"));
		String text;
		try {
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new SQLException("schema not read: " + file, ex);
		}
		for (String ddl : text.replaceAll("(?m)--.*$", "").split(";")) {
			if (ddl.trim().length() > 0) {
				statement.execute(InformixSQL.translate(ddl));
			}
		}
	}

	/**
	 * Wraps connections and statements so that their SQL text is translated first. temps holds the
	 * connection's temp tables: H2 commits on an index or a drop, Informix does not, so both are
	 * left out for temp tables (the table goes with the session).
	 */
	static Object wrap(Object target, Class<?> type, Set<String> temps) {
		// The parameters in force; H2 replaces them by the last batch row when it executes a batch.
		Map<Object, Object[]> parameters = new HashMap<Object, Object[]>();
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (args != null && args.length > 0 && args[0] instanceof String
						&& (method.getName().startsWith("prepare") || method.getName().startsWith("execute")
								|| method.getName().equals("addBatch") || method.getName().equals("nativeSQL"))) {
					args[0] = temporary(InformixSQL.translate((String) args[0]), temps);
				}
				if (target instanceof PreparedStatement && args != null && args.length == 2
						&& "".equals(args[1]) && method.getName().matches("setString|setObject")
						&& isDate((PreparedStatement) target, (Integer) args[0])) {
					((PreparedStatement) target).setNull((Integer) args[0], Types.DATE);
					return null;
				}
				if (method.getName().startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
					parameters.put(args[0], new Object[] { method, args });
				} else if (method.getName().equals("clearParameters")) {
					parameters.clear();
				}
				Object result;
				try {
					result = method.invoke(target, args);
					if (method.getName().equals("executeBatch")) {
						for (Object[] set : parameters.values()) {
							((Method) set[0]).invoke(target, (Object[]) set[1]);
						}
					}
				} catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
				if (result instanceof PreparedStatement) {
					return wrap(result, PreparedStatement.class, temps);
				}
				if (result instanceof Statement) {
					return wrap(result, Statement.class, temps);
				}
				return result;
			}
		};
		return Proxy.newProxyInstance(InformixDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static String temporary(String sql, Set<String> temps) {
		Matcher m = TEMP.matcher(sql);
		if (m.lookingAt()) {
			temps.add(m.group(1).toLowerCase());
		}
		m = TEMP_DDL.matcher(sql);
		return m.matches() && temps.contains(m.group(1).toLowerCase()) ? "set @informix_temp = 0" : sql;
	}

	private static boolean isDate(PreparedStatement statement, int index) {
		try {
			ParameterMetaData meta = statement.getParameterMetaData();
			return meta.getParameterType(index) == Types.DATE;
		} catch (SQLException ex) {
			return false;
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getGlobal();
	}
}
