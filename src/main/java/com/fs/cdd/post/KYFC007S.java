/*
 * Rebuilds the jmovement rows for the range from the beginning date, or from the do date when none
 * is set, through the do date. post deletes that range, and retrieve sums each card's daily values
 * from jtrade, jstock and jcollat under six movement flags. insertJMOVEMENT then writes one row
 * per sum. All reads and writes go through conn.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.dev.post.SubPostTemplate;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

public class KYFC007S extends SubPostTemplate{
	public KYFC007S(){
		super("KYFC007S");
	}
	
	/**
	 * @param conn java.sql.Connection
	 * @return java.lang.String
	 * @throws java.lang.Exception
	 */
	@Override
	public String post(Connection conn,Connection con, Connection gcon) throws Exception{
		// Clearing the range first lets a rerun replace the earlier rows rather than add to them.
		deleteJMOVEMENT(conn);	
		ResultSet rs = retrieve(conn);
		int runnnum = 1;
		long total = 0;
		while(rs.next()){
			checkCancelation();
			// runnnum serves only the error message; because it is raised before the insert,
			// runnnum - 1 is the failing row's 1-based position.
			runnnum++;
			try{
				insertJMOVEMENT(conn,rs);
				total++;
			}catch(Exception ex){
				dumpLog("Total transaction = "+total);
				dumpLog("error","Error at Line "+ (runnnum - 1) +" of ResultSet "+" cardid=[" + rs.getString("cardid") + "] ");
				throw ex;
			}
		}
		rs.close();
		dumpLog("Total transaction = "+total);
		return null;
	}
	
	
	/**
	 * Both trxdate bounds are inclusive, and the method returns the number of deleted rows.
	 */
	public int deleteJMOVEMENT(Connection conn)throws Exception{
		KnSQL sql = getKnSQL();
		sql.clear();
		sql.clearParameters();
		sql.append("delete from jmovement where trxdate >= ?fromdate and trxdate <= ?todate ");
		sql.setParameter("fromdate",getBeginning() == null?getDoDate():getBeginning() );
		sql.setParameter("todate",getDoDate());
		dumpLog(sql.getSQL());
		dumpLog("fromdate = "+(getBeginning() == null?getDoDate():getBeginning()));
		dumpLog("todate = "+getDoDate());
		return sql.executeUpdate(conn);
	}
	
	@Override
	public String fetchVersion(){
		return super.fetchVersion() + KYFC007S.class + "=$Revision$\n";
	}
	
		
	/**
	 * A null cardid or movementflag becomes an empty string, and a null or empty volume becomes
	 * zero before formatDecimal with 6.
	 */
	public int insertJMOVEMENT(Connection conn ,ResultSet rs) throws Exception{
		fired("insert JMOVEMENT "+rs.getString("cardid"));
		KnSQL sql = getKnSQL();
		sql.clear();
		sql.clearParameters();
		sql.append(" insert into jmovement (trxdate,cardid,volume,movementflag) ");
		sql.append(" values (?trxdate,?cardid,?volume,?movementflag) ");
		
		sql.setParameter("trxdate",rs.getDate("transdate"));
		String cardid = (rs.getString("cardid") == null) ? "" : (rs.getString("cardid"));
		sql.setParameter("cardid",cardid);
		BigDecimal volume = new BigDecimal(0);
		if(rs.getString("volume") !=null && !rs.getString("volume").equals(""))
			volume = new BigDecimal(rs.getString("volume"));
		sql.setParameter("volume",formater.formatDecimal(volume,6));
		String movementflag = (rs.getString("movementflag") == null) ? "" : (rs.getString("movementflag"));
		sql.setParameter("movementflag",movementflag);
		return sql.executeUpdate(conn);
	}
	
	public ResultSet retrieve(Connection conn)throws Exception
	{
		KnSQL sql = getKnSQL();
		sql.clear();
		sql.clearParameters();
		
		// The flags are: 1 for jtrade rows whose referno begins BU, 2 for those beginning SE, 3
		// for jstock by incardid, 4 for jstock by outcardid, 5 for jcollat with inflag YES and 6
		// for NO. For example, two BU trades of 100 and 50 on one day give volume 150 with flag 1,
		// and because the flags differ by branch, union removes no rows.
		sql.append(" select cardid,transdate,sum(value) volume,'1' movementflag from jtrade ");
		sql.append(" where transdate >= ?fromdate and transdate <= ?todate and referno[1,2] ='BU' and cardid is not null ");
		sql.append(" group by cardid,transdate");
		 
		sql.append(" union ");
		sql.append(" select cardid,transdate,sum(value) volume,'2' movementflag from jtrade ");
		sql.append(" where transdate >= ?fromdate and transdate <= ?todate and referno[1,2] ='SE' and cardid is not null ");
		sql.append(" group by cardid,transdate ");
		
		sql.append(" union ");
		sql.append(" select incardid,transdate,sum(value) volume,'3' movementflag from jstock ");
		sql.append(" where transdate >= ?fromdate and transdate <= ?todate and incardid is not null ");
		sql.append(" group by incardid,transdate ");
		
		sql.append(" union ");
		sql.append(" select outcardid,transdate,sum(value) volume,'4' movementflag from jstock ");
		sql.append(" where transdate >= ?fromdate and transdate <= ?todate and outcardid is not null ");
		sql.append(" group by outcardid,transdate ");
		
		sql.append(" union ");
		sql.append(" select cardid,transdate,sum(value) volume,'5' movementflag from jcollat ");
		sql.append(" where transdate >= ?fromdate and transdate <= ?todate and inflag='YES' and cardid is not null ");
		sql.append(" group by cardid,transdate ");
		
		sql.append(" union ");
		sql.append(" select cardid,transdate,sum(value) volume,'6' movementflag from jcollat ");
		sql.append(" where transdate >= ?fromdate and transdate <= ?todate and inflag='NO' and cardid is not null ");
		sql.append(" group by cardid,transdate ");

		  
		// Each named parameter appears in all six branches and is set once here.
		sql.setParameter("fromdate",getBeginning() == null?getDoDate():getBeginning() );
		sql.setParameter("todate",getDoDate());
		dumpLog(sql.getSQL());
		dumpLog("fromdate = "+(getBeginning() == null?getDoDate():getBeginning()));
		dumpLog("todate = "+getDoDate());
		return sql.executeQuery(conn);
	}

}
