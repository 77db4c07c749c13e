// Stand-in for the in-house framework's mail queries: the company's disclaimer from tcomp.
package com.fs.smarte.mail;

import java.sql.ResultSet;
import java.sql.Statement;

public class QueryEmail {
	public static String getDisclaimerByCompany(Statement statement) throws Exception {
		try (ResultSet rs = statement.executeQuery("select disclaimer from tcomp")) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
