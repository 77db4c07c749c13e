/*
 * Command-line entry point for the KYFC002 post. It names the post, binds it to the CDD main, SBA
 * center and REFERENCE global sections, and hands the arguments to mainpost with connection
 * pooling off. getPoster supplies the KYFC002S worker, and with no arguments the usage text is
 * printed instead.
 */
package com.fs.cdd.post;

public class KYFC002 extends com.fs.dev.post.JPost {
    public KYFC002() {
        super("KYFC002");
        setSection("CDD");
        setCenterSection("SBA");
        setGlobalSection("REFERENCE");
    }

    public String fetchVersion() {
        return super.fetchVersion() + KYFC002.class + "=$Revision$\n";
    }

    public String getInformation() {
        return "main post of kyfc002";
    }

    public com.fs.dev.post.SubPostTemplate getPoster() {
        // A new KYFC002S is created on every call.
        return new KYFC002S();
    }

    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                KYFC002 kyfc002 = new KYFC002();
                // Pooling is switched off before mainpost reads the arguments and runs.
                kyfc002.setConnectionPool(false);
                kyfc002.mainpost(args);
            } else {
                usage();
            }

        } catch (java.sql.SQLException ex) {
            // Errors are printed to standard error, with the driver's error code for SQL failures,
            // and are not rethrown.
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + ex.getErrorCode());
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Prints the options for this post to standard output.
     */
    public static void usage() {
        System.out.println("USAGE: " + KYFC002.class);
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
