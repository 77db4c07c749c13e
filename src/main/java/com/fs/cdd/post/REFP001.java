/*
 * Runs the REFP001 post job, whose REFP001S poster sets the system date in tcomp. It follows the
 * same launch pattern as the other JPost jobs: main needs at least one argument and uses no
 * connection pool, and a missing argument list prints usage. The constructor sets the center
 * section to null and the main and global sections to empty strings.
 */
package com.fs.cdd.post;

import com.fs.dev.post.JPost;
import com.fs.dev.post.SubPostTemplate;

import java.sql.SQLException;

public class REFP001 extends JPost {

	public REFP001() {
		super("REFP001");
		setSection("");
		setCenterSection(null);
		setGlobalSection("");
	}

	public String fetchVersion() {
		return super.fetchVersion() + REFP001.class + "=$Revision$\n";
	}

	public SubPostTemplate getPoster() {
		return new REFP001S();
	}

	public static void main(String[] args) {

		try {
			// With no arguments only the usage text is printed.
			if (args.length > 0) {
				REFP001 jPost = new REFP001();
				jPost.setConnectionPool(false);
				jPost.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Lists the same flags as the other post jobs, without -u and -b.
	 */
	public static void usage() {
		System.out.println("USAGE: " + REFP001.class);
		System.out
				.println("\t-c\tcommit work when program error [ 0=rollblack ,1=comit]");
		System.out
				.println("\t-date\tdate (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
		System.out.println("\t-ms\tmain section or private section");
		System.out.println("\t-cs\tcenter section");
		System.out.println("\t-gs\tglobal section");
		System.out.println("\t-run\tvalidate running (true/false)");
		System.out.println("\t-skip\tskip date");
		System.out.println("\t-begin\tbeginning date (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
		System.out.println("\t-shift\tshift begin date");
		System.out.println("\t-explain\tset explain on (true/false)");
	}
}
