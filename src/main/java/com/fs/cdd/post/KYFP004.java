/*
 * Sets up the KYFP004 posting job. The constructor names the job and sets its section, centre
 * section and global section. getPoster hands the per-run work to KYFP004S. main runs mainpost
 * with the command-line arguments, or prints usage when there are none.
 */
package com.fs.cdd.post;

public class KYFP004 extends com.fs.dev.post.JPost {
	public KYFP004() {
		super(	"KYFP004" );
		setSection(				"CDD");
		setCenterSection(		"SBA");
		setGlobalSection(		"REFERENCE");
	}
	public String fetchVersion(){
		return super.fetchVersion()+ KYFP004.class +"=$Revision$\n";
	}
	public com.fs.dev.post.SubPostTemplate getPoster() {
		return new KYFP004S();
	}
	/**
	 * Failures are printed to standard error and not rethrown. A SQLException also prints its
	 * vendor error code.
	 */
	public static void main(String args[]) {
		try {
		 	if(args.length>0){
		 		KYFP004 instance = new KYFP004();
		 		instance.setConnectionPool(false);
		 		instance.mainpost(args);
		 	}
		 	else usage();
		} catch (java.sql.SQLException ex) { 
			ex.printStackTrace(System.err); 
			System.err.println("ERROR CODE : "+ex.getErrorCode());
		}catch (Throwable ex) {
			ex.printStackTrace(System.err);
		} 
	}
	/**
	 * Prints the options mainpost reads, one per line.
	 */
	public static void usage(){
		System.out.println("USAGE: "+ KYFP004.class );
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

	
	}
}
