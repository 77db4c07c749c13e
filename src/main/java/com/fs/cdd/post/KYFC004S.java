/*
 * Copies jcbl rows, joined with tct, tus and tcas on the center connection, into the jcollat table
 * on the private connection for one date window. post runs the steps in a fixed order: it deletes
 * the window's jcollat rows, calls PostUtility.createTempTEMP_SHARETYPE and
 * createTempTEMP_PRODUCT, loads transtype_H from Transtype.xml, then streams retrieveSBA's result
 * and writes one jcollat row per result row through insertJCOLLAT. The window runs from the
 * beginning date, or the do date when none is set, up to the do date. createTEMP_PRODUCT groups
 * jcbl and jcdd rows by reference and writes one temp_product row per group.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.post.PostLibrary;
import com.fs.dev.post.SubPostTemplate;
import com.fs.kyc.util.KYCLookup;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

public class KYFC004S extends SubPostTemplate{

	/**
	 * Maps the key transtype1 + "_" + transtype2 to a transtype code. makeHashTransType fills it
	 * and insertJCOLLAT reads it, so it must be loaded before any insert, or every row gets an
	 * empty transtype.
	 */
	private Hashtable transtype_H = new Hashtable();
	public KYFC004S() {
		super("KYFC004S");
	}	
	/**
	 * Selects undeleted jcbl references due in the window that have undeleted jcdd lines, an
	 * xchgmkt other than 7, transtype1 6 and transtype2 among 0, U, V, W and X. Each line carries
	 * the sharetype of its sharecode, so rows come only for sharecodes present in temp_sharetype.
	 * The sharetypes of each reference are passed with its xchgmkt to
	 * PostUtility.xchgmktidMapproduct, and the result is inserted into temp_product.
	 */
	public void createTEMP_PRODUCT(Connection conn) throws Exception{
		KnSQL ksql = new KnSQL(this);
		ksql.clear();
		
        ksql.append(" select DISTINCT a.cdreftype,a.cdrefdate,a.cdrefno,a.xchgmkt,c.sharetype ");  
        ksql.append(" from jcbl a,jcdd b,temp_sharetype c "); 
        ksql.append(" where a.duedate >=?fromdate and a.duedate <= ?todate ");
        ksql.append(" and a.cdreftype =b.cdreftype ");
        ksql.append(" and a.cdrefdate =b.cdrefdate ");
        ksql.append(" and a.cdrefno =b.cdrefno ");
        ksql.append(" and a.delflag='0' ");
        ksql.append(" and b.delflag='0' ");
        ksql.append(" and b.sharecode=c.sharecode \t "); 
        ksql.append(" and a.xchgmkt!='7' ");
        ksql.append(" and ( a.transtype1='6' and a.transtype2 in('0','U','V','W','X'))  "); 
        ksql.append(" order by a.cdreftype,a.cdrefdate,a.cdrefno ");
         
        // With no beginning date, fromdate equals todate and the window is the single do date.
        ksql.setParameter("fromdate",getBeginning()==null?getDoDate():getBeginning());
        ksql.setParameter("todate",getDoDate());
		this.dumpLog(ksql.getSQL());
		this.dumpLog("fromdate = "+(getBeginning()==null?getDoDate():getBeginning()));
		this.dumpLog("todate = "+getDoDate());			
		ResultSet rs = ksql.executeQuery(conn);
		Hashtable sharetype_H = new Hashtable();
		String previous_cdrefno ="",current_cdrefno="",previous_xchgmkt="",product ="";
		String previous_reftype = ""; 
		String previous_refno = "";
		Date previous_refdate = null;
        // Rows are grouped while consecutive rows share the same reference key; the order by keeps
        // each reference's rows together. A group ends when the key changes.
        while (rs.next()) {
            // Joins cdreftype, cdrefdate formatted as yyyyMMdd and cdrefno with hyphens, so one
            // string comparison covers the whole reference.
            current_cdrefno = rs.getString("cdreftype")+"-"+formater.formatDate(rs.getDate("cdrefdate"),"yyyyMMdd")+"-"+rs.getString("cdrefno");
            if ( !previous_cdrefno.equals(current_cdrefno) ) {            	
            	// On a key change the finished group is written first; the size check skips the
            	// first row, when no group exists yet.
            	if (sharetype_H.size() !=0) {
            		this.dumpLog("debug","####sharetype### ="+sharetype_H);
            		// The group's xchgmkt comes from its first row; later rows of the same
            		// reference only add sharetypes.
            		product =PostUtility.xchgmktidMapproduct(previous_xchgmkt,sharetype_H);
            		
            		this.dumpLog("insert into temp_product (cdreftype,cdrefdate,cdrefno,product)values("+previous_reftype+","+previous_refdate+","+previous_refno+","+product+") ");
            		 
                	PostUtility.insertTEMP_PRODUCT(conn,previous_reftype,previous_refdate,previous_refno,product);           		
                }         	
            	previous_reftype  = rs.getString("cdreftype");
            	previous_refno  = rs.getString("cdrefno");
            	previous_refdate = rs.getDate("cdrefdate");
            	previous_xchgmkt = rs.getString("xchgmkt");
            	previous_cdrefno = rs.getString("cdreftype")+"-"+formater.formatDate(rs.getDate("cdrefdate"),"yyyyMMdd")+"-"+rs.getString("cdrefno");
            	// A fresh table per group keeps one reference's sharetypes out of the next;
            	// sharetype is both key and value, so repeats collapse into one entry.
            	sharetype_H = new Hashtable();  
            	sharetype_H.put(rs.getString("sharetype"),rs.getString("sharetype"));
            } else {
            	 sharetype_H.put(rs.getString("sharetype"),rs.getString("sharetype"));            	
             }

        }
        // flush the last reference group
        if (sharetype_H.size() !=0) {
        	this.dumpLog("debug","####sharetype### ="+sharetype_H);
        	product =PostUtility.xchgmktidMapproduct(previous_xchgmkt,sharetype_H);
        	this.dumpLog("insert into temp_product (cdreftype,cdrefdate,cdrefno,product)values("+previous_reftype+","+previous_refdate+","+previous_refno+","+product+") ");
        	PostUtility.insertTEMP_PRODUCT(conn,previous_reftype,previous_refdate,previous_refno,product);
        }
	}	 
	
	
	/**
	 * Deletes jcollat rows whose transdate lies in the window that post then refills, since
	 * insertJCOLLAT sets transdate from duedate filtered by the same window; rerunning a day
	 * therefore replaces its rows instead of duplicating them. Returns the deleted-row count.
	 */
	public int deleteJCOLLAT(Connection conn) throws Exception{
		KnSQL ksql = getKnSQL();
		ksql.clear();
		String kndate = getDoDate().toString();
		String v_begindate = BeanUtility.replace(kndate, "-", "")+"00000000";
		
		java.util.Date tempDate = util.plusDate(getDoDate(),+1);
		kndate = (new java.sql.Date(tempDate.getTime())).toString();
		String v_finishdate = BeanUtility.replace(kndate, "-", "")+"00000000";
		
		ksql.append("delete from jcollat where transdate >= ?fromdate and transdate <= ?todate");
        ksql.setParameter("fromdate",getBeginning()==null?getDoDate():getBeginning());
        ksql.setParameter("todate",getDoDate());
		this.dumpLog(ksql.getSQL());
		this.dumpLog("fromdate = "+(getBeginning()==null?getDoDate():getBeginning()));
		this.dumpLog("todate = "+getDoDate());				
		return ksql.executeUpdate(conn); 
	}
	
	

	/**
	 * Appends this class's revision tag to the version text of the template.
	 */
	public String fetchVersion(){
		return super.fetchVersion()+KYFC004S.class+"=$Revision$\n";
	}
	/**
	 * Writes one jcollat row from the current row of rs, which must carry retrieveSBA's columns;
	 * the cursor is not moved here, so the caller advances it. Returns the update count.
	 */
	public int insertJCOLLAT(Connection conn,Connection centerConn,ResultSet rs,String recno) throws Exception {
		
		KnSQL ksql = getKnSQL();	
		ksql.clear();
		ksql.append("insert into jcollat ( recno,cardid,custcode,custtype,account,accttype,kyctype, ");
        ksql.append("cbreftype,cbrefdate,cbrefno,cbreferno,cdreftype,cdrefdate,cdrefno,cdreferno, ");
        ksql.append("transtype,value,mktid,custbranch,teamid,xchgmkt,market, ");
        ksql.append("product,source,transdate,transtime,opendate,inflag,transtypecode ");
        ksql.append(") values ( ?recno,?cardid,?custcode,?custtype,?account,?accttype,?kyctype, ");
        ksql.append("?cbreftype,?cbrefdate,?cbrefno,?cbreferno,?cdreftype,?cdrefdate,?cdrefno,?cdreferno, ");
        ksql.append("?transtype,?value,?mktid,?custbranch,?teamid,?xchgmkt,?market, ");
        ksql.append("?product,?source,?transdate,?transtime,?opendate,?inflag,?transtypecode) ");
        ksql.setParameter("recno",recno);
        // A null cardid is stored as an empty string, while the other columns pass nulls through.
        ksql.setParameter("cardid",rs.getString("cardid")==null?"":rs.getString("cardid"));
        ksql.setParameter("custcode",rs.getString("custcode"));
        ksql.setParameter("custtype",rs.getString("custtype"));
        ksql.setParameter("account",rs.getString("account"));
        ksql.setParameter("accttype",rs.getString("custacct"));
        // The kyctype is derived from personcode by PostUtility.personcodeMapkyctype.
        String kyctype =PostUtility.personcodeMapkyctype(rs.getString("personcode")); 
        ksql.setParameter("kyctype",kyctype);
        ksql.setParameter("cbreftype",rs.getString("cbreftype"));
        ksql.setParameter("cbrefdate",rs.getDate("cbrefdate"));
        ksql.setParameter("cbrefno",rs.getString("cbrefno"));
        // cbreferno uses the same type-yyyyMMdd-number layout as cdreferno below.
        ksql.setParameter("cbreferno",rs.getString("cbreftype")+"-"+formater.formatDate(rs.getDate("cbrefdate"),"yyyyMMdd")+"-"+rs.getString("cbrefno"));
        ksql.setParameter("cdreftype",rs.getString("cdreftype"));
        ksql.setParameter("cdrefdate",rs.getDate("cdrefdate"));
        ksql.setParameter("cdrefno",rs.getString("cdrefno"));
        ksql.setParameter("cdreferno",rs.getString("cdreftype")+"-"+formater.formatDate(rs.getDate("cdrefdate"),"yyyyMMdd")+"-"+rs.getString("cdrefno"));
        BigDecimal amt = new BigDecimal(0);
        // A null or empty amt becomes zero; the value is passed to formatDecimal with scale 6.
        if (!(rs.getString("amt") == null || rs.getString("amt").equals(""))) {
        	amt =new BigDecimal(rs.getString("amt"));
        }
        ksql.setParameter("value",formater.formatDecimal(amt ,6));
        	// For example, transtype1 6 and transtype2 U give the key 6_U; a missing key yields an
        	// empty transtype, not null.
        	String transtype =(String)transtype_H.get(rs.getString("transtype1")+"_"+rs.getString("transtype2"));
        this.dumpLog("debug","##########"+rs.getString("transtype1")+"_"+rs.getString("transtype2")+"===========>"+transtype);
        if (transtype == null)
        	transtype ="";
        ksql.setParameter("transtype",transtype);
        ksql.setParameter("mktid",rs.getString("mktid"));
        ksql.setParameter("custbranch",rs.getString("branch"));
        ksql.setParameter("teamid",rs.getString("teamid"));
        ksql.setParameter("xchgmkt",rs.getString("xchgmkt"));
        String market =PostUtility.xchgmktidMapmarket(rs.getString("xchgmkt")); 
        ksql.setParameter("market",market);
        String product ="";
        // Product depends only on xchgmkt and uses an empty sharetype table: markets 3 and 7 map
        // by their own code, any other non-empty market maps as market 1, and a null or empty
        // xchgmkt leaves product empty.
        if (!(rs.getString("xchgmkt") == null || rs.getString("xchgmkt").equals(""))) {
        	if (rs.getString("xchgmkt").equals("3") || rs.getString("xchgmkt").equals("7")) {
        		product =PostUtility.xchgmktidMapproduct(rs.getString("xchgmkt"),new Hashtable());
        	} else
        		product =PostUtility.xchgmktidMapproduct("1",new Hashtable());
        }        	
        
        ksql.setParameter("product",product);
        ksql.setParameter("source","SBA");
        ksql.setParameter("transdate",rs.getDate("duedate"));
        ksql.setParameter("transtime",null);
        ksql.setParameter("opendate",rs.getDate("opendate"));
        String subtype =rs.getString("subtype");
        // Only subtype 1 gives NO; a null or any other subtype gives YES.
        if (subtype != null && subtype.equals("1")) {
        	ksql.setParameter("inflag","NO");        	
        } else
        	ksql.setParameter("inflag","YES");
    	 
        // A null part becomes a single space; for example, a null transtype1 and a transtype2 of U
        // give a space followed by U.
        String transtype1=rs.getString("transtype1")==null?" ":rs.getString("transtype1");
        String transtype2=rs.getString("transtype2")==null?" ":rs.getString("transtype2");
        ksql.setParameter("transtypecode",transtype1+transtype2);
        
		return ksql.executeUpdate(conn);
	}
	/**
	 * Reads Transtype.xml through KYCLookup as a list of tables holding TTY1, TTY2 and TRANSTYPE.
	 * Entries with a missing or empty TTY1 or TTY2 are skipped, and a later entry for the same
	 * pair overwrites an earlier one.
	 */
	public void makeHashTransType() throws Exception {
		Vector list_v = KYCLookup.openFile("Transtype.xml",1);
		
		if (list_v != null && list_v.size() > 0 ) {
			for (int i=0; i < list_v.size(); i++) {
					Hashtable list =(Hashtable)list_v.elementAt(i);
					if(list != null) {
						String tty1 = (String)list.get("TTY1");
						String tty2 = (String)list.get("TTY2");
						String transtype = (String)list.get("TRANSTYPE");
						if (tty1 != null && tty2 != null && !tty1.equals("") && !tty2.equals("")) {
							transtype_H.put(tty1+"_"+tty2,transtype);
						}
					}
			}
		}
		this.dumpLog("debug","####transtype_H### =["+transtype_H+"]");
	}

	/**
	 * The first failed insert logs the count so far and the failing row position, then rethrows,
	 * which ends the run. The delete and setup steps are not caught here. Returns null.
	 */
	public String post(Connection privateConn, Connection centerConn, Connection globalConn) throws Exception    {
		deleteJCOLLAT(privateConn);
		PostUtility.createTempTEMP_SHARETYPE(centerConn);
		PostUtility.createTempTEMP_PRODUCT(centerConn);
		makeHashTransType();
		ResultSet rs = retrieveSBA(centerConn);
		int runnnum=1;
		long total=0;
        while (rs.next()) {
            // Checking once per row lets a cancel stop the run between inserts.
            checkCancelation();
            String kndate = getDoDate().toString();
            // Each recno is the do date without hyphens followed by PostLibrary.runningnum of a
            // counter that starts at 1 and rises by one per row.
            String recno =BeanUtility.replace(kndate, "-", "")+PostLibrary.runningnum(runnnum++);
            				            
            try {
                insertJCOLLAT(privateConn,centerConn,rs,recno);
                total = total+1;
            } catch (Exception e) {
                this.dumpLog("Total transaction = "+total);
            	// runnnum has already been incremented, so runnnum-1 is the 1-based position of
            	// the failing row.
            	this.dumpLog("error", "Error at Line "+ (runnnum-1) + " of ResultSet  cardid=[" +  rs.getString("Cardid")+"] " );
                throw e;
            }            	
        }
         this.dumpLog("Total transaction = "+total);
		return null;
	}
	
	/**
	 * Joins jcbl with tct on custcode, tus on mktid = userid and tcas on account and xchgmkt,
	 * keeping undeleted jcbl rows due in the window whose cardid is not null. Returns the open
	 * ResultSet, which post reads to the end.
	 */
	public ResultSet retrieveSBA(Connection centerConn) throws Exception {
        KnSQL ksql = getKnSQL();
        ksql.clear();
        
        ksql.append(" select t.cardid,jcbl.custcode,t.custtype,jcbl.account,jcbl.custacct,t.personcode, ");
        ksql.append(" jcbl.cbreftype,jcbl.cbrefdate,jcbl.cbrefno,jcbl.cdreftype,jcbl.cdrefdate,jcbl.cdrefno,");
        ksql.append(" jcbl.transtype1,jcbl.transtype2,jcbl.amt,t.mktid,t.branch,u.teamid,jcbl.xchgmkt, ");
        ksql.append(" jcbl.duedate, a.opendate,jcbl.subtype ");
        ksql.append(" from jcbl , tct t , tus u , tcas a  ");
        ksql.append(" where jcbl.custcode=t.custcode ");
        ksql.append(" and jcbl.duedate >= ?fromdate and jcbl.duedate <= ?todate ");
        ksql.append(" and t.mktid = u.userid ");
        ksql.append(" and t.cardid is not null ");
        // The text that PostUtility.readQSL returns for COLLAT is appended as is between the fixed
        // conditions, so it must begin with a connector such as and; null or empty text adds
        // nothing.
        String sql = PostUtility.readQSL("COLLAT");
		if (sql != null && !sql.equals("")) 
	        ksql.append("  "+sql);
		ksql.append(" and jcbl.account=a.account and jcbl.xchgmkt=a.xchgmkt ");
		ksql.append(" and jcbl.delflag='0' ");				
        ksql.setParameter("fromdate",getBeginning()==null?getDoDate():getBeginning());
        ksql.setParameter("todate",getDoDate());
        
		this.dumpLog(ksql.getSQL());
		this.dumpLog("fromdate = "+(getBeginning()==null?getDoDate():getBeginning()));
		this.dumpLog("todate = "+getDoDate());				
        return ksql.executeQuery(centerConn);
	}

}
