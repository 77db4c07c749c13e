// Stand-in for the in-house framework's poster template: run state, statement, log and date/number helpers.
package com.fs.dev.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.template.ProcessTemplate;

import java.math.BigDecimal;
import java.sql.Connection;

public abstract class SubPostTemplate extends ProcessTemplate {
	protected final Utility util = new Utility();
	protected final Formatter formater = new Formatter();
	private final String name;
	private KnSQL knsql;

	public SubPostTemplate(String name) {
		this(name, null);
	}

	public SubPostTemplate(String name, SubPostTemplate parent) {
		this.name = name;
	}

	public abstract String post(Connection privateConn, Connection centerConn, Connection globalConn) throws Exception;

	public void obtain(SubPostTemplate template) {
		obtain((ProcessTemplate) template);
	}

	public KnSQL getKnSQL() {
		if (knsql == null) {
			knsql = new KnSQL(this);
		}
		return knsql;
	}

	public void dumpLog(String message) {
		System.out.println(message);
	}

	/** "debug" lines are printed only when POST_DEBUG_MODE is true. */
	public void dumpLog(String type, String message) {
		if (type != null && type.trim().equalsIgnoreCase("debug")
				&& !"true".equalsIgnoreCase((String) GlobalVariable.getVariable("POST_DEBUG_MODE"))) {
			return;
		}
		System.out.println((type == null ? "" : type.trim().toUpperCase() + " : ") + message);
	}

	public void fired(String message) {
		dumpLog("debug", name + " : " + message);
	}

	/** Nothing cancels a run in this replacement. */
	public boolean isCancel() {
		return false;
	}

	public void checkCancelation() throws Exception {
		if (isCancel()) {
			throw new Exception(name + " was cancelled");
		}
	}

	/** Date and number helpers of the templates. */
	public static class Utility {
		public java.sql.Date plusDate(java.util.Date date, int days) {
			return java.sql.Date.valueOf(new java.sql.Date(date.getTime()).toLocalDate().plusDays(days));
		}

		/** Calendar days: every day counts. */
		public java.sql.Date getBankDate(java.util.Date date, int days, String unit) {
			return plusDate(date, days);
		}

		public BigDecimal parseBigDecimal(String text) {
			return text == null || text.trim().length() == 0 ? null : new BigDecimal(text.trim());
		}

		public String formatDateTime(java.util.Date date, String pattern) {
			return new java.text.SimpleDateFormat(pattern).format(date);
		}
	}

	public static class Formatter {
		public String formatDate(java.util.Date date, String pattern) {
			return date == null ? "" : new java.text.SimpleDateFormat(pattern).format(date);
		}

		public String formatDecimal(BigDecimal value, int scale) {
			return value == null ? null : value.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
		}
	}
}
