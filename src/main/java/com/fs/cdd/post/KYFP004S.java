/*
 * Moves finished rows into history tables and reopens expired reviews, all on the private
 * connection. post archives rcm, sncf and approved jurc rows, deletes them, and then requeues
 * expired CDD reviews from hurc into jurc.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;

import java.sql.Connection;

public class KYFP004S extends com.fs.dev.post.SubPostTemplate {
	 public KYFP004S(){
	 	super("KYFP004S");
	 }
	 /**
	  * Also removes rows that have delflag '1' but not approveflag '1', and those rows are not
	  * copied to hurc.
	  */
	 public int deleteJURG(Connection connection)throws Exception{
		  KnSQL knsql = getKnSQL();
		  knsql.clear();
		  knsql.append("delete from jurc where delflag='1' or approveflag='1' ");
		  dumpLog(knsql.getSQL());
		  return knsql.executeUpdate(connection);
	 }
	 public int deleteRCM(Connection connection)throws Exception{
		  KnSQL knsql = getKnSQL();
		  knsql.clear();
		  knsql.append("delete from rcm where delflag='1'");
		  dumpLog(knsql.getSQL());
		  return knsql.executeUpdate(connection);
	 }
	 public int deleteSNCF(Connection connection)throws Exception{
	  KnSQL knsql = getKnSQL();
	  knsql.clear();
	  knsql.append("delete from sncf where delflag='1'");
	  dumpLog(knsql.getSQL());
	  return knsql.executeUpdate(connection);
	 }
	 public String fetchVersion(){
	 	return super.fetchVersion()+ KYFP004S.class +"=$Revision$\n";
	 }
	 public int insertHRCM(Connection connection)throws Exception{
	  KnSQL knsql = getKnSQL();
	  knsql.clear();
	  knsql.append("insert into hrcm " +
	    " select * from rcm where delflag='1' ");
	  dumpLog(knsql.getSQL());
	  return knsql.executeUpdate(connection);
	 }
	 public int insertHSNCF(Connection connection)throws Exception{
	  KnSQL knsql = getKnSQL();
	  knsql.clear();
	  knsql.append("insert into hsncf " +
	    " select * from sncf where delflag='1' ");
	  dumpLog(knsql.getSQL());
	  return knsql.executeUpdate(connection);
	 }
	 public int insertHURG(Connection connection)throws Exception{
	  KnSQL knsql = getKnSQL();
	  knsql.clear();
	  knsql.append("insert into hurc " +
	    " select * from jurc where approveflag='1' ");
	  dumpLog(knsql.getSQL());
	  return knsql.executeUpdate(connection);
	 }
	 /**
	  * For hurc CDD rows whose expiredate is on or before the run date and which have no jurc CDD
	  * row with the same cardid and reviewdate, this inserts a pending jurc row with both flags
	  * '0'. The new row swaps the old and new risk groups and appends " was expired" to the
	  * trimmed reason.
	  */
	 public int insertJURG(Connection connection)throws Exception{
 	  KnSQL knsql = getKnSQL();
	  knsql.clear();
	  knsql.append(" insert into jurc (reviewdate,cardid,reasonm,reasond,oldriskgroup,newriskgroup,approveflag,delflag) ");
	  knsql.append(" select reviewdate,cardid,reasonm,trim(reasond)||' was expired',newriskgroup,oldriskgroup,'0','0' ");
	  knsql.append(" from hurc h  ");
	  knsql.append(" where expiredate<=?kn_date ");
	  knsql.append(" and not exists");
	  knsql.append(" (select * from jurc j  ");
	  knsql.append(" where h.cardid=j.cardid   ");
	  knsql.append(" and j.reasonm='CDD'  ");
	  knsql.append(" and h.reviewdate=j.reviewdate) ");
	  knsql.append(" and h.reasonm='CDD'  ");
	  knsql.setParameter("kn_date", getDoDate());
	  dumpLog(knsql.getSQL());
	  dumpLog("kn_date = "+getDoDate());
	  return knsql.executeUpdate(connection);
	 }
	 /**
	  * Each copy runs before its delete so rows are archived first. insertJURG runs last, after
	  * the approved jurc rows are gone.
	  */
	 public String post(Connection privateConn,Connection centerConn,Connection globalConn) throws Exception {
	  insertHRCM(privateConn);
	  insertHSNCF(privateConn);
	  deleteRCM(privateConn);
	  deleteSNCF(privateConn);
	  insertHURG(privateConn);
	  deleteJURG(privateConn);
	  insertJURG(privateConn);
	  return null;
	 }
}
