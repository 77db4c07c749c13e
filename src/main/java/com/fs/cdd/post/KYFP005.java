/*
 * Runs one batch program that launches a list of other programs and records its own progress as a
 * status row. main hands the command-line arguments to mainpost, and readArguments picks up the -r
 * (rerun) and -z (zip) values before passing the whole array to the superclass. execute checks the
 * parameters, opens a connection on the configured section and resolves the run dates, and stops
 * if checkCanRun reports a reason. It then writes a start row with insertJCPS and hands the work
 * to a KYFP005S poster, which copies the flags through obtain. Finally it records the poster's
 * completion flag with updateJCPS and closes the connection on every exit path.
 */
package com.fs.cdd.post;

import com.fs.bean.util.BeanUtility;
import com.fs.dev.post.JPost;
import com.fs.dev.post.SubPostTemplate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Batch program whose posting work is done by the KYFP005S returned from getPoster.
 */
public class KYFP005 extends JPost  {

    /**
     * Raw value of -r; only the string "1" turns on rerun mode, both in validateParameters and in
     * the poster.
     */
    private String rerunflag = null;
    /**
     * Raw value of -z; the poster zips and mails the logs only when this equals "1".
     */
    private String zipflag = null;

    /**
     * Only the REFERENCE private section is set, and execute opens its single connection on that
     * section.
     */
    public KYFP005() {
        super( "KYFP005" );
        setSection( "REFERENCE" );
        setCenterSection( null );
        setGlobalSection( null );
        }

    public void execute( Map transientVar ) throws Exception {

        String progid = getProgramid();
        long st1      = System.currentTimeMillis();
        Connection connection    = null;
        String completeflag      = "";
            dumpLog("debug","@S: Begin Program "+ progid);
            try {
                // Runs before any connection is opened, so a missing -c fails without touching the
                // database.
                validateParameters();
                dumpLog("private-section="+getSection()+", center-section="+getCenterSection()+", global-section="+getGlobalSection());
                connection = getNewConnection( getSection() ,isConnectionPool()); 

                // A begin date is parsed only when none was set yet and a begin value was given;
                // parsing needs the open connection because the value may name a database system
                // date.
                if (getBeginning()==null && getBegindateable()!=null) {
                    setBeginning( parseDateable( getBegindateable(),connection,getShift() ) );
       		}
                // The run date and the start timestamp are set together, so when a run date was
                // already set, BeginDoTime is not stamped here.
                if (getDoDate() == null) {
                    setDoDate( parseDateable( getDateable() ,connection,getSkip() ) );
                    setBeginDoTime(BeanUtility.getCurrentTimestamp());
       		}
                dumpLog("debug","begin @"+getBeginning()+" - "+getDoDate());
                boolean flag = true;

                // A non-empty message aborts before anything is written; the outer catch logs it,
                // and the outer finally closes the connection.
                String msg = checkCanRun( connection );
                if(msg!=null && !msg.equals("")){
                   throw new Exception(msg);
                }
                dumpLog("debug","=======getCommitwork()======"+getCommitwork());
                // Autocommit is off so that the start row and the final status are each committed
                // at an explicit point.
                connection.setAutoCommit( false );
                try {

                   // The start row is committed at once, so a later rollback of failed posting
                   // work does not remove it.
                   insertJCPS( connection,null );
                   connection.commit();
                   SubPostTemplate poster = getPoster();
                   poster.obtain(this);
                   // The same connection serves as private, center and global connection; the
                   // poster returns "C" when it finished.
                   completeflag = poster.post(connection,connection,connection);
                   // Any other result, including "E" or an empty string, clears flag, so the
                   // finally block skips updateJCPS and the commit.
                   if (completeflag.equals("C")){
                       flag = true;
                   }else{
                       flag = false;
                    }
                  }
                  catch(Exception ex) {
                          dumpLog("error", "========Error Exception in " + progid + "===== ");
                          ex.printStackTrace();

                      // With -c 0 the uncommitted work is rolled back and no status is written;
                      // any other value keeps flag true, so the finally block records "E" and
                      // commits the work done before the error.
                      if(  getCommitwork().equals("0")){
                          dumpLog("debug", "<< Rollback >>");
                          flag = false;
                          connection.rollback();
                       }
                       else {
                          flag = true;
                          completeflag = "E";
                       }
                       // Rethrown after the finally block runs, so the outer catch logs the
                       // failure and the caller still sees it.
                       throw ex;
                   } finally {
                      if (flag) {
                         setAfterDoTime(BeanUtility.getCurrentTimestamp());
                         updateJCPS( connection,completeflag );
                         dumpLog("debug", "<< Commit >>");
                         connection.commit();
                      }
                   }
                   dumpLog("debug", "<< Exit Program >>");

        } catch ( Exception ex) {

                dumpLog("debug", "========Error Exception in " + progid + "===== ");
                ex.printStackTrace();
                // SQL errors also log their vendor error code.
                if (ex instanceof SQLException) {
                            dumpLog( progid + " ErrorCode = " + ((SQLException) ex).getErrorCode());
                }
                dumpLog("debug", "<< Abort Program >>");

                throw ex;
            } finally {
                // Closing here covers every path, including the abort from checkCanRun.
                if ( connection != null ) connection.close();
                showTimer( st1, getProgramid() + " executed," );
            }
    }


    /**
     * Adds this class's revision line to the superclass's version text.
     */
    public String fetchVersion() {
        return super.fetchVersion() + KYFP005.class + "=$Revision$\n";
        }


    /**
     * Each call makes a new poster with this program as its parent.
     */
    public SubPostTemplate getPoster(){

      return new KYFP005S(this);
    }


    public String getRerunFlag() { return  this.rerunflag; }
    public String getZipFlag () { return  this.zipflag; }


    /**
     * With no arguments only the usage text is printed. Otherwise pooling is turned off and the
     * arguments go to mainpost. Errors are printed, not rethrown; SQL errors also print their
     * code.
     */
    public static void main( String[] args ) {
        try {
                if ( args.length > 0 ) {
                    KYFP005 kyfp005 = new KYFP005();
                    kyfp005.setConnectionPool( false );
                    kyfp005.setArguments( args );
                    kyfp005.mainpost(args);

                } else {
                    usage();
                }
            } catch ( SQLException ex ) {

                ex.printStackTrace( System.err );
                System.err.println( "ERROR CODE : " + ex.getErrorCode() );

            } catch (Throwable ex) {
                ex.printStackTrace(System.err);
            }
    }


    /**
     * -r and -z are matched case-insensitively and take the following argument, when there is one,
     * as their value. The superclass parses the same array last.
     */
    public void readArguments( String[] args ) throws Exception {//super call ครั้งสุดท้าย
          // A flag given as the last element has no value and is ignored, and a repeated flag
          // overwrites the earlier value. Example: {"-r","1","-z"} sets rerun to "1" and leaves
          // zip null.
          if ( args == null ) return;
               if( args.length > 0 )
               {
                int sz = args.length;
                  for(int i=0; i<sz ; i++)
                  {
                     String para = args[i];
                     if ( para.equalsIgnoreCase("-r") && i + 1 < sz) {
                        setRerunFlag(args[i + 1]);

                     }else if (para.equalsIgnoreCase("-z") && i + 1 < sz) {
                        setZipFlag(args[i + 1]);

                     }
                  }
                }
         // The full array, -r and -z included, still reaches the superclass so that it can read
         // its own options.
         super.readArguments(args);
    }



    public void setRerunFlag(String _rerunflag) { this.rerunflag = _rerunflag; }
    public void setZipFlag(String _zipflag) { this.zipflag = _zipflag; }


    /**
     * Prints the option list, which validateParameters shows before it throws.
     */
    public static void  usage (){

        System.out.println( "USAGE: " + KYFP005.class );
        System.out.println("\t-c\tcommit work when program error [ 0=rollblack ,1=comit]");
        System.out.println("\t-date\tdate (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
        System.out.println("\t-ms\tmain section or private section");
        System.out.println("\t-cs\tcenter section");
        System.out.println("\t-gs\tglobal section");
        System.out.println("\t-run\tvalidate running (true/false)");
        System.out.println("\t-skip\tskip date");
        System.out.println("\t-begin\tbeginning date (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
        System.out.println("\t-shift\tshift begin date");
        System.out.println("\t-r\trerun [ 0=no ,1=yes]");
        System.out.println("\t-z\tzip log file and send mail to oper [ 0=don't zip log file ,1=zip log file and send email]");
        System.out.println("\t-explain\tset explain on (true/false)");
    }

    protected void validateParameters()throws Exception{

      // -c is required. A rerun with -r 1 also needs a run date that was set before execute
      // resolves one, because the poster looks up status rows for that date.
      if( getCommitwork()== null ){ usage();throw new Exception("Please input commitwork...");}
      if( getRerunFlag()!= null  && getRerunFlag().equals("1") && getDoDate() ==null ) { usage();throw new Exception("Please input Date that you want rerun ...");}


    }





}
