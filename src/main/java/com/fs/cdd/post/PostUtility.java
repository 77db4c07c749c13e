/*
 * Static helpers shared by the post jobs. They create the temp_product and temp_sharetype
 * temporary tables, keep lazily built KnSQL statements in static fields for reuse across calls,
 * and look up accounts, config values and share types. They also write log lines gated by level
 * switches and build log file names. Share types found for a reference key feed
 * xchgmktidMapproduct, which picks a product name from KYCpostconfig.xml by priority order and
 * falls back to a default for the market.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.version.VersionAdapter;
import com.fs.kyc.util.KYCConfig;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;

public class PostUtility extends VersionAdapter {

    /**
     * Each of these stays null until its getter first builds it; after that the same KnSQL object,
     * and its bound parameters, is reused on every call.
     */
    private static KnSQL jcpsSQL   = null;
    private static KnSQL tempProduct   = null;
    private static KnSQL tcaSQL   = null;
    private static KnSQL tcc2SQL   = null;
    private static KnSQL tsttmst   = null;
    private static KnSQL tpreSQL   = null;
    private static KnSQL jcpsUpd   = null;
    //Keep Cash Account type
    public static String KN_CASH_ACCTYPE = "1,7,9,A,B,C,D,E,H,I,O,5,J,F,G,T";

    /**
     * The four level switches are read once, when the class loads. insertLOG prints a level only
     * when its switch equals "true" ignoring case, so a null value turns that level off.
     */
    protected static String INFO_MODE = (String) GlobalVariable.getVariable("POST_INFO_MODE");
    protected static String WARNING_MODE = (String) GlobalVariable.getVariable("POST_WARNING_MODE");
    protected static String ERROR_MODE = (String) GlobalVariable.getVariable("POST_ERROR_MODE");
    protected static String DEBUG_MODE = (String) GlobalVariable.getVariable("POST_DEBUG_MODE");

    /**
     * The temporary table must exist on the same connection before insertTEMP_PRODUCT is called
     * there.
     */
    public static void createTempTEMP_PRODUCT(Connection conn) throws Exception {
		KnSQL sql=new KnSQL();
		sql.append(" create temp table temp_product( ");
		sql.append(" cdreftype char(2),  ");
		sql.append(" cdrefdate date,  ");
		sql.append(" cdrefno char(5),  ");
		sql.append(" product char(15)  ");
		sql.append(" ); ");
		sql.executeUpdate(conn);
		
		sql.clear();
		// The index covers the same three columns that key the inserts and the share-type lookup.
		sql.append(" create index  temp_product1 on temp_product (cdreftype,cdrefdate,cdrefno); ");
		sql.executeUpdate(conn);
		
	}
    
    public static void createTempTEMP_SHARETYPE(Connection conn) throws Exception {
		KnSQL sql=new KnSQL();
		// Copies sharecode, sharetype and xchgmktid for each tst row whose shareid matches a tmst
		// row into a new temporary table, then indexes it by sharecode.
		sql.append(" select  tst.sharecode,tmst.sharetype,tmst.xchgmkt from  tst,tmst ");
		sql.append(" where tst.shareid=tmst.shareid  ");
		sql.append(" into temp temp_sharetype with no log; ");
		sql.executeUpdate(conn);
		
		sql.clear();
		sql.append(" create index  temp_sharetype_share on temp_sharetype (sharecode); ");
		sql.executeUpdate(conn);
		
	}
	
    public String fetchVersion() {
        return super.fetchVersion() + PostUtility.class
        + "=$Revision$\n";
    }

    public static String getDirectory() {
        String directory = (String) GlobalVariable.getVariable("LOGPATH");
        // An unset or empty LOGPATH falls back to the fixed tomcat logs directory.
        if (directory == null || directory.equals("")) {
            directory = "/usr/local/tomcat/webapps/kyc/logs/";
        }
        return directory;
    }

    // Builds the log file name from the program name, then adds the
    // date, the OS user name and the time to keep the file name unique
    public static String getFileNameLog(String programName) {
        // A null or empty name becomes "POST", so the result has the form
        // name.yyyyMMdd.user.HHmmss.
        if (programName == null || programName.equals("")) {
            programName = "POST";
        }
        // The date and the time are both formatted from this single Calendar reading, so they
        // describe the same instant.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatdate = new SimpleDateFormat("yyyyMMdd");
        String date = formatdate.format(cal.getTime());

        SimpleDateFormat formattime = new SimpleDateFormat("HHmmss");
        String time = formattime.format(cal.getTime());

        Properties pop = System.getProperties();
        String user = (String) pop.get("user.name");

        return programName + "." + date + "." + user + "." + time;

    }

    private static KnSQL getJCPS() {
		if (jcpsSQL == null) {
			jcpsSQL = new KnSQL();
			// The parameter names match the insert columns; the update statement below finds the
			// same row again by progrun, progrundate and startruntime, so a caller must reuse
			// those three values.
			jcpsSQL.append("insert into jcps( progrun,progrundate,startruntime,endruntime,completeflag)values(?progrun,?progrundate,?startruntime,?endruntime,?completeflag)");
		}
		return jcpsSQL;
	}

    private static KnSQL getTCASQL() {
		if (tcaSQL == null) {
			tcaSQL= new KnSQL();
			tcaSQL.append("select custacct from tca where account = ?account ");
		}
		return tcaSQL;
	}

    private static KnSQL getTCC2SQL() {
		if (tcc2SQL == null) {
			tcc2SQL= new KnSQL();
			tcc2SQL.append("select colval from tcc2 where category = ?category and colname=?colname and effdate <=?effdate ");
		}
		return tcc2SQL;
	}

    private static KnSQL getTempPRODUCT() {
		if (tempProduct == null) {
			tempProduct = new KnSQL();
			tempProduct.append(" insert into temp_product (cdreftype,cdrefdate,cdrefno,product)");
			tempProduct.append(" values(?cdreftype,?cdrefdate,?cdrefno,?product) ");
		}
		return tempProduct;
	}

    private static KnSQL getTPRESQL() {
		if (tpreSQL == null) {
			tpreSQL = new KnSQL();
			tpreSQL.append("select * from tpre where program=?program");
		}
		return tpreSQL;
	}

    private static KnSQL getTSTTMST() {
		if (tsttmst == null) {
			tsttmst= new KnSQL();
			tsttmst.append(" select DISTINCT sharetype from  jcdd,tst,tmst ");
			tsttmst.append(" where jcdd.cdreftype=?cdreftype ");
			tsttmst.append(" and jcdd.cdrefdate=?cdrefdate ");
			tsttmst.append(" and jcdd.cdrefno=?cdrefno ");
			tsttmst.append(" and jcdd.sharecode=tst.sharecode ");
			tsttmst.append(" and tst.shareid=tmst.shareid ");
		}
		return tsttmst;
	}

    private static KnSQL getUpdateJCPS() {
		if (jcpsUpd == null) {
			jcpsUpd = new KnSQL();
			jcpsUpd.append(" update jcps set endruntime=?endruntime, ");
			jcpsUpd.append(" completeflag=?completeflag ");
			jcpsUpd.append(" where progrun=?progrun ");
			jcpsUpd.append(" and progrundate=?progrundate ");
			jcpsUpd.append(" and startruntime=?startruntime ");
		}
		return jcpsUpd;
	}

    /**
     * The type is matched without regard to case. Any type other than error, warning or debug,
     * null included, is logged as INFO, and a null stream writes nothing.
     */
    public static void insertLOG(PrintStream out,String type, String content) throws Exception {
        if (out != null) {
            if (type != null && type.equalsIgnoreCase("error")) {
                if (ERROR_MODE != null && ERROR_MODE.equalsIgnoreCase("true")) {
                    out.println(("ERROR : " + content));
                }
            } else if (type != null && type.equalsIgnoreCase("warning")) {
                if (WARNING_MODE != null && WARNING_MODE.equalsIgnoreCase("true")) {
                    out.println(("WARNING : " + content));
                }
            } else if (type != null && type.equalsIgnoreCase("debug")) {
                if (DEBUG_MODE != null && DEBUG_MODE.equalsIgnoreCase("true")) {
                    out.println(("DEBUG : " + content));
                }
            } else {
                if (INFO_MODE != null && INFO_MODE.equalsIgnoreCase("true")) {
                    out.println(("INFO : " + content));
                }
            }
        }
    }

	public static void insertTEMP_PRODUCT(Connection conn,String cdreftype,Date cdrefdate,
										   String cdrefno,String product) throws Exception {
		KnSQL sql=getTempPRODUCT();
		// Clearing first keeps values bound by an earlier call to this shared statement from
		// carrying over.
		sql.clearParameters();
		sql.setParameter("cdreftype", cdreftype);
		sql.setParameter("cdrefdate", cdrefdate);
		sql.setParameter("cdrefno", cdrefno);
		sql.setParameter("product", product);
		sql.executeUpdate(conn);
	}
    /**
     * Sample run that maps market "1" with six share types and prints the product chosen.
     */
    public static void main(String[] args) {
        Hashtable sharetype=new Hashtable();
        sharetype.put("S", "S");
        sharetype.put("W", "W");
        sharetype.put("M", "M");
        sharetype.put("D", "D");
        sharetype.put("P", "P");
        sharetype.put("F", "F");
        System.out.println(xchgmktidMapproduct("1",sharetype));
    }

    public static String personcodeMapkyctype(String personcode) {
		String kyctype=KYCConfig.getTagByValue("KYCpostconfig.xml", "personcodeMapkyctype",personcode);
		return kyctype;
    }

    public static String readQSL(String table) {
        String sql = KYCConfig.getElementByTag("KYCpostconfig.xml", "SQL", table);
        return sql;
    }

	/**
	 * Clears the caller's KnSQL and replaces its text with this query. It returns null when tcomp2
	 * has no matching row, and otherwise the colval of the first row.
	 */
	public static String retrieve_SBA_ONLINE(Connection conn,KnSQL sql) throws Exception {
		sql.clear();
		String sba_online=null;
		sql.append(" select colval from tcomp2 where category='SBADB' and colname='ONLINENAME' ");
		ResultSet rs=sql.executeQuery(conn);
		if (rs!=null && rs.next()) {
			sba_online = rs.getString("colval");
		}
		return sba_online;
	}

	public static String retrieveAccFromJCVB(Connection conn,String account) throws Exception {
		KnSQL sql=getTCASQL();
		sql.clearParameters();
		sql.setParameter("account", account);
		ResultSet rs=sql.executeQuery(conn);
		// Only the first row is read; with no row the method returns null.
		if (rs.next()) {
			return rs.getString("custacct");
		}
		return null;
	}

	public static String retrieveAccFromTCC2(Connection conn,String category,String colname
												   ,Date effdate) throws Exception {
		KnSQL sql=getTCC2SQL();
		sql.clearParameters();
		sql.setParameter("category", category);
		sql.setParameter("colname", colname);
		sql.setParameter("effdate", effdate);
		ResultSet rs=sql.executeQuery(conn);
		if (rs.next()) {
			return rs.getString("colval");
		}
		// With no row at or before effdate the method returns the string "0", not null. When
		// several rows match, it uses whichever one the result set gives first.
		return "0";
	}

	public static Hashtable retrieveShareType(Connection conn,String cdreftype,Date cdrefdate,
										   String cdrefno) throws Exception {
		// Each share type is stored as both key and value, so the table works as a set of distinct
		// types for containsKey checks.
		Hashtable sharetype=new Hashtable();
		KnSQL sql=getTSTTMST();
		sql.clearParameters();
		sql.setParameter("cdreftype", cdreftype);
		sql.setParameter("cdrefdate", cdrefdate);
		sql.setParameter("cdrefno", cdrefno);
		ResultSet rs=sql.executeQuery(conn);
		while (rs.next()) {
			sharetype.put(rs.getString("sharetype"),rs.getString("sharetype"));
		}
		return sharetype;
	}

	public static String xchgmktidMapmarket(String xchgmktid) {
		String market=KYCConfig.getElementByTag("KYCpostconfig.xml", "xchgmktidMapmarket","XCHGMKTID_"+xchgmktid);
		return market;
	}

	/**
	 * With market "1" or "9" and at least one share type, the method walks the comma list in
	 * prioritySharetype/DATA. For example, with a priority list "A,B", entry A is read from
	 * Market1/A as "S,W"; if the set holds W the product is "A". Other markets, an empty set, or
	 * no match fall back to DefualtMarket/MARKET_<id>. A null market id returns "".
	 */
	public static String xchgmktidMapproduct(String xchgmktid,Hashtable sharetype) {
		String product="";
		String sharetype1="";
		sharetype.keys();
		if (xchgmktid!=null) {
			if ((xchgmktid.equals("1") || xchgmktid.equals("9")) && sharetype.size()>0) {
				product="";
				sharetype1="";
				String priority=KYCConfig.getElementByTag("KYCpostconfig.xml", "prioritySharetype","DATA");
				if (priority!=null && !priority.equals("")) {
					String[] arr=BeanUtility.split(priority, ",");
					for (int i=0;i<arr.length;i++) {
						sharetype1=KYCConfig.getElementByTag("KYCpostconfig.xml", "Market"+xchgmktid,arr[i]);
						if (sharetype1!=null && !sharetype1.equals("")) {
							String[] arr1=BeanUtility.split(sharetype1, ",");
							for (int j=0;j<arr1.length;j++) {
                                if(sharetype.containsKey(arr1[j])) {
                                    product=arr[i];
									// This break leaves only the inner loop; the check below then
									// ends the outer loop once a product has been found.
									break;
								}
							}
						}
						if (product!=null && !product.equals("")) {
							break;
						}
					}
				}
			}
			// The fallback result can itself be null if the config has no such element.
			if (product==null || product.equals("")) {
				product=KYCConfig.getElementByTag("KYCpostconfig.xml", "DefualtMarket","MARKET_"+xchgmktid);
			}
		}
		return product;
	}

	public static String xchgmktidMapShareTypeDesc(String xchgmktid,String sharetype) {
		// The section is chosen by the market id and the element by the share type, for example
		// ShareType1 and SHARETYPE_S.
		String sharetypedesc=KYCConfig.getElementByTag("KYCpostconfig.xml", "ShareType"+xchgmktid,"SHARETYPE_"+sharetype);
		return sharetypedesc;
	}
}
