/*
 * Writes one row per securities trade detail into the jtrade table for a date range that starts at
 * the beginning date, or at the do-date when there is no beginning date, and ends at the do-date.
 * post clears that range from jtrade on the private connection, then works on the center
 * connection: it builds the tmp_tsp price table, loads summed sell costs into costliness_H and
 * queries confirmed fills plus unconfirmed orders. Each result row is then inserted, either by
 * JDBC batch (getPreparedStatement plus assignParameters) or one row at a time (insertJTRADE).
 * costliness_H is shared state, so it must be loaded before any row is written; otherwise every
 * costliness is zero.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.post.PostLibrary;
import com.fs.dev.post.SubPostTemplate;
import com.fs.kyc.util.KYCConfig;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;

/**
 *  บันทึกรายละเอียด รายการซื้อขายหลักทรัพย์
 *
 */
public class KYFC005S extends SubPostTemplate {

	/**
	 * Maps a reference date in yyyyMMdd form, followed by a reference number, to that reference's
	 * summed cost. retriveMCSDtoHash fills it, and getcostliness and findcostliness read it.
	 */
	private Hashtable costliness_H = new Hashtable();

	public KYFC005S() {
		super("KYFC005S");
	}


	/**
	 * Binds the 33 positional parameters of the insert from getPreparedStatement for the current
	 * result row; the order must match that column list exactly. It does not execute or add to the
	 * batch, since post does that, and it always returns 1.
	 */
	public int assignParameters(PreparedStatement ps, ResultSet rs, String recno) throws Exception {
		ps.setString(1,recno);
		// A null cardid is stored as an empty string; the other text columns pass through as read,
		// null included.
		ps.setString(2,rs.getString("cardid")==null ? "" : rs.getString("cardid"));
		ps.setString(3,rs.getString("custcode"));
		ps.setString(4,rs.getString("custtype"));
		ps.setString(5,rs.getString("account"));
		ps.setString(6,rs.getString("custacct"));
		String kyctype = PostUtility.personcodeMapkyctype(rs.getString("personcode"));
		ps.setString(7,kyctype);
		ps.setString(8,rs.getString("reftype"));
        ps.setDate(9,rs.getDate("refdate"));
        ps.setString(10,rs.getString("refno"));
        // refdatestr serves two purposes: it builds referno and it is part of the cost lookup key.
        // For reftype "SE" and refno "123", referno becomes "SE-" + yyyyMMdd + "-123".
        String refdatestr = formater.formatDate(rs.getDate("refdate"),"yyyyMMdd");
		ps.setString(11,rs.getString("reftype") + "-" + refdatestr + "-" + rs.getString("refno"));
		ps.setString(12,rs.getString("orderno"));
		ps.setString(13,rs.getString("sharecode"));
		
		// The numeric columns are read as text and become zero when null or empty; text that is
		// not a number makes the BigDecimal constructor throw, and that aborts post.
		BigDecimal openunit = new BigDecimal(0);
		if (rs.getString("openunit")!=null && !rs.getString("openunit").equals("")) openunit = new BigDecimal(rs.getString("openunit"));
		ps.setBigDecimal(14,openunit);
        
		BigDecimal unit = new BigDecimal(0);
		if (rs.getString("unit")!=null && !rs.getString("unit").equals("")) unit = new BigDecimal(rs.getString("unit"));
		ps.setBigDecimal(15,unit);
        
		BigDecimal price = new BigDecimal(0);
		if (rs.getString("price")!=null && !rs.getString("price").equals("")) price = new BigDecimal(rs.getString("price"));
		ps.setBigDecimal(16,price);
		
        // value is unit times price with no rounding, so 100 units at 2.50 give 250.00.
        ps.setBigDecimal(17,  unit.multiply(price));
        
		BigDecimal amt = new BigDecimal(0);
		if (rs.getString("amt")!=null && !rs.getString("amt").equals("")) amt = new BigDecimal(rs.getString("amt"));
		ps.setBigDecimal(18,amt);
		
		BigDecimal avgprice = new BigDecimal(0);
		if (rs.getString("avgprice")!=null && !rs.getString("avgprice").equals("")) 
			avgprice = new BigDecimal(rs.getString("avgprice"));
		// When avgprice is missing, zero or negative, the latest close price from tmp_tsp is used
		// instead, if present.
		if (avgprice.compareTo(new BigDecimal(0))<=0 && rs.getString("closeprice")!=null && !rs.getString("closeprice").equals(""))  
			avgprice = new BigDecimal(rs.getString("closeprice"));				
		ps.setBigDecimal(19,avgprice);            
        
		// The cached cost covers the whole sell reference, so below it is scaled down to this
		// row's confirmed units.
		BigDecimal costliness   = getcostliness(rs.getString("refno"),refdatestr);
        
        
        // Prorates the cost as cost * unit / openunit, rounded half up to 6 places: a cost of 1000
        // with 300 of 1000 open units gives 300.000000. A zero openunit stores zero instead,
        // because dividing by it would throw ArithmeticException.
        if(BigDecimal.ZERO.compareTo(openunit) != 0)
        {
    		costliness   =   costliness.multiply(unit).divide(openunit, 6, BigDecimal.ROUND_HALF_UP);
        }
        else {
        	costliness = BigDecimal.ZERO;
        }
        
		ps.setBigDecimal(20,costliness);
		ps.setTime(21,rs.getTime("ordertime"));
		ps.setString(22,rs.getString("confirmno"));
		ps.setTime(23,rs.getTime("confirmtime"));
        
		String putthroughflag = rs.getString("putthrough");
		String putthrough = "NO";
		// Only the flag "1" yields YES; null or any other value yields NO.
		if (putthroughflag!=null && putthroughflag.equals("1")) {
			putthrough = "YES";
		} else {
			putthrough = "NO";
		}
		ps.setString(24,putthrough);
		ps.setString(25,rs.getString("mktid"));
		ps.setString(26,rs.getString("branch"));
		ps.setString(27,rs.getString("teamid"));
		ps.setString(28,rs.getString("xchgmkt"));
		String market   = PostUtility.xchgmktidMapmarket(rs.getString("xchgmkt"));
		ps.setString(29,market);
		// Holds at most one entry, the share type keyed by itself, and is empty when the share
		// type is null; the product mapping reads it.
		Hashtable sharetype = new Hashtable();
		if (rs.getString("sharetype")!= null) sharetype.put(rs.getString("sharetype"),rs.getString("sharetype"));
		String product  = PostUtility.xchgmktidMapproduct(rs.getString("xchgmkt"), sharetype);
		ps.setString(30,product);
		ps.setString(31,"SBA");
		// transdate and transtime repeat refdate and confirmtime.
		ps.setDate(32,rs.getDate("refdate"));
		ps.setTime(33,rs.getTime("confirmtime"));
		return 1;
	}

	/**
	 * Deletes every jtrade row whose refdate lies in the posting range and returns the number of
	 * rows removed, so a rerun does not duplicate rows.
	 */
	public int deleteJTRADE(Connection connection) throws Exception {

		KnSQL knsql = getKnSQL();
		knsql.clear();
		String kndate = getDoDate().toString();
		String fromdate = BeanUtility.replace(kndate,"-","") + "00000000";
		Date utileffdate = util.plusDate(getDoDate(), 1);
		String kndate1 = new java.sql.Date(utileffdate.getTime()).toString();
		String todate = BeanUtility.replace(kndate1,"-","") + "00000000";
		knsql.append("delete from jtrade ");
		knsql.append("where refdate >= ?fromdate " );
		knsql.append("and refdate <= ?todate" );
		// Uses the same range as retrieveSBA and retriveMCSDtoHash, so the deletion covers exactly
		// the rows about to be reposted.
		knsql.setParameter("fromdate",getBeginning()==null ? getDoDate() : getBeginning());
		knsql.setParameter("todate",getDoDate());
		dumpLog(knsql.getSQL());
		dumpLog("fromdate = " + (getBeginning()==null ? getDoDate() : getBeginning())  );
		dumpLog("todate = " + getDoDate());
		return knsql.executeUpdate(connection);
	}

	/**
	 * Does the same lookup as getcostliness but returns the cost as text with 6 decimals, and
	 * "0.000000" when the key is absent; insertJTRADE parses it back into a number.
	 */
	public String findcostliness(String refno, String refdate) throws Exception {
		String costliness = "";
		String keyrefer = refdate + refno;
		if (costliness_H.containsKey(keyrefer)) {
		    dumpLog("debug",costliness_H.get(keyrefer)+"");
			costliness = formater.formatDecimal( (BigDecimal)costliness_H.get(keyrefer),6);
		} 
		if (costliness.equals("")) costliness = "0.000000";
		return costliness;
	}
	
	
	/**
	 * Builds tmp_tsp, which holds each share's avgprice and closeprice on its latest closedate up
	 * to the do-date that had a positive close or average price. post calls it on the center
	 * connection, and retrieveSBA outer-joins the result on that same connection.
	 */
	private void generateTemporaryTable(Connection connection) throws Exception {
		KnSQL knsql = new KnSQL(this);
		// First step: find, per share, the most recent qualifying closedate.
		knsql.append("select sharecode, max(closedate) as closedate ");
		knsql.append("from tsp ");
		knsql.append("where (closeprice > 0 or avgprice >0) ");
		knsql.append("and closedate <= ?todate "  );
		knsql.append("group by sharecode ");
		knsql.append("into temp tmp_closedate with no log; ");
		knsql.setParameter("todate", getDoDate());
		knsql.executeUpdate(connection);
		
		knsql.clear();
		// The sharecode indexes support the joins by sharecode that follow.
		knsql.append(" create index  tmp_closedate_share on tmp_closedate (sharecode); ");
		knsql.executeUpdate(connection);
		
		knsql.clear();
		// Second step: join back to tsp to fetch the prices on that date.
		knsql.append("select tmp_closedate.sharecode, tsp.avgprice, tsp.closeprice ");
		knsql.append("from tmp_closedate, tsp ");
		knsql.append("where tmp_closedate.sharecode = tsp.sharecode ");
		knsql.append("and tmp_closedate.closedate = tsp.closedate ") ;
		knsql.append("order by tmp_closedate.sharecode ");
		knsql.append("into temp tmp_tsp with no log; ");
		knsql.executeUpdate(connection);
		
		knsql.clear();
		knsql.append("create index tmp_tsp_share on tmp_tsp (sharecode); ");
		knsql.executeUpdate(connection);
		
		knsql.clear();
		// The intermediate table is no longer needed once tmp_tsp exists.
		knsql.append("drop table tmp_closedate; ");
		knsql.executeUpdate(connection);
	}


	/**
	 * Returns the cached summed cost for the given yyyyMMdd date and reference number, or zero
	 * when nothing was cached; assignParameters prorates it.
	 */
	public BigDecimal getcostliness(String refno, String refdate) throws Exception {

		BigDecimal costliness = new BigDecimal(0);
		String keyrefer = refdate + refno;
		if (costliness_H.containsKey(keyrefer)) {
			dumpLog("debug",costliness_H.get(keyrefer)+"");
			costliness = (BigDecimal)costliness_H.get(keyrefer);
		} 
		return costliness;
	}


	/**
	 * Prepares the batch insert, with 33 columns and 33 placeholders grouped 7, 10, 8 and 8 to
	 * match the column lines. post closes the statement after the final batch.
	 */
	public PreparedStatement getPreparedStatement(Connection connection) throws Exception {

		StringBuffer knsql = new StringBuffer();
		knsql.append("insert into jtrade (recno,cardid,custcode,custtype,account,accttype,kyctype, ");
		knsql.append("reftype,refdate,refno,referno,orderno,sharecode,openunit,confirmunit,price,value, ");
		knsql.append("netvalue,avgprice,costliness,ordertime,confirmno,confirmtime,putthrough,mktid, ");		
		knsql.append("custbranch,teamid,xchgmkt,market,product,source,transdate,transtime ");
		knsql.append(") values (?,?,?,?,?,?,?,");
		knsql.append("?,?,?,?,?,?,?,?,?,?,");
		knsql.append("?,?,?,?,?,?,?,?,");
		knsql.append("?,?,?,?,?,?,?,?) ");
		return connection.prepareStatement(knsql.toString());
	}

	/**
	 * Inserts one row with named parameters, using the same values as assignParameters, except
	 * that the numeric fields are passed as text with 6 decimals. Returns the update count.
	 */
	public int insertJTRADE(Connection connection, Connection centerConnection, ResultSet rs, String recno) throws Exception {
		fired("insert JTRADE " + recno);

		KnSQL knsql = getKnSQL();

		knsql.clear();

		knsql.append("insert into jtrade (recno,cardid,custcode,custtype,account,accttype,kyctype, ");
		knsql.append("reftype,refdate,refno,referno,orderno,sharecode,openunit,confirmunit,price,value, ");
		knsql.append("netvalue,avgprice,costliness,ordertime,confirmno,confirmtime,putthrough,mktid, ");		
		knsql.append("custbranch,teamid,xchgmkt,market,product,source,transdate,transtime ");
		knsql.append(") values ( ?recno,?cardid,?custcode,?custtype,?account,?accttype,?kyctype, ");
		knsql.append("?reftype,?refdate,?refno,?referno,?orderno,?sharecode,?openunit,?confirmunit,?price,?value, ");
		knsql.append("?netvalue,?avgprice,?costliness,?ordertime,?confirmno,?confirmtime,?putthrough,?mktid, ");
		knsql.append("?custbranch,?teamid,?xchgmkt,?market,?product,?source,?transdate,?transtime ) ");
		
		knsql.setParameter("recno",recno);
		knsql.setParameter("cardid",rs.getString("cardid")==null ? "" :rs.getString("cardid"));
		knsql.setParameter("custcode",rs.getString("custcode"));
		knsql.setParameter("custtype",rs.getString("custtype"));
		knsql.setParameter("account",rs.getString("account"));
		knsql.setParameter("accttype",rs.getString("custacct"));
		String kyctype = PostUtility.personcodeMapkyctype(rs.getString("personcode"));
		knsql.setParameter("kyctype", kyctype);
		knsql.setParameter("reftype",rs.getString("reftype"));
		knsql.setParameter("refdate",rs.getDate("refdate"));
		knsql.setParameter("refno",rs.getString("refno"));
        String refdatestr = formater.formatDate(rs.getDate("refdate"),"yyyyMMdd");
		knsql.setParameter("referno",rs.getString("reftype") + "-" + refdatestr + "-" + rs.getString("refno"));
		knsql.setParameter("orderno",rs.getString("orderno"));
		knsql.setParameter("sharecode",rs.getString("sharecode"));
        
		BigDecimal openunit = new BigDecimal(0);
		if (rs.getString("openunit")!=null && !rs.getString("openunit").equals("")) openunit = new BigDecimal(rs.getString("openunit"));
		knsql.setParameter("openunit", formater.formatDecimal(openunit, 6));

		BigDecimal unit = new BigDecimal(0);
		if (rs.getString("unit")!=null && !rs.getString("unit").equals("")) unit = new BigDecimal(rs.getString("unit"));
		knsql.setParameter("confirmunit", formater.formatDecimal(unit, 6));
		
			BigDecimal price = new BigDecimal(0);
			if (rs.getString("price")!=null && !rs.getString("price").equals("")) price = new BigDecimal(rs.getString("price"));
			knsql.setParameter("price", formater.formatDecimal(price, 6));
		
		String value   = formater.formatDecimal( (unit.multiply(price)) , 6);
		
		knsql.setParameter("value", value);
        
		BigDecimal amt = new BigDecimal(0);
		if (rs.getString("amt")!=null && !rs.getString("amt").equals("")) amt = new BigDecimal(rs.getString("amt"));
		knsql.setParameter("netvalue", formater.formatDecimal(amt, 6));		
		
		BigDecimal avgprice = new BigDecimal(0);
		if (rs.getString("avgprice")!=null && !rs.getString("avgprice").equals("")) 
			avgprice = new BigDecimal(rs.getString("avgprice"));
		if (avgprice.compareTo(new BigDecimal(0))<=0 && rs.getString("closeprice")!=null && !rs.getString("closeprice").equals(""))  
			avgprice = new BigDecimal(rs.getString("closeprice"));
		knsql.setParameter("avgprice", formater.formatDecimal(avgprice, 6));
		
		// The cost goes to text and back; a miss comes back as "0.000000", and a null parse result
		// is treated as zero.
		String strCostliness = findcostliness(rs.getString("refno"),refdatestr);
		BigDecimal costliness = util.parseBigDecimal(strCostliness);
		
		if(costliness == null)
		{
			costliness = BigDecimal.ZERO;
		}
		
        if(BigDecimal.ZERO.compareTo(openunit) != 0)
        {
            costliness   =   costliness.multiply(unit).divide(openunit, 6, BigDecimal.ROUND_HALF_UP);
        }
        else {
            costliness = BigDecimal.ZERO;
        }
        
		knsql.setParameter("costliness", formater.formatDecimal(costliness, 6));
		knsql.setParameter("ordertime", rs.getTime("ordertime"));
		knsql.setParameter("confirmno", rs.getString("confirmno"));
		knsql.setParameter("confirmtime", rs.getTime("confirmtime"));
        
		String putthroughflag = rs.getString("putthrough");
		String putthrough = "NO";
		if (putthroughflag!=null && putthroughflag.equals("1")) {
			putthrough = "YES";
		} else {
			putthrough = "NO";
		}
		knsql.setParameter("putthrough",putthrough);
		knsql.setParameter("mktid",rs.getString("mktid"));
		knsql.setParameter("custbranch",rs.getString("branch"));
		knsql.setParameter("teamid",rs.getString("teamid"));
		knsql.setParameter("xchgmkt",rs.getString("xchgmkt"));
		String market   = PostUtility.xchgmktidMapmarket(rs.getString("xchgmkt"));
		knsql.setParameter("market",market);
		Hashtable sharetype = new Hashtable();
		if (rs.getString("sharetype")!= null) sharetype.put(rs.getString("sharetype"),rs.getString("sharetype"));
		String product  = PostUtility.xchgmktidMapproduct(rs.getString("xchgmkt"), sharetype);
		knsql.setParameter("product",product);
		knsql.setParameter("source","SBA");
		knsql.setParameter("transdate",rs.getDate("refdate"));
		knsql.setParameter("transtime",rs.getTime("confirmtime"));
		return knsql.executeUpdate(connection);
	}


	/* (non-Javadoc)
	 * @see com.fs.dev.post.SubPostTemplate#post(java.sql.Connection, java.sql.Connection, java.sql.Connection)
	 */
	@Override
	public String post(Connection privateConn, Connection centerConn, Connection globalConn) throws Exception {
		
		  // When AVG_COST reads "true" in any case, costs are summed from matcost; any other
		  // value, or none, sums matinamtmake.
		  String avg_cost = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFC005","AVG_COST");
		  
		// Deletion comes first, on the private connection, while all reads below use the center
		// connection.
		deleteJTRADE(privateConn);
		//Generate Temp table share type table
		PostUtility.createTempTEMP_SHARETYPE(centerConn);
		//Generate Temp table TSP tables
		generateTemporaryTable(centerConn);
		// Load MCSD costliness(ต้นทุน) into HashTable
		retriveMCSDtoHash(centerConn, avg_cost);
		
		ResultSet rs = retrieveSBA(centerConn);
		// runnnum numbers the rows from 1, and each recno is the do-date with its dashes removed,
		// followed by PostLibrary.runningnum of that number.
		int runnnum = 1;
		int bcounter = 0;
		long total = 0;
		PreparedStatement stm = null;
		
		// Batch mode is chosen by isBatchstatement; without it each row is inserted directly.
		if (isBatchstatement()) {
			stm = getPreparedStatement(privateConn);
		}
		
		while (rs.next()) {
			// Cancelation is checked once per row, so a cancel takes effect between rows.
			checkCancelation();
			String kndate = getDoDate().toString();
			String recno = BeanUtility.replace(kndate,"-","") + PostLibrary.runningnum(runnnum++);
			try {

				if (stm!=null) {
					// The pending batch is flushed before the current row is added. With a batch
					// count of 500, row 501 runs the first 500 rows and then becomes entry 1 of
					// the next batch.
					assignParameters(stm,rs,recno);
					if (bcounter>=getBatchcount()) {
						fired("execute batch " + bcounter);
						stm.executeBatch();
						bcounter = 0;
					}
					stm.addBatch();
					bcounter++;
				} else {
					insertJTRADE(privateConn,centerConn,rs,recno); 
					fired("insert JTRADE " + recno);
				}
				total++;

			} catch (Exception ex) {
				dumpLog("Total transaction = " + total);
				// runnnum was incremented after building recno, so runnnum-1 is the failing row's
				// number; the exception is rethrown after logging.
				dumpLog(" error","Error at Line " + (runnnum-1) + " of ResultSet " + " cardid=[" + rs.getString("Cardid") + "] " );
				throw ex;
			}
		}
		// Sends the rows left over after the last full batch.
		if (stm!=null && bcounter>0) stm.executeBatch();
		if (stm!=null) stm.close();
		rs.close();
		dumpLog("Total transaction = " + total);
		return null;
	}



	/**
	 * Returns the union of two temporary result sets on the given connection: tmp_jtrade1 holds
	 * confirmed fills, and tmp_jtrade2 holds orders with no fill in it. Both select the same 26
	 * columns in the same order.
	 */
	public ResultSet retrieveSBA(Connection connection) throws Exception {
		
		KnSQL knsql = getKnSQL();
		knsql.clear();
		
		knsql.append(" select t.cardid,h.custcode,t.custtype,h.account,h.custacct,t.personcode, ");
		knsql.append(" h.reftype,h.refdate,h.refno,h.orderno,h.sharecode,h.openunit,d.unit, ");
		// When the order header's amt is zero, amt is unit times price; otherwise the header
		// amount is prorated by the confirmed units. For example, amt 10000 over 1000 units with
		// 300 confirmed gives 3000.
		knsql.append(" d.price, (case when h2.amt = 0 then d.unit * d.price else (h2.amt * d.unit)/h2.unit end) as amt,h.ordertime, d.confirmno,h.confirmtime,d.putthrough,h.trxmktid mktid, ");
		knsql.append(" t.branch,h.trxteamid teamid,h.xchgmkt, ts.sharetype,tsp.avgprice,tsp.closeprice ");
		// The outer joins keep trades with no price or share type; those columns come back null,
		// and the insert code turns null into zero or an empty map.
		knsql.append(" from htr h, hbd d, htr h2, tct t, outer tmp_tsp tsp,outer temp_sharetype ts ");
		knsql.append(" where  d.delflag ='0' ");
		// h2 is the row with a null confirmno that shares h's reftype, refdate and refno; its amt
		// and unit drive the proration above.
		knsql.append(" and t.cardid is not null and h2.confirmno is null");
		knsql.append(" and h.refdate >= ?fromdate and h.refdate <= ?todate ");
		knsql.append(" and d.confirmdate >= ?fromdate and d.confirmdate <= ?todate ");
		knsql.append(" and h2.refdate >= ?fromdate and h2.refdate <= ?todate ");
		// Each header h is tied to its detail d by date, order number, confirm number, sequence
		// and confirm time.
		knsql.append(" and h.refdate = d.confirmdate and h.orderno = d.suborderno ");
		knsql.append(" and h.confirmno = d.confirmno and h.orderseqno = d.orderseqno ");
		knsql.append(" and h.confirmtime = d.confirmtime ");
		knsql.append(" and h.reftype = h2.reftype and h.refdate = h2.refdate ");
		knsql.append(" and h.refno = h2.refno ");
		knsql.append(" and h.custcode=t.custcode ");
		knsql.append(" and h.sharecode=ts.sharecode ");
		knsql.append(" and h.sharecode=tsp.sharecode ");
		knsql.append(" into temp tmp_jtrade1 with no log; " );
		knsql.setParameter("fromdate", getBeginning()==null ? getDoDate() : getBeginning());
		knsql.setParameter("todate", getDoDate());

		dumpLog(knsql.getSQL());
		dumpLog("fromdate = " + (getBeginning()==null ? getDoDate() : getBeginning())  );
		dumpLog("todate = " + getDoDate());
		
		knsql.executeUpdate(connection);
		
		knsql.clear();
		knsql.append(" create index  tmp_jtrade1_refno on tmp_jtrade1 (reftype, refdate, refno, confirmno); ");
		knsql.executeUpdate(connection);
		
		knsql.clear();	
		// Unconfirmed orders not already in tmp_jtrade1
		knsql.append(" select t.cardid,h.custcode,t.custtype,h.account,h.custacct,t.personcode, ");
		// Unconfirmed rows take units, price and amt from the header itself.
		knsql.append(" h.reftype,h.refdate,h.refno,h.orderno,h.sharecode,h.openunit,h.unit, ");
		// A constant confirmno of 0 and putthrough '0' stand in for the missing fill, so
		// putthrough is stored as NO.
		knsql.append(" h.price,h.amt,h.ordertime, 0 as confirmno,h.confirmtime,'0' as putthrough,h.trxmktid mktid, ");
		knsql.append(" t.branch,h.trxteamid teamid,h.xchgmkt, ts.sharetype,tsp.avgprice,tsp.closeprice ");
		knsql.append(" from htr h, tct t, outer tmp_tsp tsp,outer temp_sharetype ts ");
		knsql.append(" where h.confirmno is  null ");
		knsql.append(" and t.cardid is not null ");
		knsql.append(" and h.refdate >= ?fromdate and h.refdate <= ?todate ");
		// Skips any reference that already has a confirmed fill in tmp_jtrade1, comparing the
		// concatenated reftype, refdate and refno.
		knsql.append(" and reftype||refdate||refno not in (select distinct reftype||refdate||refno from tmp_jtrade1 ) ");
		knsql.append(" and h.custcode=t.custcode ");
		knsql.append(" and h.sharecode=ts.sharecode ");
		knsql.append(" and h.sharecode=tsp.sharecode ");
		knsql.append(" into temp tmp_jtrade2 with no log; " );
		knsql.setParameter("fromdate", getBeginning()==null ? getDoDate() : getBeginning());
		knsql.setParameter("todate", getDoDate());

		dumpLog(knsql.getSQL());
		dumpLog("fromdate = " + (getBeginning()==null ? getDoDate() : getBeginning())  );
		dumpLog("todate = " + getDoDate());
		
		knsql.executeUpdate(connection);
		
		knsql.clear();
		knsql.append(" create index  tmp_jtrade2_refno on tmp_jtrade2 (reftype, refdate, refno); ");
		knsql.executeUpdate(connection);
		
		knsql.clear();
		
		knsql.append(" select * ");
		knsql.append(" from tmp_jtrade1 ");
		// UNION, not UNION ALL, also drops rows that are identical across the two tables.
		knsql.append(" union ");
		knsql.append(" select * ");
		knsql.append(" from tmp_jtrade2; ");
		
		return knsql.executeQuery(connection);
	}

	
	
	
	
	/**
	 * Sums the cost per sell reference (outdate and outno, for outtype SE) that has an unconfirmed
	 * SE header in the range, then caches each sum in costliness_H.
	 */
	public void retriveMCSDtoHash(Connection connection,String avg_cost) throws Exception {
		
		KnSQL knsql = new KnSQL(this);
		knsql.clear();
		if (avg_cost!=null && avg_cost.equalsIgnoreCase("true")) {
			knsql.append(" select sum(matcost) as costliness ,outdate,outno from mcsd m, htr h");
			dumpLog(" select sum(matcost) as costliness ,outdate,outno from mcsd m, htr h ");
		}else {
		knsql.append(" select sum(matinamtmake) as costliness ,outdate,outno from mcsd m, htr h  ");
		dumpLog(" select sum(matinamtmake) as costliness ,outdate,outno from mcsd m, htr h  ");    
		}
		
		knsql.append(" where m.outtype = 'SE' and h.reftype='SE' ");
		knsql.append(" and m.outdate >= ?fromdate and m.outdate <= ?todate");
		knsql.append(" and h.refdate >= ?fromdate and h.refdate <= ?todate");
		knsql.append(" and m.outno = h.refno ");
		knsql.append(" and m.outdate = h.refdate ");
		knsql.append(" and h.confirmno is null ");
		knsql.append(" group by outdate,outno ");
	
		knsql.setParameter("fromdate", getBeginning()==null ? getDoDate() : getBeginning());
		knsql.setParameter("todate",getDoDate());
		ResultSet rs = knsql.executeQuery(connection);
		BigDecimal costliness = new BigDecimal(0);
		String outno = "";
		while (rs.next()) {	
			outno = rs.getString("outno");
			// A null sum is stored as zero, so the reference still gets a map entry.
			if (rs.getString("costliness")==null) {
				costliness = new BigDecimal(0);
			}else {		
				costliness = new BigDecimal(rs.getString("costliness"));
			}
			// Rows with a null or empty outno are skipped, and a repeated key replaces the earlier
			// value.
			if (outno!=null && !outno.equals("")) {
				costliness_H.put(formater.formatDate(rs.getDate("outdate"),"yyyyMMdd") + outno, costliness);
			}
		}
		rs.close();
		dumpLog("debug", "#########Hash costliness =  " + costliness_H);
	}

}
