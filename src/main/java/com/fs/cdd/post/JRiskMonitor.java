/*
 * Extends the risk monitor with a pre-run gate and run journal for a posting job. readArguments
 * collects the do-date text, begin date, session id and the run-check switch. validate then
 * resolves the do date, asks checkCanRun whether this job may run, and stamps the begin time.
 * checkCanRun reads the job's repeat flag and prerequisite list from TPRE and compares them with
 * JCPS journal rows: a non-repeatable job that already has a row is refused, and any listed
 * prerequisite without a row blocks it. Jobs are keyed by the session id when it is non-blank,
 * else by the simple class name.
 */
package com.fs.cdd.post;

public class JRiskMonitor extends com.fs.dev.risk.RiskMonitor {
    /**
     * Key used instead of the class name for TPRE lookups and the journal whenever it has
     * non-blank text after trimming; set by -sid.
     */
    private String sessionId = null;
    /**
     * Raw -date text handed to parseDateable in validate when no do date is set yet.
     */
    private String dateable = null;
    /**
     * Raw -begin text; this class only stores and returns it.
     */
    private String begindate = null;
    /**
     * Defaults to true, so validate runs the check unless "-run false" (or any value other than
     * "true") is given.
     */
    private boolean validateRunning = true;
    /**
     * Created on the first getKnSQL call and reused for every later query.
     */
    private com.fs.bean.misc.KnSQL knsql = null;
    /**
     * Business date of the run; once set, validate does not recompute it.
     */
    private java.sql.Date dodate = null;
    /**
     * Changed only through its setter; passed to the journal as the end time.
     */
    private java.sql.Timestamp afterDoTime = null;
    /**
     * Stamped by validate after the run check passes.
     */
    private java.sql.Timestamp beginDoTime = null;

    public JRiskMonitor() {
        super();
        setName("JRiskMonitor");
    }

    public static void showMessage(String msg) {
        System.out.println(msg);
    }

    /**
     * Prints the option list to standard output; of these, only -run, -date, -begin and -sid are
     * parsed in this class.
     */
    public static void usage(Class clazz) {
        System.out.println("USAGE : " + clazz);
        System.out.println("\t-url\turl to data base connection");
        System.out.println("\t-d\tdata base driver");
        System.out.println("\t-u\tuser id");
        System.out.println("\t-p\tpassword");
        System.out.println("\t-ms\tmain data base section");
        System.out.println("\t-cs\tcenter data base section");
        System.out.println("\t-gs\tglobal data base section");
        System.out.println("\t-dir\tworking directory");
        System.out.println("\t-exec\texecute monitor (true/false)");
        System.out.println("\t-clr\tclearing data base (true/false)");
        System.out.println("\t-shift\tshift begin date");
        System.out.println("\t-skip\tskip date");
        System.out.println("\t-bank\tskip or shift with bank date? (true/false)");
        System.out.println("\t-days\tnumber of days interval");
        System.out.println("\t-commit\tset auto commit when persist (true/false)");
        System.out.println("\t-always\talways evaluated (true/false)");
        System.out.println("\t-max\t\tmax record to be evaluated");
        System.out.println("\t-shf\tshift reading record");
        System.out.println("\t-date\tdate (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
        System.out.println("\t-begin\tbeginning date (now=current,systemdate=tcomp.systemdate,yyyy-MM-dd)");
        System.out.println("\t-pp\tproperty (key=value)");
        System.out.println("\t-x\texpression");
        System.out.println("\t-fn\tfunction name");
        System.out.println("\t-mkt\texchange marketing");
        System.out.println("\t-eval\tevaluate principle expression (true/false)");
        System.out.println("\t-cid\tcard id");
        System.out.println("\t-cls\tmonitor class");
        System.out.println("\t-exp\texpression item index or principle number");
        System.out.println("\t-evalx\tevaluate expression from option -x (true/false)");
        System.out.println("\t-thread\texecute in threading mode (true/false)");
        System.out.println("\t-serial\texecute in serial mode (true/false)");
        System.out.println("\t-unref\tpersisting with unreferenced data");
        System.out.println("\t-q\tadd cube class");
        System.out.println("\t-cube\tprocess cubes(true/false)");
        System.out.println("\t-append\tappend contents into work space?(true/false)");
        System.out.println("\t-pre\tprepare working space (loading data into text file)");
        System.out.println("\t-qthread\tcubical threading(true/false)");
        System.out.println("\t-new\tforce new connection");
        System.out.println("\t-tc\tnumber of thread on card list(thread count)");
        System.out.println("\t-cnv\tset converter(2=unicode,1=native,0=none)");
        System.out.println("\t-wait\twait for alls evaluate thread finished to persist");
        System.out.println("\t-qinfo\texecute cube classes");
        System.out.println("\t-persist\tpersist evaluated principle (true/flase)");
        System.out.println("\t-bs\tbatch statement (true/false)");
        System.out.println("\t-bc\tbatch count (number of statement per execute)");
        System.out.println("\t-sub\tsub listing to be persist");
        System.out.println("\t-temp\tusing temporary table");
        System.out.println("\t-dis\tusing disable index");
        System.out.println("\t-dup\tcheck duplicate key");
        System.out.println("\t-clrcube\tclearing cubes");
        System.out.println("\t-log\tlogging (true/false)");
        System.out.println("\t-run \tvalidate running (true/false)");
        System.out.println("\t-sid \tsesion ID");
    }

    /**
     * Simple name of the runtime class.
     */
    protected String getClassName() {
        String classname = this.getClass().getName();
        // For com.fs.cdd.post.JRiskMonitor this gives JRiskMonitor; a name with no dot is returned
        // whole.
        int idx = classname.lastIndexOf(".");
        if (idx > 0) {
            classname = classname.substring(idx + 1);
        }
        return classname;
    }

    /**
     * Empty hook that validate calls first, before the do date is resolved.
     */
    protected void validateParameters() throws Exception {
    }

    /**
     * Keys the check on the session id when it has non-blank text, else on the class name.
     */
    public String checkCanRun(java.sql.Connection connection) throws Exception {
        return checkCanRun(connection, getSessionId() != null && getSessionId().trim().length() > 0 ? getSessionId()
                : getProgramid());
    }

    /**
     * Returns an empty message when the program may run, otherwise the reason it cannot.
     */
    public String checkCanRun(java.sql.Connection connection, String programid) throws Exception {
        // The TPRE lookup goes through the one-argument overload, so it is keyed by the session id
        // or class name rather than by programid.
        java.sql.ResultSet rs = retrieveTPRE(connection);
        boolean repeat = false;
        boolean canRun = true;
        String preprog = null;
        String msg = "";
        String progrun = "";
        String temprepeat = "";

        if (rs != null) {
            // Only the first row is read; with no row, temprepeat stays empty and the job counts
            // as not repeatable.
            if (rs.next()) {
                temprepeat = rs.getString("repeated");
                preprog = rs.getString("preprog");
            }
            rs.close();
        }

        // repeat becomes true only for the exact value "1"; a null column also leaves it false.
        if (temprepeat != null) {
            if (temprepeat.equals("1")) {
                repeat = true;
            } else {
                repeat = false;
            }
        }

        if (preprog == null)
            preprog = "";

        // check previous runs
        if ((repeat == false) || !preprog.equals("")) {
            // Reached unless the job is repeatable and has no prerequisites. Builds a quoted SQL
            // list of the prerequisites plus this job, doubling single quotes first: preprog "A,B"
            // and programid "P" give 'A ','B','P'.
            rs = retrieveJCPS(connection, "'" + com.fs.bean.util.BeanUtility.replace(quoteLiteral(preprog), ",", " ','")
                    + "','" + quoteLiteral(programid) + "'");
            while (rs.next()) {
                // Rows for other jobs are collected as "X , " entries for the prerequisite check;
                // a row for this job refuses the run only when the job is not repeatable.
                if (!programid.equals(rs.getString("progrun"))) {
                    progrun += rs.getString("progrun").trim() + " , ";
                    continue;
                } else if (repeat == false) {
                    canRun = false;
                    msg = "program cannot run   # repeat";
                    break;
                }
            } //while loop
            rs.close();
            if (!canRun) {
                return msg;
            } else {
                String[] v = com.fs.bean.util.BeanUtility.split(preprog, ",");
                // Prints the number of prerequisite entries to standard output.
                JRiskMonitor.showMessage("" + v.length);
                for (int i = 0; i < v.length; i++) {
                    // A pre-program counts as done when its id is one of the collected progrun
                    // entries (a blank one, as from an empty preprog, always does). One missing
                    // pre-program blocks the run.
                    if (v[i].trim().length() > 0 && (" , " + progrun).indexOf(" , " + v[i].trim() + " , ") <= -1) { // ไม่พบ progid
                        canRun = false; // กลุ่มนี้ run ไม่ได้ condition ตัวใดตัวนึงไม่ถึงก็จะ return canRun false กันเลย
                        msg = "program cannot run   # pre program not complete";
                        return msg;
                    }
                }

            }
        } else {
            canRun = true;
        }
        // An empty message means the job may run; validate treats only non-blank text as a
        // refusal.
        return msg;
    }

    /**
     * Doubles each single quote so the value can sit inside a SQL string literal; null is returned
     * unchanged.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return value;
        }
        return com.fs.bean.util.BeanUtility.replace(value, "'", "''");
    }

    public String fetchVersion() {
        // Adds this class's revision line to the version text of the superclass.
        return super.fetchVersion() + JRiskMonitor.class + "=$Revision$\n";
    }

    /**
     * @return java.sql.Timestamp
     */
    public java.sql.Timestamp getAfterDoTime() {
        return afterDoTime;
    }

    /**
     * @return java.lang.String
     */
    public java.lang.String getBegindateable() {
        return begindate;
    }

    /**
     * @return java.sql.Timestamp
     */
    public java.sql.Timestamp getBeginDoTime() {
        return beginDoTime;
    }

    /**
     * @return java.lang.String
     */
    public java.lang.String getDateable() {
        return dateable;
    }

    /**
     * @return java.sql.Date
     */
    public java.sql.Date getDoDate() {
        return dodate;
    }

    /**
     * @return com.fs.bean.misc.KnSQL
     */
    public com.fs.bean.misc.KnSQL getKnSQL() {
        if (knsql == null) {
            knsql = new com.fs.bean.misc.KnSQL(this);
        }
        return knsql;
    }

    /**
     * Defaults to the simple class name, so each subclass gets its own job id.
     */
    public String getProgramid() {
        return getClassName();
    }

    /**
     * @return java.lang.String
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Records this run in JCPS with the do date, begin and end times and the given completion
     * flag, keyed like checkCanRun; the int from PostLibrary.insertJCPS is returned unchanged.
     */
    public int insertJournal(java.sql.Connection connection, String completeflag) throws Exception {
        return com.fs.dev.post.PostLibrary.insertJCPS(connection, getKnSQL(), getDoDate(), getBeginDoTime(),
                getAfterDoTime(), (getSessionId() != null && getSessionId().trim().length() > 0) ? getSessionId()
                        : getProgramid(), completeflag);
    }

    /**
     * @return boolean
     */
    public boolean isValidateRunning() {
        return validateRunning;
    }

    public void readArguments(String args[]) throws Exception {
        // The superclass parses its options first; this loop then scans every argument again for
        // the four options below.
        super.readArguments(args);
        if (args == null)
            return;

        if (args.length > 0) {
            int isz = args.length;
            for (int i = 0; i < isz; i++) {
                String para = args[i];
                if (para.equalsIgnoreCase("-run")) {
                    setValidateRunning(true);
                    // A value is read only when the next argument does not start with '-';
                    // Boolean.valueOf gives true only for "true" in any case, so "-run yes" turns
                    // the check off.
                    if (args.length > (i + 1) && args[i + 1].charAt(0) != '-') {
                        setValidateRunning(java.lang.Boolean.valueOf(args[i + 1]).booleanValue());
                    }
                } else if (para.equalsIgnoreCase("-date")) {
                    // These options take the next argument whatever it looks like; when it is
                    // missing the field keeps its value.
                    if (args.length > (i + 1)) {
                        setDateable(args[i + 1]);
                    }
                } else if (para.equalsIgnoreCase("-begin")) {
                    if (args.length > (i + 1)) {
                        setBegindateable(args[i + 1]);
                    }
                } else if (para.equalsIgnoreCase("-sid")) {
                    if (args.length > (i + 1)) {
                        setSessionId(args[i + 1]);
                    }
                }
            }
        }
    }

    public java.sql.ResultSet retrieveJCPS(java.sql.Connection connection, String preprog) throws Exception {
        // preprog here is the already quoted list built in checkCanRun; the current do date is
        // passed along with it.
        return com.fs.dev.post.PostLibrary.retrieveJCPS(connection, getKnSQL(), getDoDate(), preprog);
    }

    public java.sql.ResultSet retrieveTPRE(java.sql.Connection connection) throws Exception {
        return retrieveTPRE(connection, (getSessionId() != null && getSessionId().trim().length() > 0) ? getSessionId()
                : getProgramid());
    }

    public java.sql.ResultSet retrieveTPRE(java.sql.Connection connection, String programid) throws Exception {
        return com.fs.dev.post.PostLibrary.retrieveTPRE(connection, getKnSQL(), programid);
    }

    /**
     * @param newAfterDoTime java.sql.Timestamp
     */
    public void setAfterDoTime(java.sql.Timestamp newAfterDoTime) {
        afterDoTime = newAfterDoTime;
    }

    /**
     * @param newBegindate java.lang.String
     */
    public void setBegindateable(java.lang.String newBegindate) {
        begindate = newBegindate;
    }

    /**
     * @param newBeginDoTime java.sql.Timestamp
     */
    public void setBeginDoTime(java.sql.Timestamp newBeginDoTime) {
        beginDoTime = newBeginDoTime;
    }

    /**
     * @param newDateable java.lang.String
     */
    public void setDateable(java.lang.String newDateable) {
        dateable = newDateable;
    }

    /**
     * @param newDodate java.sql.Date
     */
    public void setDoDate(java.sql.Date newDodate) {
        dodate = newDodate;
    }

    /**
     * @param newSessionId java.lang.String
     */
    public void setSessionId(String newSessionId) {
        sessionId = newSessionId;
    }

    /**
     * @param newValidateRunning boolean
     */
    public void setValidateRunning(boolean newValidateRunning) {
        validateRunning = newValidateRunning;
    }

    public void validate(java.util.Map transientVar, java.sql.Connection privateConnection,
            java.sql.Connection centerConnection, java.sql.Connection globalConnection) throws Exception {

        validateParameters();
        // The do date is resolved once, from the -date text and skip setting, using the global
        // connection or, without one, the center connection.
        if (getDoDate() == null) {
            setDoDate(parseDateable(getDateable(), (globalConnection == null) ? centerConnection : globalConnection,
                    getSkip()));
        }
        // The check needs a global connection; without one it is skipped even when validation is
        // on.
        if (isValidateRunning() && globalConnection != null) {
            String msg = checkCanRun(globalConnection);
            if (msg != null && msg.trim().length() > 0) {
                throw new Exception(msg);
            }
        }

        // Stamped last, so a refused run gets no begin time from this call.
        setBeginDoTime(com.fs.bean.util.BeanUtility.getCurrentTimestamp());
    }
}
