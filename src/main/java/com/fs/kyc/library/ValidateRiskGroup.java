/*
 * Decides a customer's KYC risks: it looks up a card id, names, a country and an occupation in the
 * tscl, tcty and tocp tables, and it builds a risk group from risk markers and flags. Each lookup
 * goes through exists, which opens and closes its own JDBC connection using the DRIVER, URL, USER
 * and PASSWORD global variables, so lookups share no state and can run in any order.
 * classifyRiskGroup uses no database and reads only its arguments.
 */
package com.fs.kyc.library;

import com.fs.bean.util.GlobalVariable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * The KYC risk rules: a person's risks against the reference lists (tscl watch list, tcty country
 * types, tocp occupations) of the blank section, and the risk group they give.
 */
public class ValidateRiskGroup {

	private static boolean blank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * True when the value is non-blank and is not "0" after trimming, so " 0 " is not set while
	 * "00" or "N" is.
	 */
	private static boolean set(String value) {
		return !blank(value) && !value.trim().equals("0");
	}

	/** Whether the query, with the values bound in order, finds a row. */
	private boolean exists(String sql, String... values) throws Exception {
		// The driver class is loaded only when DRIVER is given; otherwise DriverManager has to
		// find a driver for the URL on its own.
		String driver = (String) GlobalVariable.getVariable("DRIVER");
		if (!blank(driver)) {
			Class.forName(driver.trim());
		}
		String user = (String) GlobalVariable.getVariable("USER");
		String password = (String) GlobalVariable.getVariable("PASSWORD");
		// A null USER or PASSWORD is passed as an empty string. The connection and the statement
		// are closed whether the lookup returns or throws.
		try (Connection connection = DriverManager.getConnection((String) GlobalVariable.getVariable("URL"),
				user == null ? "" : user, password == null ? "" : password);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// Each value is trimmed before it is bound, so it must not be null; the public
				// lookups check for blank before they get here.
				statement.setString(i + 1, values[i].trim());
			}
			try (ResultSet rs = statement.executeQuery()) {
				// True when at least one row matches; the content of the row is never read.
				return rs.next();
			}
		}
	}

	public boolean isCardidRisk(String cardid) throws Exception {
		// A blank card id counts as no risk and runs no query.
		return !blank(cardid) && exists("select cardid from tscl where cardid=?", cardid);
	}

	/** A watch list entry with the same Thai, or the same English, first name and surname. */
	public boolean isNameRisk(String ttitle, String tname, String tsurname, String etitle, String ename,
			String esurname) throws Exception {
		// The English query runs only when the Thai pair is blank or finds no match. Titles play
		// no part in the match.
		return (!blank(tname) && !blank(tsurname)
				&& exists("select cardid from tscl where tname=? and tsurname=?", tname, tsurname))
				|| (!blank(ename) && !blank(esurname)
						&& exists("select cardid from tscl where ename=? and esurname=?", ename, esurname));
	}

	public boolean isCountryRisk(String countrycode) throws Exception {
		// A country counts only when its tcty row has a type that is not null, not empty and not
		// "0".
		return !blank(countrycode) && exists(
				"select countrycode from tcty where countrycode=? and type is not null and type<>'' and type<>'0'",
				countrycode);
	}

	public boolean isOccupationRisk(String occpcode) throws Exception {
		return !blank(occpcode) && exists("select occpcode from tocp where occpcode=? and riskflag='1'", occpcode);
	}

	public boolean isPoliticalRisk(String political) {
		// This needs no lookup: any non-blank value other than "0" is a political risk.
		return set(political);
	}

	/**
	 * The risk group: "3" with a card id, name or political risk, launder or STR report; else "2"
	 * with a country, occupation, questionnaire or rule risk; else "1".
	 */
	public Hashtable classifyRiskGroup(String cardidRisk, String nameRisk, String countryRisk,
			String occupationRisk, String politicalRisk, String launderflag, String strreportflag,
			String avoidfaceflag, String relatelaunderflag, String doccompleteflag, String worksenddocflag,
			String amlquestionflag, String kyctype, String ctytype) {
		// Only the text "1", after trimming, sets launder or strreport; null or "Y" does not.
		boolean launder = "1".equals(trim(launderflag));
		boolean strreport = "1".equals(trim(strreportflag));
		StringBuilder questionnaire = new StringBuilder();
		addWhen(questionnaire, "1".equals(trim(avoidfaceflag)), "Avoidface");
		addWhen(questionnaire, "1".equals(trim(relatelaunderflag)), "Relatelaunder");
		addWhen(questionnaire, "1".equals(trim(worksenddocflag)), "Worksenddoc");
		addWhen(questionnaire, "1".equals(trim(amlquestionflag)), "Amlquestion");
		// This flag works the other way round: "0", a document set that is not complete, adds
		// Doccomplete. With avoidfaceflag "1" and doccompleteflag "0" the list is
		// "Avoidface,Doccomplete".
		addWhen(questionnaire, "0".equals(trim(doccompleteflag)), "Doccomplete");
		// For ctytype " 2 " rulerisk is "Countrytype 2"; "0" or blank gives "", which means no
		// rule risk.
		String rulerisk = set(ctytype) ? "Countrytype " + ctytype.trim() : "";
		String riskgroup = "1";
		// Group 3 is tested first, so a group-3 reason keeps the group at 3 even when group-2
		// reasons exist. A risk argument counts whenever it is non-blank, whatever its text, so
		// "0" or "false" here still gives a risk.
		if (!blank(cardidRisk) || !blank(nameRisk) || !blank(politicalRisk) || launder || strreport) {
			riskgroup = "3";
		} else if (!blank(countryRisk) || !blank(occupationRisk) || questionnaire.length() > 0
				|| rulerisk.length() > 0) {
			riskgroup = "2";
		}
		Hashtable result = new Hashtable();
		// Every value in the table is a string; launder and strreport are "true" or "false".
		result.put("launder", String.valueOf(launder));
		result.put("strreport", String.valueOf(strreport));
		result.put("questionnairerisk", questionnaire.toString());
		result.put("rulerisk", rulerisk);
		result.put("riskgroup", riskgroup);
		return result;
	}

	private static String trim(String value) {
		return value == null ? "" : value.trim();
	}

	private static void addWhen(StringBuilder list, boolean when, String item) {
		if (when) {
			// A comma goes only between items and never before the first one.
			list.append(list.length() > 0 ? "," : "").append(item);
		}
	}
}
