/*
 * Archives and purges old rows from the tables listed in configuration. post first loads the
 * tcmnprm command-parameter map, then scans every tcddd expression. checkNumDate turns each
 * function-call token into a day count and keeps the largest in MaxDays. The cutoff is
 * util.getBankDate applied to the run date with minus MaxDays. Rows of each configured table with
 * transdate on or before that cutoff are copied to its history table and then deleted.
 * retrieveTCMNPRM must run before retrieveTCDDD, because checkNumDate reads the map it fills.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.kyc.util.KYCConfig;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class KYFP003S extends com.fs.dev.post.SubPostTemplate {
	 public KYFP003S(){
	 	super("KYFP003S");
	 }

	 /**
	  * Maps a command name to a Hashtable of paramno to paramid, filled by retrieveTCMNPRM.
	  */
	 private Hashtable hash_tcmnprm				=	new Hashtable();	
	 /**
	  * Largest day count found so far. It starts at 0 and only grows, so with no matching
	  * expressions the offset is zero.
	  */
	 private BigDecimal MaxDays					=	new BigDecimal(0);
	 
	 /**
	  * Element 0 of vec is the command name and the following elements are its arguments in order,
	  * so a paramno is an argument's position. For example, with CMD mapping paramno 1 to
	  * MthNotTrans, the vector [CMD, 2] gives 2 × 25 = 50 days.
	  */
	 public void checkNumDate(Vector vec) throws Exception {
		Hashtable hash;   
		String paramno,paramid;
		int i_paramno;
		String command,data_param;
		BigDecimal exdays=new BigDecimal(0);
		Enumeration e_paramno;
		
		command=(String) vec.get(0);
		
		dumpLog("debug","==============VEC==========  "+vec );
		
		//contains Command Name that Matched with Table tcmnprm
		if (hash_tcmnprm.containsKey(command)) {

			//paramno -> paramid of this command from Table tcmnprm
			hash = (Hashtable) hash_tcmnprm.get(command);
			dumpLog("debug","==============hash==========  "+hash );
			
			//we'll use LOOP for get data from Hash
			e_paramno=hash.keys();
			while (e_paramno.hasMoreElements()) {
				paramno=(String) e_paramno.nextElement();
				dumpLog("debug","==============paramno==========  "+paramno );
				paramid=(String) hash.get(paramno);
				dumpLog("debug","==============paramid==========  "+paramid );
				// A paramno with surrounding spaces still parses, but a non-numeric one throws
				// NumberFormatException.
				i_paramno=Integer.parseInt(paramno.trim());
				
				data_param=(String) vec.get(i_paramno);

				dumpLog("debug","paramid.equals('VerifyDays')  "+paramid.equals("VerifyDays") );
				dumpLog("debug","paramid.equals('MthNotTrans')  "+paramid.equals("MthNotTrans") );
				dumpLog("debug","paramid.equals('AFOpenAcct')  "+paramid.equals("AFOpenAcct") );

				//Set Value Condition in CASE Add more Here !!!!!!
				if(paramid.equals("VerifyDays")){
				
					exdays=new BigDecimal(data_param);
				
				}else if(paramid.equals("MthNotTrans") ){
					
					exdays=new BigDecimal(data_param);
					exdays=exdays.multiply(new BigDecimal("25"));
										
				}else if(paramid.equals("AFOpenAcct") ){
					
					exdays=new BigDecimal(data_param);
											
				}
				
				dumpLog("debug","MaxDays  "+MaxDays+"===exdays==  "+exdays);
				// compareTo gives -1 only when MaxDays is smaller, so MaxDays keeps the maximum
				// and equal values leave it unchanged.
				if(MaxDays.compareTo(exdays) == -1){
					dumpLog("debug","==============COMMAND==========  "+command );
					dumpLog("debug","==============MAXDAYS==========  "+exdays );
					MaxDays=exdays;
				}
				
				
			}

		}else {
			// PERIOD(n,M) counts n months as 25 days each, and PERIOD(n,D) counts n days. Any
			// other unit leaves exdays at 0, which can never raise MaxDays.
			if (command.equals("PERIOD") ){
				
				String param1=(String) vec.get(1);
				String param2=(String) vec.get(2);
				
				if(param2.equals("M")){
					exdays=new BigDecimal(param1);
					exdays=exdays.multiply(new BigDecimal("25"));
				
				}else if(param2.equals("D")){
					exdays=new BigDecimal(param1);
				}
				dumpLog("debug","MaxDays  "+MaxDays+"===exdays==  "+exdays);
				if(MaxDays.compareTo(exdays) == -1){
					dumpLog("debug","==============COMMAND==========  "+command );
					dumpLog("debug","==============MAXDAYS==========  "+exdays );
					MaxDays=exdays;
				}
			}
		}
	}
	 // moves rows up to the cutoff date into the history table (H + table name without its first letter)
	 public void deleteAndInsert(Connection connection,String table,java.sql.Date transdate_before) throws Exception{
		// Table "Xabc" archives to "Habc". The insert runs before the delete, on the same
		// connection and with the same cutoff, so rows are copied before removal. One KnSQL is
		// cleared and reused for both statements.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append("insert into H"+table.substring(1)+" select * from "+table+" ");
		knsql.append(" where transdate<=?transdate ;");
		knsql.setParameter("transdate", transdate_before);
		dumpLog(knsql.getSQL());
		dumpLog("transdate = "+transdate_before);
		knsql.executeUpdate(connection);
	
		knsql.clear();
		knsql.append("delete from "+table+" where transdate<=?transdate ; ");
		knsql.setParameter("transdate", transdate_before);
		dumpLog(knsql.getSQL());
		dumpLog("transdate = "+transdate_before);
		knsql.executeUpdate(connection);

	 }
	 public String fetchVersion(){
	 	return super.fetchVersion()+ KYFP003S.class +"=$Revision$\n";
	 }
	 public String post(Connection privateConn,Connection centerConn,Connection globalConn) throws Exception {
		
		retrieveTCMNPRM(privateConn);
		retrieveTCDDD(privateConn);
		java.util.Date transdate_before;
		
		// The negative offset moves back from the run date. intValue drops any fraction of
		// MaxDays.
		transdate_before=util.getBankDate(getDoDate(),-MaxDays.intValue(),"DATE");
		java.sql.Date transdate_before_sql=new java.sql.Date(transdate_before.getTime());

		// A comma-separated table list from KYCpostconfig.xml. Tables are processed in list order,
		// with a cancellation check before each one.
		String table=KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP003","TORNDATA");
		
		String table_name[]=BeanUtility.split(table,",");
		int i=0;
		for(i=0;i<table_name.length;i++){
			checkCancelation();
			deleteAndInsert(privateConn,table_name[i],transdate_before_sql);
		}
		return null;
	}
        /**
         * Splits on whitespace, so a call must contain no spaces to be seen whole. A token
         * qualifies when it is not an operator, does not start with a digit, and contains "(". For
         * example, "PERIOD(6,M)" becomes [PERIOD, 6, M].
         */
        public void retrieveCommandtoVec(String expression)throws Exception{
        StringTokenizer st=	new StringTokenizer(expression);
		Vector vec;
        String strtemp="";
        String operators = " ( , ) , and , or , <= , >= , == , < , > , ! ";
		String digits = " 0 , 1 , 2 , 3 , 4 , 5 , 6 , 7 , 8 , 9 ";
              
		while (st.hasMoreTokens())	{
			strtemp=st.nextToken();
			dumpLog("debug","STRTEMP :"+strtemp);
			// a function call token such as NAME(arg,arg) that is neither an operator nor a number
	  	  	if(operators.indexOf(" "+strtemp+" ") == -1 && digits.indexOf(" "+strtemp.substring(0,1)+" ") == -1 && strtemp.indexOf("(") > -1 ) {
				strtemp=BeanUtility.replace(strtemp,"("," ");
				strtemp=BeanUtility.replace(strtemp,")"," ");
				strtemp=BeanUtility.replace(strtemp,","," ");
				vec=subStringToVector(strtemp);
				
				dumpLog("debug","VEC2 :"+vec);
					checkNumDate(vec);
				}
			}
		
	}
    /**
     * Every tcddd expression is scanned, and the itemno order does not change the resulting
     * maximum.
     */
    public void retrieveTCDDD(Connection _connection)throws Exception{
			KnSQL knsql = getKnSQL();
			knsql.clear();
			knsql.append("Select * from tcddd order by itemno ");
			dumpLog(knsql.getSQL());
			ResultSet rs = knsql.executeQuery(_connection);
			while (rs.next()){
				rs.getString("itemno");
				retrieveCommandtoVec(rs.getString("expression"));
			}
			rs.close();
	}

    /**
     * Relies on the order by command: consecutive rows of one command form one inner table, which
     * is stored when the command changes and once more after the loop. For example,
     * (A,1,VerifyDays), (A,2,AFOpenAcct), (B,1,MthNotTrans) gives A→{1,2} and B→{1}. With no rows,
     * an empty table is stored under "".
     */
    public Hashtable retrieveTCMNPRM(Connection _connection)throws Exception{

		KnSQL knsql = getKnSQL();

		knsql.clear();
			knsql.append(" select command,paramno,paramid  ");
			knsql.append(" from tcmnprm  ");
			knsql.append(" where paramid in ('VerifyDays','MthNotTrans','AFOpenAcct')");
			knsql.append(" order by command,paramno ");
		dumpLog(knsql.getSQL());
		ResultSet rs = knsql.executeQuery(_connection);
		String oldcommand = "";
		String newcommand = "";
		Hashtable hash_temp  = new Hashtable();
		while(rs.next()){
			newcommand = rs.getString("command");         
			if(!newcommand.equals(oldcommand) && !oldcommand.equals("")){
				hash_tcmnprm.put(oldcommand,hash_temp);
				hash_temp = new Hashtable();
				oldcommand = newcommand;
				hash_temp.put(rs.getString("paramno"),rs.getString("paramid"));
	        }else{
	        		hash_temp.put(rs.getString("paramno"),rs.getString("paramid"));
	        		oldcommand = newcommand;        
	        }                  
		}
		rs.close();
		hash_tcmnprm.put(oldcommand,hash_temp);        
		   
	
			return hash_tcmnprm;

	}
    /**
     * Whitespace-separated tokens, kept in their original order.
     */
    public Vector subStringToVector(String str)throws Exception {
        StringTokenizer st=	new StringTokenizer(str);
        Vector vec=new Vector();
              
			while (st.hasMoreTokens())	{
				vec.add(st.nextToken());
			}
			return vec;
	}
}
