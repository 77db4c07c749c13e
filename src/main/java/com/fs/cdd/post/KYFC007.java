/*
 * Command-line launcher for the KYFC007S posting worker, with the same CDD, SBA and REFERENCE
 * sections as its constructor sets. It runs mainpost without a connection pool when any argument
 * is given, and prints usage otherwise.
 */
package com.fs.cdd.post;

import com.fs.dev.post.JPost;
import com.fs.dev.post.SubPostTemplate;

import java.sql.SQLException;

public class KYFC007 extends JPost{
	
	public KYFC007(){
		super("KYFC007");
		setSection("CDD"); 
		setCenterSection("SBA");
		setGlobalSection("REFERENCE");
	}

	/**
	 * @return SubPostTemplate
	 */
	public SubPostTemplate getPoster(){ 
		// Each call returns a new KYFC007S, so no worker instance is shared between calls.
		return new KYFC007S();
	}
	

	/**
	 * A starting point of program
	 * @param args String[] command line arguments
	 */
	public static void main(String[] args) {
		// SQL errors also print their error code, all other throwables print only a stack trace,
		// and main rethrows nothing.
		try {
			if(args.length > 0) {
				KYFC007 proc = new KYFC007();
				proc.setConnectionPool(false);
				proc.mainpost(args);
			} else {
				usage();
			}
		}catch (SQLException ex){
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+ex.getErrorCode());
		}catch (Throwable ex){
			ex.printStackTrace(System.err);
		}
	}
	public static void usage()
	{
		System.out.println("USAGE: " + KYFC007.class);
		System.out.println("	-c	commit work when program error [ 0=rollblack ,1=comit]");
		System.out.println("	-date	date (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
		System.out.println("	-ms	main section or private section");
		System.out.println("	-cs	center section");
		System.out.println("	-gs	global section");
		System.out.println("	-run	validate running (true/false)");
		System.out.println("	-skip	skip date");
		System.out.println("	-begin	beginning date (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
		System.out.println("	-shift	shift begin date");
		System.out.println("	-explain	set explain on (true/false)");		
	}

	@Override
	public String fetchVersion(){
		return super.fetchVersion() + KYFC007.class + "=$Revision$\n";
	}
}
