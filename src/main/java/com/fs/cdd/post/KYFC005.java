/*
 * Command-line entry for the KYFC005 post job. The constructor sets the CDD, SBA and REFERENCE
 * sections, getPoster supplies a new KYFC005S, and main runs mainpost with the arguments, or
 * prints usage when there are none.
 */
package com.fs.cdd.post;

import com.fs.dev.post.JPost;
import com.fs.dev.post.SubPostTemplate;

import java.sql.SQLException;

public class KYFC005 extends JPost {
	
	public KYFC005() {
		super("KYFC005");
		setSection("CDD");
		setCenterSection("SBA");		
		setGlobalSection("REFERENCE");
	}
	
	public String fetchVersion() {
		return super.fetchVersion() + KYFC005.class + "=$Revision$\n";
	}
	
	public SubPostTemplate getPoster() {
		return new KYFC005S();
	}

	/**
	 * Pooling is turned off for a standalone run. An SQLException prints its stack trace and error
	 * code, and any other Throwable prints its stack trace; neither is rethrown.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				KYFC005 kyfc005 = new KYFC005();
				kyfc005.setConnectionPool(false);
				kyfc005.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException sqlex) {
			sqlex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + sqlex.getErrorCode());
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Prints the option list shown when main gets no arguments.
	 */
	public static void usage() {
		System.out.println("USAGE: " + KYFC005.class);
		System.out.println("\t-c\tcommit work when program error [ 0=rollblack ,1=comit]");
		System.out.println("\t-date\tdate (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
		System.out.println("\t-ms\tmain section or private section");
		System.out.println("\t-cs\tcenter section");
		System.out.println("\t-gs\tglobal section");
		System.out.println("\t-run\tvalidate running (true/false)");
		System.out.println("\t-skip\tskip date");
		System.out.println("\t-begin\tbeginning date (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
		System.out.println("\t-shift\tshift begin date");
		System.out.println("\t-explain\tset explain on (true/false)");
		System.out.println("\t-bs\tbatch statement (true/false)");
		System.out.println("\t-bc\tbatch count (number of statement per execute)");
	}
	
}
