/*
 * Command-line entry for a posting job that runs under section CDD, center section SBA and global
 * section REFERENCE, and supplies KYFC003S as its poster through getPoster. main either prints the
 * option list or builds one instance, turns the connection pool off and passes every argument
 * unchanged to mainpost.
 */
package com.fs.cdd.post;

import com.fs.dev.post.JPost;
import com.fs.dev.post.SubPostTemplate;

import java.sql.SQLException;

public class KYFC003 extends JPost {

    public KYFC003(){
        super("KYFC003");
        this.setSection("CDD");
        this.setCenterSection("SBA");
        this.setGlobalSection("REFERENCE");
    }   
    
    /**
     * Appends this class name and its revision keyword, as one line, to the parent's version text.
     */
    public String fetchVersion(){
        return super.fetchVersion()+KYFC003.class+"="+"$Revision$"+"\n";
    }
        
    public SubPostTemplate getPoster(){
        return new KYFC003S();
    }   
    
    /**
     * With no arguments only the usage text is printed. Failures are printed to standard error and
     * not rethrown. An SQLException also prints its vendor error code.
     */
    public static void main(final String[] args){
        try{
            if(args.length>0){
                KYFC003 instance = new KYFC003();
                instance.setConnectionPool(false);
                instance.mainpost(args);
            }else{
                usage();
            }
        }catch(SQLException sqle){                    
            sqle.printStackTrace(System.err);
            System.err.println("ERROR CODE : "+sqle.getErrorCode());
        }catch(Throwable t){                    
            t.printStackTrace(System.err);
        }       
    }
    
    /**
     * Prints to standard output only and changes no state.
     */
    public static void usage(){
        System.out.println("USAGE: "+KYFC003.class);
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
