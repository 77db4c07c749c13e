/*
 * Applies pending customer changes from jcvb rows, read on the centre connection, to tcust and
 * taccstatus on the private connection. post reads the undeleted jcvb rows posted on the run date
 * and effective the next day. For each row that has a customer code, it writes the new market id,
 * branch and settle id whenever the row carries a non-null value for them. The FINDTCASMKTID
 * switch decides whether market ids reach taccstatus by customer or whether tcust is skipped for
 * account rows.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.dev.post.PostLibrary;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

public class KYFP002S extends com.fs.dev.post.SubPostTemplate {
	 public KYFP002S(){
	 	super("KYFP002S");
	 }
	 public String fetchVersion(){
	 	return super.fetchVersion()+ KYFP002S.class +"=$Revision$\n";
	 }
	 /**
	  * Always returns null. Lookups use centerConn and every update uses privateConn. Each update
	  * method clears the shared KnSQL from getKnSQL, passes the SQL text to fired, and then
	  * executes it.
	  */
	 public String post(Connection privateConn,Connection centerConn,Connection globalConn) throws Exception {
		String newmktid,newbranch,newsettleid;
		String jcvb_custcode,jcvb_account,jcvb_xchgmkt;
		// Holds the last customer whose tcust market id was updated. It only suppresses repeats
		// when rows of one customer arrive next to each other, and retrieveJCVB sets no order.
		String buff_custcode="xxxxxx";
		ResultSet jcvb_rs;
		String g_findtcasmktid;
		long total=0;		
		jcvb_rs=retrieveJCVB(centerConn);

		// Read once before the loop. Only the exact value "1" counts as on, and a null value
		// counts as off.
		g_findtcasmktid = PostUtility.retrieveAccFromTCC2(centerConn, "AOBYMKT", "FINDTCASMKTID", getDoDate());

		while (jcvb_rs.next()) {
			checkCancelation();
			newmktid = jcvb_rs.getString("newmktid");
			newbranch= jcvb_rs.getString("newbranch");
			newsettleid= jcvb_rs.getString("newsettleid");
			jcvb_custcode = jcvb_rs.getString("custcode");
			jcvb_account = jcvb_rs.getString("account");
			jcvb_xchgmkt = jcvb_rs.getString("xchgmkt");
			// Rows without a customer code are skipped and not counted in total.
			if (jcvb_custcode == null) continue;
				try {
				if (newmktid != null){
					//tcust                    Update,cond on newmktid,custcode
					if (!buff_custcode.equals(jcvb_custcode)){
						// buff_custcode advances only when the update is made, so with the switch
						// at "1" an account row does not hide a later customer-level row of the
						// same customer from this tcust update.
						if(jcvb_account == null || !"1".equals(g_findtcasmktid)){
							updateMKT_Tcust(privateConn,newmktid,jcvb_custcode);
							buff_custcode = jcvb_custcode;
						}
					}
					// A customer-level row with the switch on gives every taccstatus row of that
					// customer the new market id.
					if (jcvb_account == null){
						if(g_findtcasmktid != null && g_findtcasmktid.equals("1")){
							updateMKT_Taccstatus(privateConn,newmktid,jcvb_custcode);
						}
					}else{
						// For an account row, the account type is looked up by account on the
						// centre connection. A null result means no taccstatus market update for
						// this row.
						String tca_custacct = PostUtility.retrieveAccFromJCVB(centerConn,jcvb_account);
						if(tca_custacct!=null){
							boolean flag=PostLibrary.inset(PostUtility.KN_CASH_ACCTYPE,tca_custacct);
							// Only the account's row with xchgmkt "1" is changed, and only when
							// its type is in KN_CASH_ACCTYPE. For example, an account row with
							// xchgmkt "2" changes no taccstatus row, although tcust may still be
							// updated when the switch is not "1".
							if(jcvb_xchgmkt !=null && jcvb_xchgmkt.equals("1")){
							 if (flag){
								updateMKT1_Taccstatus(privateConn,newmktid,jcvb_account, jcvb_xchgmkt);
							 }
							}
						}
					}
				}
				if (newbranch != null){
					updateBRANCH_Tcust(privateConn,newbranch,jcvb_custcode);
				}
				// The settle id goes to tcust and to every taccstatus row of the customer, whether
				// or not the row names an account.
				if (newsettleid != null){
					updateSETTLE_Tcust(privateConn,newsettleid,jcvb_custcode);
					updateSETTLE_Taccstatus(privateConn,newsettleid,jcvb_custcode);
				}
				// Counts every row that got this far, including rows with no new values at all.
				total++;
			}catch(Exception e){
				// The count of rows done before the failure is logged, and then the exception
				// leaves post, ending the loop.
				dumpLog("Total transaction = "+total);
				throw e;
			}
		}
		dumpLog("Total transaction = "+total);
		return null;
	}
	
	/**
	 * Run date plus one gives effdate. For example, a run date of the 10th selects postdate the
	 * 10th and effdate the 11th. util.plusDate returns a java.util.Date, which is converted for
	 * the parameter.
	 */
	public ResultSet retrieveJCVB(Connection connection)throws Exception{
		KnSQL knsql = getKnSQL();
		knsql.clear();
			knsql.append("Select * from jcvb");
			knsql.append(" where postdate=?postdate");
			knsql.append(" and effdate=?effdate");
			knsql.append(" and delflag='0'");
		knsql.setParameter("postdate", getDoDate());
		Date utileffdate=util.plusDate(getDoDate(), 1);
		java.sql.Date  effdate=new java.sql.Date(utileffdate.getTime());
		knsql.setParameter("effdate",effdate);
		dumpLog(knsql.getSQL());
		return knsql.executeQuery(connection);
	}
	
	public int updateBRANCH_Tcust(Connection connection,String branch,String custcode)throws Exception{
		KnSQL knsql = getKnSQL();
		knsql.clear();
			knsql.append("update tcust set");
					knsql.append(" branch=?branch");
			knsql.append(" where");
			knsql.append(" custcode=?custcode");
		knsql.setParameter("branch", branch);
		knsql.setParameter("custcode", custcode);
		fired(knsql.getSQL());
		return knsql.executeUpdate(connection);
	}
	
	/**
	 * Changes the market id of every taccstatus row of the customer. It returns the update count,
	 * as the other update methods do.
	 */
	public int updateMKT_Taccstatus(Connection connection,String mktid,String custcode)throws Exception{
		KnSQL knsql = getKnSQL();
		knsql.clear();
			knsql.append("update taccstatus set");
					knsql.append(" mktid=?mktid");
			knsql.append(" where");
			knsql.append(" custcode=?custcode");
		knsql.setParameter("mktid", mktid);
		knsql.setParameter("custcode", custcode);
		fired(knsql.getSQL());
		return knsql.executeUpdate(connection);
	}
	
	public int updateMKT_Tcust(Connection connection,String mktid,String custcode)throws Exception{
		KnSQL knsql = getKnSQL();
		knsql.clear();
			knsql.append("update tcust set");
					knsql.append(" mktid=?mktid");
			knsql.append(" where");
			knsql.append(" custcode=?custcode");
		knsql.setParameter("mktid", mktid);
		knsql.setParameter("custcode", custcode);
		fired(knsql.getSQL());
		return knsql.executeUpdate(connection);
	}

	/**
	 * Matches on both account and xchgmkt, so only that exchange-market row of the account
	 * changes.
	 */
	public int updateMKT1_Taccstatus(Connection connection,String mktid,String account,String xchgmkt)throws Exception{
		KnSQL knsql = getKnSQL();
		knsql.clear();
			knsql.append("update taccstatus set");
					knsql.append(" mktid=?mktid");
			knsql.append(" where");
			knsql.append(" account=?account ");
			knsql.append(" and xchgmkt=?xchgmkt");
		knsql.setParameter("mktid", mktid);
		knsql.setParameter("account", account);
		knsql.setParameter("xchgmkt", xchgmkt);
		fired(knsql.getSQL());
		return knsql.executeUpdate(connection);
	}
	
	public int updateSETTLE_Taccstatus(Connection connection,String settleid,String custcode)throws Exception{
		KnSQL knsql = getKnSQL();
		knsql.clear();
			knsql.append("update taccstatus set");
					knsql.append(" settleid=?settleid");
			knsql.append(" where");
			knsql.append(" custcode=?custcode");
		knsql.setParameter("settleid", settleid);
		knsql.setParameter("custcode", custcode);
		fired(knsql.getSQL());
		return knsql.executeUpdate(connection);
	}
	
	public int updateSETTLE_Tcust(Connection connection,String settleid,String custcode)throws Exception{
		KnSQL knsql = getKnSQL();
		knsql.clear();
			knsql.append("update tcust set");
					knsql.append(" settleid=?settleid");
			knsql.append(" where");
			knsql.append(" custcode=?custcode");
		knsql.setParameter("settleid", settleid);
		knsql.setParameter("custcode", custcode);
		fired(knsql.getSQL());
		return knsql.executeUpdate(connection);
	}
}
