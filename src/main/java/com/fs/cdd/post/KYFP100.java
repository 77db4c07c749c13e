/*
 * Runs the KYFP100 post job from the command line on top of JPost. The constructor names the job
 * and its center and global sections, and getPoster hands back a KYFP100S to do the posting. main
 * needs at least one argument: it builds the job with connection pooling turned off and passes the
 * arguments to mainpost, and with no arguments it prints usage. readArguments takes the -u and -b
 * values into userid and branch before the parent sees the same arguments.
 */
package com.fs.cdd.post;

import com.fs.dev.post.JPost;
import com.fs.dev.post.SubPostTemplate;

import java.sql.SQLException;

public class KYFP100 extends JPost {

    /**
     * Starts as getCurrentUser() when the object is built; a later -u value in readArguments
     * replaces it.
     */
    protected String userid = getCurrentUser();
    /**
     * Empty until a -b value is read; nothing else in this class sets it.
     */
    protected String branch = "";

    public KYFP100() {
        super("KYFP100");
        setSection("");
        setCenterSection("SBA");
        setGlobalSection("REFERENCE");
    }

    public String fetchVersion() {
        return super.fetchVersion() + KYFP100.class
                + "=$Revision$\n";
    }

    public String getBranch() {
        return branch;
    }

    public SubPostTemplate getPoster() {
        return new KYFP100S();
    }

    public String getUserid() {
        return userid;
    }

    public static void main(String[] args) {
        try {
            // An empty argument array only prints usage, so no job object or connection is
            // created.
            if (args.length > 0) {
                KYFP100 jPost = new KYFP100();
                jPost.setConnectionPool(false);
                jPost.mainpost(args);
            } else {
                usage();
            }

        } catch (SQLException ex) {
            // SQL failures also print the driver's vendor error code after the trace; any other
            // Throwable prints only its trace, and main returns normally in both cases.
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + ex.getErrorCode());

        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Takes the argument after -u or -b, when there is one, as its value, case-insensitively. With a
     * null array it returns before the parent reads anything.
     */
    public void readArguments(String[] args) throws Exception {
        if (args == null) {
            return;
        }
        if (args.length > 0) {
            int sz = args.length;
            for (int i = 0; i < sz; i++) {
                String para = args[i];
                // The i + 1 < sz check skips a flag given as the last argument, so {"-u"} leaves
                // userid unchanged; when a flag is repeated, the last pair wins because the loop
                // visits every element.
                if (para.equalsIgnoreCase("-u") && i + 1 < sz) {
                    setUserid(args[i + 1]);
                } else if (para.equalsIgnoreCase("-b") && i + 1 < sz) {
                    setBranch(args[i + 1]);
                }
            }
        }
        // The array is passed on whole, so the parent also receives the -u and -b pairs.
        super.readArguments(args);
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Prints the flags on standard output, one per line with tab separators; -u and -b are the two
     * read by this class.
     */
    public static void usage() {
        System.out.println("USAGE: " + KYFP100.class);
        System.out.println("\t-c\tcommit work when program error [ 0=rollblack ,1=comit]");
        System.out.println("\t-date\tdate (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
        System.out.println("\t-ms\tmain section or private section");
        System.out.println("\t-cs\tcenter section");
        System.out.println("\t-gs\tglobal section");
        System.out.println("\t-run\tvalidate running (true/false)");
        System.out.println("\t-skip\tskip date");
        System.out.println("\t-u\tuser id");
        System.out.println("\t-b\tuser branch");
        System.out.println("\t-begin\tbeginning date (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
        System.out.println("\t-shift\tshift begin date");
        System.out.println("\t-explain\tset explain on (true/false)");
    }
}
