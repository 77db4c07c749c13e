/*
 * Rebuilds the jpayment rows for a date window that runs from the beginning date, or from the
 * do-date when no beginning is set, through the do-date, both ends inclusive. post first deletes
 * the jpayment rows whose paydate lies in that window. It then runs retrieveSBA on the tcomp
 * connection and turns each result row into one insert through insertJPAYMENT on the oper
 * connection. paydate is filled from the query's effdate, and the query filters on the same
 * window, so a rerun for the same dates replaces the window's rows. Each method clears the KnSQL
 * it gets from getKnSQL before building its statement.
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

public class KYFC003S extends SubPostTemplate {
    
    public KYFC003S(){
        super("KYFC003S");
    }    

    /**
     * Removes every jpayment row whose paydate is in the window and returns the row count from
     * executeUpdate. The bounds are logged so that a run can be matched to what it cleared.
     */
    public int deleteJPAYMENT(Connection operConn) throws Exception{
        KnSQL sql = this.getKnSQL();
        sql.clear();                 

        String dateStr = getDoDate().toString();
        dateStr = BeanUtility.replace(dateStr,"-","")+"00000000";
        Date nextdate = util.plusDate(this.getDoDate(),1);
        String dateStr2 = new java.sql.Date(nextdate.getTime()).toString();
        dateStr2 = BeanUtility.replace(dateStr2,"-","")+"00000000";
        sql.append("delete from jpayment where paydate >= ?fromdate and paydate <= ?todate");
        sql.setParameter("fromdate",this.getBeginning() == null ? this.getDoDate() : this.getBeginning());
        sql.setParameter("todate",this.getDoDate());

        this.dumpLog(sql.getSQL());
        this.dumpLog("fromdate = "+(this.getBeginning() == null ? this.getDoDate() : this.getBeginning()));
        this.dumpLog("todate = "+this.getDoDate());

        return sql.executeUpdate(operConn);                
    }               
    
    public String fetchVersion(){
        return super.fetchVersion()+KYFC003S.class+"="+"$Revision$"+"\n";
    }                
    
    /**
     * Writes one jpayment row from the current position of rs, which the caller has already
     * advanced; this method only reads rs and never moves it. recnum becomes recno. Any SQL or
     * number-parse failure propagates to post.
     */
    public int insertJPAYMENT(Connection operConn,Connection tcompConn,ResultSet rs,String recnum) throws Exception{

        this.fired("insert JPAYMENT " +recnum);

        KnSQL sql2 = this.getKnSQL();
        sql2.clear();

        sql2.append("insert into jpayment ( recno,cardid,custcode,custtype,account,accttype,kyctype,custbranch, ");
        sql2.append("mktid,teamid,payreftype,payrefdate,payrefno,payreferno,payvalue,paytype,paytypedesc,paydate, ");
        sql2.append("dnreftype,dnrefdate,dnrefno,dnreferno,dnvalue,transtype,tradedate,bankcheqcode,xchgmkt,market, ");
        sql2.append("product,source,transdate,transtime,opendate,cheqowner,bankcode,bankbranchcode,cheqno ");
        sql2.append(") values ( ?recno,?cardid,?custcode,?custtype,?account,?accttype,?kyctype,?custbranch, ");
        sql2.append("?mktid,?teamid,?payreftype,?payrefdate,?payrefno,?payreferno,?payvalue,?paytype,?paytypedesc,?paydate, ");
        sql2.append("?dnreftype,?dnrefdate,?dnrefno,?dnreferno,?dnvalue,?transtype,?tradedate,?bankcheqcode,?xchgmkt,?market, ");
        sql2.append("?product,?source,?transdate,?transtime,?opendate,?cheqowner,?bankcode,?bankbranchcode,?cheqno) ");

        sql2.setParameter("recno",recnum);
        sql2.setParameter("cardid",(null==rs.getString("cardid") ? "" : rs.getString("cardid")));
        sql2.setParameter("custcode",rs.getString("custcode"));
        sql2.setParameter("custtype",rs.getString("custtype"));
        sql2.setParameter("account",rs.getString("account"));
        sql2.setParameter("accttype",rs.getString("custacct"));

        // kyctype here, and market and product below, come from PostUtility lookups keyed on the
        // row's personcode and xchgmkt.
        String kyctype = PostUtility.personcodeMapkyctype(rs.getString("personcode"));

        sql2.setParameter("kyctype",kyctype);  

        sql2.setParameter("custbranch",rs.getString("branch"));	  
        sql2.setParameter("mktid",rs.getString("mktid"));	  
        sql2.setParameter("teamid",rs.getString("teamid")); 

        sql2.setParameter("payreftype",rs.getString("rpreftype")); 

        sql2.setParameter("payrefdate",rs.getDate("rprefdate")); 

        sql2.setParameter("payrefno",rs.getString("rprefno")); 

        // The composite reference is built only when type, date and number are all non-null, as
        // type-yyyyMMdd-number. For example, type X with number 15 gives X-, then the date as
        // yyyyMMdd, then -15. Any missing part gives an empty string rather than a partial key.
        if((rs.getString("rpreftype")!=null) && (rs.getString("rprefdate")!=null) && (rs.getString("rprefno")!=null))
            sql2.setParameter("payreferno",rs.getString("rpreftype")+"-"+formater.formatDate(rs.getDate("rprefdate"),"yyyyMMdd")+"-"+rs.getString("rprefno"));
        else
            sql2.setParameter("payreferno","");

        BigDecimal payvalue = new BigDecimal(0);
        // A null or empty payamt is stored as zero. Any other text must parse as a BigDecimal or
        // the insert throws. The value goes through formater.formatDecimal with 6 as its second
        // argument.
        if(rs.getString("payamt") != null && !rs.getString("payamt").equals(""))
            payvalue = new BigDecimal(rs.getString("payamt"));	
        sql2.setParameter("payvalue",formater.formatDecimal(payvalue,6));

        sql2.setParameter("paytype",rs.getString("paytype"));
        sql2.setParameter("paytypedesc",rs.getString("description"));
        sql2.setParameter("paydate",rs.getDate("effdate")); 

        sql2.setParameter("dnreftype",rs.getString("cdreftype"));

        sql2.setParameter("dnrefdate",rs.getDate("cdrefdate")); 

        sql2.setParameter("dnrefno",rs.getString("cdrefno"));

        // Same rule as payreferno, applied to the cd reference.
        if((rs.getString("cdreftype")!=null) && (rs.getString("cdrefdate")!=null) && (rs.getString("cdrefno")!=null))
            sql2.setParameter("dnreferno",rs.getString("cdreftype")+"-"+formater.formatDate(rs.getDate("cdrefdate"),"yyyyMMdd")+"-"+rs.getString("cdrefno"));
        else
            sql2.setParameter("dnreferno","");

        BigDecimal dnvalue = new BigDecimal(0);
        // A null or empty amt becomes zero, as for payvalue.
        if(rs.getString("amt") != null && !rs.getString("amt").equals(""))
            dnvalue = new BigDecimal(rs.getString("amt"));
        sql2.setParameter("dnvalue",formater.formatDecimal(dnvalue,6));

        // Each null half is replaced by one space so that transtype keeps both positions. For
        // example, transtype1 B with transtype2 null gives "B ".
        String t1 = (rs.getString("transtype1") == null ? " " : rs.getString("transtype1"));
        String t2 = (rs.getString("transtype2") == null ? " " : rs.getString("transtype2"));        
        sql2.setParameter("transtype",t1+t2); 
        // tradedate reuses rprefdate, the payment reference date.
        sql2.setParameter("tradedate",rs.getDate("rprefdate")); 
        sql2.setParameter("bankcheqcode",rs.getString("clearbankcode")); 
        sql2.setParameter("xchgmkt",rs.getString("xchgmkt")); 
        String market = PostUtility.xchgmktidMapmarket(rs.getString("xchgmkt"));
        sql2.setParameter("market",market); 

        // markets other than 3 and 7 take the product of market 1
        String product = "";
        // A null or empty xchgmkt leaves product empty. Each lookup is passed a new, empty
        // Hashtable.
        if(rs.getString("xchgmkt") != null && !rs.getString("xchgmkt").equals("")){
            if(rs.getString("xchgmkt").equals("3") || rs.getString("xchgmkt").equals("7"))
                product = PostUtility.xchgmktidMapproduct(rs.getString("xchgmkt"),new Hashtable());
            else
                product = PostUtility.xchgmktidMapproduct("1",new Hashtable());        
        }

        sql2.setParameter("product",product);          
        // source is always the constant SBA.
        sql2.setParameter("source","SBA");     
        // transdate repeats paydate, since both are taken from effdate.
        sql2.setParameter("transdate",rs.getDate("effdate")); 

        // Only the time of day from edittime is kept.
        sql2.setParameter("transtime",rs.getTime("edittime"));
        sql2.setParameter("opendate",rs.getDate("opendate"));
        // cheqowner comes from jcqn.name. The query joins jcqn as outer, so the name can be null
        // when no jcqn row matches.
        sql2.setParameter("cheqowner",rs.getString("name"));
        sql2.setParameter("bankcode",rs.getString("bankcode"));	
        sql2.setParameter("bankbranchcode",rs.getString("bankbranchcode"));
        sql2.setParameter("cheqno",rs.getString("cheqno"));

        return sql2.executeUpdate(operConn);        	
    }  

    /**
     * Runs the delete, then the query, then one insert per row, in that order. This method neither
     * commits nor rolls back, and it returns null.
     */
    public String post(Connection operConn,Connection tcompConn,Connection globalConn) throws Exception{

        // The delete must come first; otherwise it would remove the rows inserted below.
        this.deleteJPAYMENT(operConn);

        // retrieveSBA is given the tcomp connection, while every insert goes to operConn.
        ResultSet rs = this.retrieveSBA(tcompConn);

        // runnum is 1 for the first row and goes up once per row, so recno is the do-date digits
        // followed by runningnum(1), runningnum(2), and so on.
        int runnum = 1;
        long count = 0;     
        while(rs.next()){
            // Checked once per row, before that row's insert, so a cancel stops between inserts.
            this.checkCancelation();

            // record number: do-date without dashes followed by a running number
            String dateStr = getDoDate().toString();
            dateStr = BeanUtility.replace(dateStr,"-","");   
            String recno = dateStr+PostLibrary.runningnum(runnum++);
            try{
                insertJPAYMENT(operConn,tcompConn,rs,recno);
                count ++;
            }catch(Exception e){

                this.dumpLog("Total transaction = "+count);
                // runnum was already incremented for this row, so runnum - 1 is its 1-based
                // position.
                this.dumpLog("error","Error at Line "+(runnum - 1)+" of ResultSet  cardid=["+rs.getString("Cardid")+"] ");
                throw e;
            }
        }

        this.dumpLog("Total transaction = "+count);
        return null;
    }        
	
    /**
     * Returns an open ResultSet over the union of two branches, both filtered to the same window
     * that deleteJPAYMENT clears. post reads it to the end, and nothing here closes it.
     */
    public ResultSet retrieveSBA(Connection operConn) throws Exception{
        KnSQL sql = this.getKnSQL();
        sql.clear();        
        // First branch: jrpm payments not flagged deleted, joined to their cd record in jcdm and
        // to the cheque in jcq, which is not deleted and has an effdate in the window. They are
        // also joined to the pay type in tpy with subtype 1, the account in tcas, the customer in
        // tct with a non-null cardid, and the marketing user in tus.
        sql.append(" (select jrpm.custcode,jrpm.account,jrpm.custacct,jrpm.transtype1,jrpm.transtype2,t.branch,t.mktid,u.teamid,jrpm.rpreftype, ");
        sql.append(" t.cardid,t.custtype,t.personcode,jcq.paytype,tpy.description,jrpm.rprefdate,jrpm.rprefno, ");
        sql.append(" jrpm.payamt,jrpm.cdreftype,jrpm.cdrefdate,jrpm.cdrefno,jcq.clearbankcode,jrpm.xchgmkt, ");
        sql.append(" c.amt,jcq.effdate,jcq.edittime,jcq.bankcode,jcq.bankbranchcode,jcq.cheqno,jcqn.name,tcas.opendate  ");
        sql.append(" from jrpm ,jcdm c,tct t,tus u,jcq ,outer jcqn ,tcas ,tpy ");
        sql.append(" where jrpm.cdreftype=c.cdreftype  ");
        sql.append(" and jrpm.cdrefdate=c.cdrefdate ");
        sql.append(" and jrpm.cdrefno=c.cdrefno ");
        sql.append(" and jrpm.delflag='0' ");
        sql.append(" and jcq.delflag='0' ");
        sql.append(" and tpy.subtype ='1'  ");
        // The PAYMENT filter text is appended verbatim to the first branch only. A null or empty
        // value adds nothing; any other text must read as a continuation of that where clause.
        String filterQSL = PostUtility.readQSL("PAYMENT");
        if(filterQSL != null && !filterQSL.equals(""))    
            sql.append("  "+filterQSL);         

        sql.append(" and jrpm.account =tcas.account  ");
        sql.append(" and jrpm.xchgmkt=tcas.xchgmkt ");

        sql.append(" and jrpm.rpreftype=jcq.rpreftype  ");
        sql.append(" and jrpm.rprefdate=jcq.rprefdate ");
        sql.append(" and jrpm.rprefno=jcq.rprefno  ");
        // jcqn is listed as outer, so these three conditions do not drop payments that have no
        // jcqn row. For such payments, name is null.
        sql.append(" and jrpm.rpreftype=jcqn.rpreftype  ");
        sql.append(" and jrpm.rprefdate=jcqn.rprefdate ");
        sql.append(" and jrpm.rprefno=jcqn.rprefno  ");
        sql.append(" and jcq.effdate >= ?fromdate and jcq.effdate <= ?todate "); 
        sql.append(" and jcq.paytype=tpy.paytype ");
        sql.append(" and jrpm.custcode=t.custcode ");
        sql.append(" and t.cardid is not null "); 
        sql.append(" and t.mktid=u.userid ");         
       	
        // This is a union, not a union all, so identical rows from the two branches appear only
        // once.
        sql.append(" )union(");
        	
        // Second branch: not-deleted jcdm records of subtype 1, due in the window, that have no
        // matching jrpm payment. Payment-side columns are blank, payamt is 0 and duedate is
        // returned as effdate, so these rows get paydate and transdate from duedate.
        sql.append(" select c.custcode,c.account,c.custacct,'' transtype1,'' transtype2,t.branch,t.mktid,u.teamid,'' rpreftype, ");
        sql.append(" t.cardid,t.custtype,t.personcode,'' paytype,'' description,cast('' as date) rprefdate, ");
        sql.append(" '' rprefno,cast(0 as decimal(16,0)) payamt,c.cdreftype,c.cdrefdate,c.cdrefno,");
        sql.append(" '' clearbankcode,c.xchgmkt,c.amt,c.duedate as effdate,c.edittime,'' bankcode,'' bankbranchcode,");
        sql.append(" '' cheqno,'' name,tcas.opendate ");
        sql.append(" from jcdm c,tct t,tus u,tcas ");
        sql.append(" where not exists (select custcode from  jrpm   ");
        sql.append(" where c.cdreftype=jrpm.cdreftype  "); 
        sql.append(" and c.cdrefdate=jrpm.cdrefdate");
        sql.append(" and c.cdrefno=jrpm.cdrefno ) ");
        sql.append(" and c.delflag='0'  ");

        sql.append(" and c.duedate >= ?fromdate and c.duedate <= ?todate");
        sql.append(" and c.account =tcas.account   ");
        sql.append(" and c.xchgmkt=tcas.xchgmkt ");
        sql.append(" and c.custcode = t.custcode  ");
        sql.append(" and c.subtype='1' ");
        sql.append(" and t.mktid=u.userid ) ");
        
        // fromdate falls back to the do-date when no beginning is set, which gives a one-day
        // window.
        sql.setParameter("fromdate",this.getBeginning() == null ? this.getDoDate() : this.getBeginning());
        sql.setParameter("todate",this.getDoDate());

        this.dumpLog(sql.getSQL());
        this.dumpLog("fromdate = "+(this.getBeginning() == null ? this.getDoDate() : this.getBeginning()));
        this.dumpLog("todate = "+this.getDoDate());

        return sql.executeQuery(operConn);                 
    }                   
    
}
