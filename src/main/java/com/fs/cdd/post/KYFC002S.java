/*
 * Rebuilds the jstock rows for the run's date range from the share transfer records in htu. post
 * first deletes the range's jstock rows on the private connection. It then builds a chain of temp
 * tables on the center connection: incoming and outgoing transfers, TC pairs joined into one row,
 * their union, and each share's latest prices. retrieveSBA reads the union with outer joins to
 * jsh, jshn and tmp_tsp, each result row becomes one jstock insert with a date-based record
 * number, and two updates then flag foreign counterparties. The temp tables live on the connection
 * that created them, so the builders and retrieveSBA share centerConn and must run in post's
 * order.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.post.PostLibrary;
import com.fs.dev.post.SubPostTemplate;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;

/**
 * The date range (getDoDate, getBeginning), logging, cancellation checks and the shared KnSQL used
 * below are all inherited from SubPostTemplate.
 */
public class KYFC002S extends SubPostTemplate {

	public KYFC002S() {
		super("KYFC002S");
	}

	 /**
	  * Builds tmp_tsp, which holds avgprice and closeprice for each share on its latest close date
	  * at or before the do date; retrieveSBA outer-joins it to fill jstock.avgprice. The first
	  * statement finds each share's maximum closedate and the second joins that back to tsp to
	  * fetch the prices of that day. For example, a share with tsp rows on days 3 and 5 and a do
	  * date of day 4 gets the prices of day 3.
	  */
	 private void generateTemporaryTable(Connection connection) throws Exception{
		 KnSQL knsql = new KnSQL(this);
		 knsql.clear();
		 knsql.append("select sharecode, max(closedate) as closedate ");
		 knsql.append("from tsp ");
		 knsql.append("where closedate <= ?todate ");
		 knsql.append("group by sharecode ");
		 knsql.append("into temp tmp_closedate with no log; ");
		 // Only the do date bounds this search, not the run's beginning, so a share whose last
		 // close lies well before the range still gets a price.
		 knsql.setParameter("todate",getDoDate());
		 knsql.executeUpdate(connection);
		 
		 knsql.clear();
		 // Indexes the helper table on sharecode for the join with tsp that follows.
		 knsql.append("create index  tmp_closedate_share on tmp_closedate (sharecode);");
		 knsql.executeUpdate(connection);
		 
		 knsql.clear();
		 knsql.append("select tmp_closedate.sharecode, avgprice, closeprice ");
		 knsql.append("from tmp_closedate, tsp ");
		 knsql.append("where tmp_closedate.sharecode = tsp.sharecode ");
		 knsql.append("and tmp_closedate.closedate = tsp.closedate ");
		 knsql.append("order by tmp_closedate.sharecode ");
		 knsql.append("into temp tmp_tsp with no log; ");
		 knsql.executeUpdate(connection);
		 
		 knsql.clear();
		 // The sharecode index serves the outer join on h.sharecode in retrieveSBA.
		 knsql.append("create index  tmp_tsp_share on tmp_tsp (sharecode); ");
		 knsql.executeUpdate(connection);
		 
		 knsql.clear();
		 // tmp_closedate is needed only to build tmp_tsp, so it is dropped once tmp_tsp exists.
		 knsql.append("drop table tmp_closedate;");
		 knsql.executeUpdate(connection);
	 }
	 
    /**
     * Copies the incoming side of htu (inflag '1', locationflag '0') for the run's date range into
     * temp_inhtu, prefixing every column with "in" so it can be joined with temp_outhtu without
     * name clashes. Inner joins to tct and tus drop rows whose customer is missing from tct, whose
     * mktid has no tus user, or whose card id is null. The outer temp_sharetype keeps rows with no
     * share type, leaving sharetype and xchgmkt null.
     */
    public void createTEMP_INHTU(Connection connection) throws Exception{
     checkCancelation();
     	KnSQL knsql = new KnSQL(this);
     	knsql.clear();
     	knsql.append(" select htu.reftype inreftype, htu.refdate inrefdate,htu.refno inrefno,htu.custcode incustcode, ");
     	knsql.append(" htu.account inaccount,htu.sharecode insharecode,htu.unit inunit,tct.custtype incusttype, ");
     	knsql.append(" htu.custacct incustacct, tct.personcode inpersoncode,tct.nationcode innationcode, ");
     	knsql.append(" tct.branch inbranch,tct.mktid inmktid,tus.teamid inteamid,tct.cardid incardid,  ");
     	knsql.append(" ts.sharetype insharetype,ts.xchgmkt inxchgmkt,htu.price inprice,htu.amt invalue, ");
     	knsql.append(" htu.postdate inpostdate ");
     	knsql.append(" from htu ,tct , tus ,outer temp_sharetype ts ");
      	knsql.append(" where htu.refdate >= ?fromdate and htu.refdate <= ?todate ");
      	knsql.append(" and htu.inflag ='1' ");
	knsql.append(" and htu.locationflag='0' ");
      	knsql.append(" and htu.custcode=tct.custcode ");
      	knsql.append(" and tct.mktid=tus.userid ");
      	knsql.append(" and tct.cardid is not null ");
      	knsql.append(" and htu.sharecode=ts.sharecode	 ");
      	// The fragment read under STOCK_OUTHTU_INHTU is pasted verbatim after the where conditions
      	// and before "into temp", so when set it has to read as a continuation of this where
      	// clause. The same key feeds createTEMP_OUTHTU, so both sides get identical extra
      	// filtering; null or blank adds nothing.
      	String sql =PostUtility.readQSL("STOCK_OUTHTU_INHTU");
	 if(sql !=null && !sql.equals("")){
	 	knsql.append("  "+sql);
	    }
      	knsql.append(" into temp temp_inhtu with no log	;   ");

      // With no beginning set, both bounds are the do date, so only transfers whose refdate equals
      // the do date are taken.
      knsql.setParameter("fromdate", getBeginning() == null ? getDoDate() : getBeginning());
      knsql.setParameter("todate", getDoDate());
	 dumpLog(knsql.getSQL());
	 dumpLog("fromdate = "+ (getBeginning() == null ? getDoDate() : getBeginning()));
	 dumpLog("todate = "+getDoDate());
	 knsql.executeUpdate(connection);
	 
	 knsql.clear();
     // The index on the reference key serves createTEMP_OUT_JOIN_IN, which pairs in and out rows
     // on exactly these three columns.
     knsql.append(" create index  temp_inrefno1 on temp_inhtu (inreftype,inrefdate,inrefno); ");
	 dumpLog(knsql.getSQL());
     knsql.executeUpdate(connection);
	}

    /**
     * Mirrors createTEMP_INHTU for the outgoing side (inflag '0'), with columns prefixed "out" and
     * the same customer, date and configured filters, writing temp_outhtu.
     */
    public void createTEMP_OUTHTU(Connection connection) throws Exception{
     checkCancelation();
     	KnSQL knsql = new KnSQL(this);
     	knsql.clear();
     	knsql.append(" select htu.reftype outreftype, htu.refdate outrefdate,htu.refno outrefno,htu.custcode outcustcode, ");
     	knsql.append(" htu.account outaccount,htu.sharecode outsharecode,htu.unit outunit,tct.custtype outcusttype, ");
     	knsql.append(" htu.custacct outcustacct, tct.personcode outpersoncode,tct.nationcode outnationcode, ");
     	knsql.append(" tct.branch outbranch,tct.mktid outmktid,tus.teamid outteamid,tct.cardid outcardid,  ");
     	knsql.append(" ts.sharetype outsharetype,ts.xchgmkt outxchgmkt,htu.price outprice,htu.amt outvalue,  ");
     	knsql.append(" htu.postdate outpostdate ");
     	knsql.append(" from htu ,tct , tus ,outer temp_sharetype ts ");
     	knsql.append(" where htu.refdate >= ?fromdate and htu.refdate <= ?todate ");
     	knsql.append(" and htu.inflag ='0' ");
	knsql.append(" and htu.locationflag='0' ");
        knsql.append(" and htu.custcode=tct.custcode ");
        knsql.append(" and tct.mktid=tus.userid ");
        knsql.append(" and tct.cardid is not null ");
        knsql.append(" and htu.sharecode=ts.sharecode	 ");
	   String sql =PostUtility.readQSL("STOCK_OUTHTU_INHTU");
	 if(sql !=null && !sql.equals("")){
	 	knsql.append("  "+sql);
	    }
     	knsql.append(" into temp temp_outhtu with no log;	 ");

        knsql.setParameter("fromdate", getBeginning() == null ? getDoDate() : getBeginning());
        knsql.setParameter("todate", getDoDate());
	 dumpLog(knsql.getSQL());
	 dumpLog("fromdate = "+ (getBeginning() == null ? getDoDate() : getBeginning()));
	 dumpLog("todate = "+getDoDate());
	 knsql.executeUpdate(connection);
	 
	 knsql.clear();
        knsql.append(" create index  temp_outrefno1 on temp_outhtu (outreftype,outrefdate,outrefno); ");
	 dumpLog(knsql.getSQL());
        knsql.executeUpdate(connection);
	}

    /**
     * A TC transfer has an out row and an in row sharing reftype, refdate and refno. This pairs
     * them into one temp_tc row that carries both parties, taking share, unit, price, value and
     * postdate from the in side. A TC whose other side was filtered out of its temp table, for
     * example because the counterpart has no card id, matches nothing here. createTEMP_ALLHTU
     * skips TC rows in its single-sided parts, so such a TC never reaches jstock.
     */
    public void createTEMP_OUT_JOIN_IN(Connection connection) throws Exception{
        checkCancelation();
        	KnSQL knsql = new KnSQL(this);
        	knsql.clear();
        	knsql.append(" select inreftype reftype,inrefdate refdate,inrefno refno,");
        	knsql.append(" incustcode, inaccount,inunit,incusttype,incustacct,inpersoncode,");
        	knsql.append(" innationcode, inbranch,inmktid,inteamid,incardid,");
        	knsql.append(" outcustcode,outaccount,outunit,outcusttype,outcustacct,outpersoncode,");
        	knsql.append(" outnationcode,outbranch,outmktid,outteamid,outcardid,insharetype sharetype,");
        	// inunit is selected a second time as unit so that temp_tc has the same unit column as
        	// the other parts of the union in createTEMP_ALLHTU.
        	knsql.append(" inxchgmkt xchgmkt,insharecode sharecode,inunit unit,inprice price,invalue value,");
        	knsql.append(" inpostdate postdate");
        	knsql.append(" from temp_outhtu o, temp_inhtu i");
        	knsql.append(" where o.outreftype = 'TC' and i.inreftype = 'TC'");
        	knsql.append(" and o.outreftype = i.inreftype");
        	knsql.append(" and o.outrefdate = i.inrefdate ");
        	knsql.append(" and o.outrefno = i.inrefno");
        	knsql.append(" into temp temp_tc with no log ;");
        	dumpLog(knsql.getSQL());	
        	knsql.executeUpdate(connection);
        	
        	knsql.clear();
        	knsql.append(" create index  temp_tc1 on temp_tc (reftype,refdate,refno);");
		dumpLog(knsql.getSQL());	
        	knsql.executeUpdate(connection);	
	    }

    /**
     * Puts every transfer into one shape in temp_allhtu: paired TC rows from temp_tc, then non-TC
     * in rows with every out column blanked, then non-TC out rows with every in column blanked.
     * Column names come from the first select, so the later parts only have to match its order and
     * types. UNION, unlike UNION ALL, also drops rows that are equal in every column.
     */
    public void createTEMP_ALLHTU(Connection connection) throws Exception{
     checkCancelation();
     	KnSQL knsql = new KnSQL(this);
     	knsql.clear();
     	knsql.append(" select reftype,refdate,refno, ");
    	knsql.append(" incustcode,inaccount,inunit,incusttype,incustacct,inpersoncode, ");
    	knsql.append(" innationcode,inbranch,inmktid,inteamid,incardid, ");
     	knsql.append(" outcustcode,outaccount,outunit,outcusttype,outcustacct,outpersoncode, ");
	knsql.append(" outnationcode,outbranch,outmktid,outteamid,outcardid, ");
    	knsql.append(" sharetype,xchgmkt,sharecode,unit,price,value,postdate ");
    	knsql.append(" from temp_tc ");
    	knsql.append(" union ");
    	knsql.append(" select inreftype, inrefdate,inrefno, ");
    	knsql.append(" incustcode,inaccount,inunit,incusttype,incustacct,inpersoncode, ");
    	knsql.append(" innationcode,inbranch,inmktid,inteamid,incardid, ");
    	// Blank placeholders are '' for text and 0 for unit. The '' card ids are what the "= ''"
    	// tests in updateJSTOCK_IN and updateJSTOCK_OUT pick up, and the '' person codes make
    	// insertJSTOCK store an empty kyc type.
    	knsql.append(" '' outcustcode, '' outaccount,0 outunit,'' outcusttype,'' outcustacct,'' outpersoncode, ");
    	knsql.append(" '' outnationcode,'' outbranch,'' outmktid,'' outteamid,'' outcardid, ");
    	knsql.append(" insharetype,inxchgmkt,insharecode,inunit,inprice,invalue,inpostdate ");
    	knsql.append(" from temp_inhtu where inreftype <> 'TC' ");
    	knsql.append(" union ");
    	knsql.append(" select outreftype, outrefdate, outrefno, ");
    	knsql.append(" '' incustcode, '' inaccount, 0 inunit, '' incusttype, '' incustacct, '' inpersoncode, ");
    	knsql.append(" '' innationcode, '' inbranch, '' inmktid, '' inteamid, '' incardid, ");
    	knsql.append(" outcustcode, outaccount, outunit, outcusttype, outcustacct, outpersoncode, ");
    	knsql.append(" outnationcode, outbranch, outmktid, outteamid, outcardid, ");
    	// For out-only rows, outunit, outprice, outvalue and outpostdate fill the shared unit,
    	// price, value and postdate columns.
    	knsql.append(" outsharetype, outxchgmkt, outsharecode, outunit, outprice, outvalue, outpostdate ");
    	knsql.append(" from temp_outhtu where outreftype <> 'TC' ");
    	knsql.append(" into temp temp_allhtu	with no log; ");
		dumpLog(knsql.getSQL());	
    	

    	knsql.executeUpdate(connection);
   	
    	knsql.clear();
        	knsql.append(" create index  temp_allrefno1 on temp_allhtu (reftype,refdate,refno);  ");
		dumpLog(knsql.getSQL());	
        	knsql.executeUpdate(connection);	
    	
	}




   /**
    * Deletes the jstock rows whose refdate lies in the run's range, using the same
    * beginning-or-do-date lower bound as the htu queries. A rerun over the same range therefore
    * replaces, rather than duplicates, the rows that insertJSTOCK adds. Returns the number of rows
    * deleted.
    */
   public int deleteJSTOCK(Connection connection) throws Exception {
      checkCancelation();
      KnSQL knsql = getKnSQL();
      knsql.clear();
      String kndate = getDoDate().toString();
      String fromdate = BeanUtility.replace(kndate,"-","")+"00000000";
      Date utileffdate=util.plusDate(getDoDate(),1);
	 String kndate1 = new java.sql.Date( utileffdate.getTime() ).toString();
      String todate = BeanUtility.replace(kndate1,"-","")+"00000000";
      // The fromdate and todate strings built above are not what is bound here; the parameters
      // take the date values directly.
      knsql.append("delete from jstock where refdate >= ?fromdate and refdate <= ?todate");
      knsql.setParameter("fromdate", getBeginning() == null ? getDoDate() : getBeginning());
      knsql.setParameter("todate", getDoDate());
	 dumpLog(knsql.getSQL());
	 dumpLog("fromdate = "+ (getBeginning() == null ? getDoDate() : getBeginning()));
	 dumpLog("todate = "+getDoDate());
      return knsql.executeUpdate(connection);
   }

   /**
    * Appends this class and its revision keyword, as one line, to the version text of the parent.
    */
   public String fetchVersion() {
      return super.fetchVersion() + KYFC002S.class + "=$Revision$\n";
   }

   public String getInformation() {
      return "Sub post of kyfc002";
   }

   /**
    * Inserts one jstock row from the current row of retrieveSBA's result set, reading columns by
    * the names that the query and temp_allhtu give them, so renaming a column there breaks this
    * method. recno comes from post. Returns the insert's update count.
    */
   public int insertJSTOCK(Connection connection,Connection centerConn,ResultSet rs, String recno) throws Exception {
      fired("insert JSTOCK "+recno);
      
      KnSQL knsql = getKnSQL();
      knsql.clear();
      knsql.append("insert into jstock ( recno,incardid,incustcode,incusttype,inaccount,inaccttype,");
      knsql.append("inkyctype,innationcode,incustbranch,inmktid,inteamid,outcardid,outcustcode,");
      knsql.append("outcusttype,outaccount,outaccttype,outkyctype,outnationcode,outcustbranch, ");
      knsql.append("outmktid,outteamid,reftype,refdate,refno,referno,sharecode,unit,price,value,avgprice,sharetype,");
      knsql.append("sharetypedesc,transferoth,transferername,xchgmkt,market,product,source,transdate,transtime ");
      knsql.append(") values ( ?recno,?incardid,?incustcode,?incusttype,?inaccount,?inaccttype, ");
      knsql.append("?inkyctype,?innationcode,?incustbranch,?inmktid,?inteamid,?outcardid,?outcustcode, ");
      knsql.append("?outcusttype,?outaccount,?outaccttype,?outkyctype,?outnationcode,?outcustbranch,");
      knsql.append("?outmktid,?outteamid,?reftype,?refdate,?refno,?referno,?sharecode,?unit,?price,?value,?avgprice,?sharetype,");
      knsql.append("?sharetypedesc,?transferoth,?transferername,?xchgmkt,?market,?product,?source,?transdate,?transtime ) ");
      knsql.setParameter("recno",recno);
	// A null card id is stored as "", which is one of the two cases the nation-code updates test
	// for.
	knsql.setParameter("incardid", rs.getString("incardid") == null ? "" : rs.getString("incardid"));
      	knsql.setParameter("incustcode", rs.getString("incustcode"));
      	knsql.setParameter("incusttype", rs.getString("incusttype"));
      	knsql.setParameter("inaccount", rs.getString("inaccount"));
      	// The account type columns are filled from custacct, not from account.
      	knsql.setParameter("inaccttype", rs.getString("incustacct"));
      	
      	// The kyc type stays "" when there is no person code, so the PostUtility mapping is only
      	// called with a non-blank code.
      	String inkyctype="";
      	if(rs.getString("inpersoncode") !=null && !rs.getString("inpersoncode").equals("")){
      		inkyctype=PostUtility.personcodeMapkyctype(rs.getString("inpersoncode"));
      	}
      	knsql.setParameter("inkyctype", inkyctype);

      	knsql.setParameter("innationcode", rs.getString("innationcode"));
      knsql.setParameter("incustbranch", rs.getString("inbranch"));
     	knsql.setParameter("inmktid", rs.getString("inmktid"));
	knsql.setParameter("inteamid", rs.getString("inteamid"));
	knsql.setParameter("outcardid", rs.getString("outcardid") == null ? "" : rs.getString("outcardid"));
	knsql.setParameter("outcustcode", rs.getString("outcustcode"));
      	knsql.setParameter("outcusttype", rs.getString("outcusttype"));	
      	knsql.setParameter("outaccount", rs.getString("outaccount"));
      	knsql.setParameter("outaccttype", rs.getString("outcustacct"));
      	
      	String outkyctype="";
    	if(rs.getString("outpersoncode") !=null && !rs.getString("outpersoncode").equals("")){
      		outkyctype=PostUtility.personcodeMapkyctype(rs.getString("outpersoncode"));
      	}
      	knsql.setParameter("outkyctype", outkyctype);
      	

      	knsql.setParameter("outnationcode", rs.getString("outnationcode"));
      	knsql.setParameter("outcustbranch", rs.getString("outbranch"));
     	knsql.setParameter("outmktid", rs.getString("outmktid"));
	knsql.setParameter("outteamid", rs.getString("outteamid"));
      	
      	knsql.setParameter("reftype", rs.getString("reftype"));
      	knsql.setParameter("refdate", rs.getDate("refdate"));
      	knsql.setParameter("refno", rs.getString("refno"));
      	// For example, reftype TI and refno 105 give "TI-" + the 8-digit refdate + "-105".
      	// updateJSTOCK_IN and updateJSTOCK_OUT rebuild this string with to_char(refdate,'%Y%m%d')
      	// to find jshn rows, so both formats must stay in step.
      	knsql.setParameter("referno",rs.getString("reftype")+"-"+formater.formatDate(rs.getDate("refdate"), "yyyyMMdd")+"-"+rs.getString("refno"));

      	knsql.setParameter("sharecode", rs.getString("sharecode"));

      	// Numbers are read as text: null or "" becomes 0, and non-numeric text makes the
      	// BigDecimal constructor throw NumberFormatException, which post logs and rethrows, ending
      	// the run. Each value is formatted with 6 as the scale argument. The same pattern is
      	// repeated for price and value.
      	BigDecimal unit = new BigDecimal(0);
      	if(rs.getString("unit") !=null && !rs.getString("unit").equals("")){
      		unit = new BigDecimal(rs.getString("unit"));
      	}
      	knsql.setParameter("unit", formater.formatDecimal(unit,6));
      	
      	BigDecimal price = new BigDecimal(0);
	if(rs.getString("price") !=null && !rs.getString("price").equals("")){
      		price = new BigDecimal(rs.getString("price"));
      	}
      	knsql.setParameter("price", formater.formatDecimal(price,6));     	
      	
      	BigDecimal value = new BigDecimal(0);
	if(rs.getString("value") !=null && !rs.getString("value").equals("")){
      		value = new BigDecimal(rs.getString("value"));
      	}
      	knsql.setParameter("value", formater.formatDecimal(value,6));      	
      	
      	BigDecimal avgprice = new BigDecimal(0);
		if(rs.getString("avgprice") !=null && !rs.getString("avgprice").equals("")){
			avgprice = new BigDecimal(rs.getString("avgprice"));
		}
		// tmp_tsp is outer-joined, so both prices are null when the share has no tsp row up to the
		// do date. If avgprice is missing, zero or negative, closeprice is used when present. For
		// example, avgprice 0 and closeprice 12.50 store 12.50; both missing stores 0.
		if(avgprice.compareTo(new BigDecimal(0)) <=0 && rs.getString("closeprice") !=null && !rs.getString("closeprice").equals("")){
      		avgprice = new BigDecimal(rs.getString("closeprice"));
      	}
      	knsql.setParameter("avgprice", formater.formatDecimal(avgprice,6));  
      	
      	knsql.setParameter("sharetype", rs.getString("sharetype"));

      	String sharetypedesc = PostUtility.xchgmktidMapShareTypeDesc(rs.getString("xchgmkt"), rs.getString("sharetype"));
      	knsql.setParameter("sharetypedesc", sharetypedesc);
      	// name comes from the outer-joined jshn and is null when the reference has no jshn row.
      	knsql.setParameter("transferername", rs.getString("name"));
      	knsql.setParameter("xchgmkt", rs.getString("xchgmkt"));
      	
      	
      	String market = PostUtility.xchgmktidMapmarket(rs.getString("xchgmkt"));
      	knsql.setParameter("market", market);
      	
     	// Hashtable rejects null keys, hence the guard; a null share type passes an empty table to
     	// the product mapping.
     	Hashtable sharetype = new Hashtable();
     	 if(rs.getString("sharetype") !=null) sharetype.put(rs.getString("sharetype"), rs.getString("sharetype"));
      	 String product =PostUtility.xchgmktidMapproduct(rs.getString("xchgmkt"),sharetype);
      	knsql.setParameter("product", product);      	
      	
      	knsql.setParameter("source", "SBA");
      	String refType = rs.getString("reftype");
      	// FI and FO rows take their transfer date from their own postdate, with time 00:00:00 and
      	// transferoth "0". All other types take peditflag, ppostdate and edittime from the
      	// outer-joined jsh, so those are null when the reference has no jsh row.
      	if(refType !=null && (refType.equals("FI")||refType.equals("FO"))){
      		knsql.setParameter("transferoth", "0");
      		knsql.setParameter("transdate", rs.getDate("postdate"));
      		knsql.setParameter("transtime", "00:00:00");
      	}else{
      		knsql.setParameter("transferoth", rs.getString("peditflag"));
      		knsql.setParameter("transdate", rs.getDate("ppostdate"));
      		knsql.setParameter("transtime", rs.getTime("edittime"));
      	}

      return knsql.executeUpdate(connection);
   }

   /**
    * Steps run in dependency order. Returns null.
    */
   public String post(Connection privateConn,Connection centerConn,
                      Connection globalConn) throws Exception {
      // Clearing comes first, on the same private connection that receives the inserts and
      // updates.
      deleteJSTOCK(privateConn);
      // temp_sharetype has to exist before the two htu builders, which outer-join it.
      PostUtility.createTempTEMP_SHARETYPE(centerConn);
      createTEMP_INHTU(centerConn);
      createTEMP_OUTHTU(centerConn);
      createTEMP_OUT_JOIN_IN(centerConn);
      createTEMP_ALLHTU(centerConn);
      generateTemporaryTable(centerConn);
      ResultSet rs = retrieveSBA(centerConn);
      int runnnum =1;
      long total = 0;
      while (rs.next()) {
         checkCancelation();
         String kndate = getDoDate().toString();
         // The record number is the do date's text with its dashes removed, followed by
         // PostLibrary.runningnum of a counter that starts at 1. The first row uses 1 and the
         // second uses 2.
         String recno = BeanUtility.replaceAll(kndate,"-","")+PostLibrary.runningnum(runnnum++);
         try {
            insertJSTOCK(privateConn,centerConn,rs,recno);
            total++;
         }
         catch (Exception ex) {
            dumpLog("Total transaction = "+total);
    	    dumpLog("error","Error at Line "+(runnnum-1)+" of ResultSet  incardid=["+rs.getString("incardid")+"] outcardid=["+rs.getString("outcardid")+"] ");
            throw ex;
         }
      }
      rs.close();
      dumpLog("Total transaction = "+total); 
      // The SBA domain text is prepended verbatim to jshn in both updates. The updates run only
      // after all inserts, since they match jstock rows by referno.
      String sba_online =BeanUtility.getDomain("SBA");
      updateJSTOCK_IN(privateConn,sba_online);
      updateJSTOCK_OUT(privateConn,sba_online);
      return null;
   }

  /**
   * Returns every temp_allhtu row together with jsh's peditflag, ppostdate and edittime, jshn's
   * name, and tmp_tsp's avgprice and closeprice. Outer joins on the reference key and on sharecode
   * keep rows that have no match, and the added columns are then null. These are the column names
   * insertJSTOCK reads. post closes the result set.
   */
  public ResultSet retrieveSBA(Connection connection) throws Exception {
      checkCancelation();
      KnSQL knsql = getKnSQL();
      knsql.clear();
      knsql.append("select h.*,j.peditflag,jn.name,j.ppostdate,j.edittime,t.avgprice,t.closeprice ");
     knsql.append("from temp_allhtu h,outer jsh j,outer jshn jn,outer tmp_tsp t ");
      knsql.append("where h.reftype=j.reftype ");
      knsql.append("and h.refdate=j.refdate ");
      knsql.append("and h.refno=j.refno ");
      knsql.append("and h.reftype=jn.reftype ");
      knsql.append("and h.refdate=jn.refdate ");
      knsql.append("and h.refno=jn.refno ");
      knsql.append("and h.sharecode=t.sharecode ");
      dumpLog(knsql.getSQL());
      return knsql.executeQuery(connection);
   }
 /**
  * Finds the matching jshn row, read from the sba_online-prefixed table rather than the center
  * connection, by rebuilding referno from its reftype, refdate and refno. On those rows
  * innationcode is set to '999'. Returns the number of rows changed.
  */
 public int updateJSTOCK_IN(Connection connection,String sba_online) throws Exception {
	      checkCancelation();
	      KnSQL knsql = getKnSQL();
	      knsql.clear();
	      knsql.append(" update jstock set innationcode='999'");
	      knsql.append(" where exists (select * from "+sba_online+"jshn n where");
	      knsql.append(" jstock.referno=n.reftype ||'-'||to_char(refdate,'%Y%m%d')||'-'|| n.refno and n.foreignflag='1')  ");	      
	      // This only marks TO rows without an in card id (insertJSTOCK stores a missing one as "")
	      // whose jshn row has foreignflag '1', and only within the run's transdate range.
	      knsql.append(" and (jstock.incardid is null or jstock.incardid = '') and jstock.reftype = 'TO' ");
	      // Unlike deleteJSTOCK, which bounds refdate, this bounds transdate, which insertJSTOCK
	      // takes from postdate or from jsh's ppostdate.
	      knsql.append(" and jstock.transdate >= ?fromdate and jstock.transdate <= ?todate ");
	      knsql.setParameter("fromdate", getBeginning() == null ? getDoDate() : getBeginning());
     	 knsql.setParameter("todate", getDoDate());
	      dumpLog(knsql.getSQL());
	 	dumpLog("fromdate = "+ (getBeginning() == null ? getDoDate() : getBeginning()));
	 	dumpLog("todate = "+getDoDate());
	      
	      return knsql.executeUpdate(connection);
	}
 
 /**
  * Mirrors updateJSTOCK_IN for the out side, setting outnationcode to '999' and using the same
  * referno match, foreignflag test and transdate range.
  */
 public int updateJSTOCK_OUT(Connection connection,String sba_online) throws Exception {
      checkCancelation();
      KnSQL knsql = getKnSQL();
      knsql.clear();
      knsql.append(" update jstock set outnationcode='999'");
      knsql.append(" where exists (select * from "+sba_online+"jshn n where");
      knsql.append(" jstock.referno=n.reftype ||'-'||to_char(refdate,'%Y%m%d')||'-'|| n.refno and n.foreignflag='1')  ");	      
      // Only TI rows whose out card id is null or "" are marked.
      knsql.append(" and (jstock.outcardid is null or jstock.outcardid = '') and jstock.reftype = 'TI' ");
      knsql.append(" and jstock.transdate >= ?fromdate and jstock.transdate <= ?todate ");
      knsql.setParameter("fromdate", getBeginning() == null ? getDoDate() : getBeginning());
 	 knsql.setParameter("todate", getDoDate());      
      dumpLog(knsql.getSQL());
	 dumpLog("fromdate = "+ (getBeginning() == null ? getDoDate() : getBeginning()));
	 dumpLog("todate = "+getDoDate());
      return knsql.executeUpdate(connection);
 }

 



}
