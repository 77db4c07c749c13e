/*
 * Rebuilds the jcline rows for a date range that runs from the beginning date, or from the do date
 * when none is set, through the do date. post deletes that range on conn, and retrieveSBA reads
 * account rows on con by staging them through temporary tables. insertJCLINE then writes each row
 * to conn under a generated record number. A failed insert logs the failing row and ends the run
 * by rethrowing.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.post.PostLibrary;
import com.fs.dev.post.SubPostTemplate;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

public class KYFC006S extends SubPostTemplate{
	public KYFC006S(){
		super("KYFC006S");
	}

	/**
	 * @param conn java.sql.Connection
	 * @return java.lang.String
	 * @throws java.lang.Exception
	 */
	@Override
	public String post(Connection conn,Connection con, Connection gcon) throws Exception{
		// Deleting before inserting lets the same range be posted again without leaving earlier
		// rows beside the new ones.
		deleteJCLINE(conn);
		ResultSet rs = retrieveSBA(con);
		int runnnum = 1;
		long total = 0;
		while(rs.next()){
			checkCancelation();
			// The record number is the do date's yyyy-MM-dd text with the dashes removed, followed
			// by PostLibrary.runningnum of the counter, so every row carries the do date prefix
			// even when its transdate is earlier.
			String kndate = getDoDate().toString();
			String recno = BeanUtility.replace(kndate,"-","")+PostLibrary.runningnum(runnnum++);
			try{
				insertJCLINE(conn,rs,recno);
				total++;
			}catch(Exception ex){
				dumpLog("Total transaction = "+total);
				// The counter was already advanced for this row, so runnnum - 1 is its 1-based
				// position, e.g. 3 for the third row.
				dumpLog("error","Error at Line "+ (runnnum - 1) +" of ResultSet "+" cardid=[" + rs.getString("Cardid") + "] ");
				throw ex;
			}
		}
		rs.close();
		dumpLog("Total transaction = "+total);
		return null;
	}
	/**
	 * Both bounds are inclusive, and the method returns the count of deleted rows.
	 */
	public int deleteJCLINE(Connection conn)throws Exception{
		KnSQL sql = getKnSQL();
		sql.clear();
		sql.append("delete from jcline where transdate >= ?fromdate and transdate <= ?todate");
		// Without a beginning date both bounds equal the do date, so only that single day is
		// cleared.
		sql.setParameter("fromdate",getBeginning() == null?getDoDate():getBeginning() );
		sql.setParameter("todate",getDoDate());

		dumpLog(sql.getSQL());
		dumpLog("fromdate = "+(getBeginning() == null?getDoDate():getBeginning()));
		dumpLog("todate = "+getDoDate());
		return sql.executeUpdate(conn);
	}

	@Override
	public String fetchVersion(){
		return super.fetchVersion() + KYFC006S.class + "=$Revision$\n";
	}


	/**
	 * Copies one result row into jcline: a null cardid becomes an empty string, and kyctype and
	 * market come from PostUtility lookups on personcode and xchgmkt.
	 */
	public int insertJCLINE(Connection conn ,ResultSet rs,String recno) throws Exception{
		fired("insert JCLINE "+recno);
		KnSQL sql = getKnSQL();
		sql.clear();
		sql.append("insert into jcline ( recno,cardid,custcode,custtype,account,accttype,kyctype, ");
		sql.append("opendate,approveline,effectivedate,mktid,custbranch,teamid, ");
		sql.append("xchgmkt,market,product,source,transdate,transtime ");
		sql.append(") values ( ?recno,?cardid,?custcode,?custtype,?account,?accttype,?kyctype, ");
		sql.append("?opendate,?approveline,?effectivedate,?mktid,?custbranch,?teamid, ");
		sql.append("?xchgmkt,?market,?product,?source,?transdate,?transtime ) ");

		sql.setParameter("recno",recno);
		sql.setParameter("cardid",(rs.getString("cardid")== null) ? "" : (rs.getString("cardid")));
		sql.setParameter("custcode",rs.getString("custcode"));
		sql.setParameter("custtype",rs.getString("custtype"));
		sql.setParameter("account",rs.getString("account"));
		sql.setParameter("accttype",rs.getString("custacct"));
		String kyctype = PostUtility.personcodeMapkyctype(rs.getString("personcode"));
		sql.setParameter("kyctype",kyctype);
		sql.setParameter("opendate",rs.getDate("opendate"));
		BigDecimal appcreditline=new BigDecimal(0);
		// A null or empty credit line posts as zero; any other text must parse as a BigDecimal, or
		// the exception reaches post, which logs the row and rethrows.
		if(rs.getString("appcreditline")!=null && !rs.getString("appcreditline").equals(""))
			appcreditline=new BigDecimal(rs.getString("appcreditline"));
		sql.setParameter("approveline",formater.formatDecimal(appcreditline,6));
		sql.setParameter("effectivedate",rs.getDate("lineeffective"));
		sql.setParameter("mktid",rs.getString("mktid"));
		sql.setParameter("custbranch",rs.getString("branch"));
		sql.setParameter("teamid",rs.getString("teamid"));
		sql.setParameter("xchgmkt",rs.getString("xchgmkt"));
		String market = PostUtility.xchgmktidMapmarket(rs.getString("xchgmkt"));
		sql.setParameter("market",market);
		sql.setParameter("product",null);
		sql.setParameter("source","SBA");
		sql.setParameter("transdate",rs.getDate("transdate"));
		sql.setParameter("transtime",null);

		return sql.executeUpdate(conn);
	}
	/**
	 * The order of the statements matters, because appcline and odate must exist before the final
	 * select joins them, and tmp_ltcas must exist before tmp_tcas reads it. The temporary tables
	 * have fixed names and only tmp_ltcas is dropped, so appcline, odate and tmp_tcas must not
	 * already exist on con.
	 */
	public ResultSet retrieveSBA(Connection con)throws Exception
	{
		KnSQL sql = getKnSQL();
		String ref =BeanUtility.getDomain("REFERENCE");
		sql.clear();
		// appcline holds the DEFAULTAPPROVELINE value from tcomp2 in the REFERENCE domain, and
		// odate below holds DEFAULTOPENDATE.
		sql.append("select colval from " + ref + "tcomp2 ");
		sql.append("where category ='POSTCDD' ");
		sql.append("and colname='DEFAULTAPPROVELINE' ");
		sql.append("into temp appcline with no log ");
		sql.executeUpdate(con);
		sql.clear();
		sql.append("select colval from " + ref + "tcomp2 ");
		sql.append("where category ='POSTCDD' ");
		sql.append("and colname='DEFAULTOPENDATE' ");
		sql.append("into temp odate with no log ");
		sql.executeUpdate(con);

		//*****************************
		//Insert ltcas to temp tmp_ltcas
		//****************************
		sql.clear();
		// For each logeditdate, account and xchgmkt with status N in the range, this keeps only
		// the latest logsysdate, which marks the last edit of that day.
		sql.append("select logeditdate, max(logsysdate) as logsysdate, account, xchgmkt ");
		sql.append("from ltcas ");
		sql.append("where acctstatus='N' ");
		sql.append("and logeditdate >= ?fromdate and  logeditdate <= ?todate ");
		sql.append("group by logeditdate, account, xchgmkt ");
		sql.append("into temp tmp_ltcas with no log; ");

		sql.setParameter("fromdate",getBeginning() == null?getDoDate():getBeginning() );
		sql.setParameter("todate",getDoDate());

		dumpLog(sql.getSQL());
		dumpLog("fromdate = "+(getBeginning() == null?getDoDate():getBeginning()));
		dumpLog("todate = "+getDoDate());
		sql.executeUpdate(con);

		//*******************************************************************************
		//ตารางชั่วคราว tmp_tcas รับ transdate ของ logeditdate บน ltcas
		//*******************************************************************************
		sql.clear();
		// Joining back picks the full log row at that latest logsysdate. Log rows on the do date
		// are left out because the tcas branch supplies that day with transdate set to the do
		// date, and union drops exact duplicates.
		sql.append("select a.custcode, a.account, a.custacct, a.appcreditline, ");
		sql.append("a.lineeffective, a.mktid, a.xchgmkt, a.opendate, a.apprdate, a.logeditdate as transdate ");
		sql.append("from ltcas a inner join tmp_ltcas b ");
		sql.append("on a.logeditdate = b.logeditdate and a.logsysdate = b.logsysdate ");
		sql.append("and a.account = b.account and a.xchgmkt = b.xchgmkt ");
		sql.append("where a.logeditdate <> ?todate ");
		sql.append("union ");
		sql.append("select custcode,account,custacct,appcreditline, ");
		sql.append("lineeffective,mktid,xchgmkt,opendate, apprdate, cast(?todate as date) as transdate ");
		sql.append("from tcas ");
		sql.append("where acctstatus='N' ");
		sql.append("into temp tmp_tcas with no log; ");

		sql.setParameter("todate",getDoDate());
		dumpLog(sql.getSQL());
		dumpLog("todate = "+getDoDate());

		sql.executeUpdate(con);
		sql.clear();
		sql.append("drop table tmp_ltcas;");
		sql.executeUpdate(con);
		sql.clear();
		sql.append("select t.cardid,ts.custcode,t.custtype,ts.account,ts.custacct,t.personcode, ");
		// A credit line stored as '0' takes the appcline default. lineeffective falls back through
		// apprdate and opendate to the odate default, and opendate falls back to tca's opendate,
		// then to that default.
		sql.append("(case ts.appcreditline when '0' then cast(tc.colval as money) else ts.appcreditline end) appcreditline, ");
		sql.append("(case when ts.lineeffective is not null then ts.lineeffective ");
		sql.append("when ts.apprdate is not null then  ts.apprdate ");
		sql.append("when ts.opendate is not null then ts.opendate ");
		sql.append("else cast(td.colval as date) end) lineeffective, 	");
		sql.append("ts.mktid,ta.branch,ta.closedate,ts.xchgmkt, ");
		sql.append("(case  when ts.opendate is not null then  ts.opendate ");
		sql.append("when ta.opendate is not null then  ta.opendate  ");
		sql.append("else cast(td.colval as date) end) opendate, ");
		sql.append("u.teamid, ts.transdate ");
		// appcline and odate are joined without a condition, so each row repeats once per row they
		// hold, and no rows come out if either is empty. Rows lacking a matching tct, tca or tus
		// row are dropped.
		sql.append("from tmp_tcas ts, tct t, tca ta, tus u, appcline tc, odate td ");
		sql.append("where ts.account=ta.account ");
		sql.append("and t.cardid is not null ");
		sql.append("and ts.custcode=t.custcode ");
		sql.append("and ts.mktid=u.userid ");
		sql.append("and ((ta.closedate is null) or (ta.closedate >= ?todate)) ");

		sql.setParameter("todate",getDoDate());
		dumpLog(sql.getSQL());
		dumpLog("todate = "+getDoDate());

		return sql.executeQuery(con);
	}

}
