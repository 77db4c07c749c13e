/*
 * Runs a batch KYC risk review. It picks the customers that are due because a reference list
 * changed after their last post, flags each risk for the customer and every related person through
 * ValidateRiskGroup, and classifies a new risk group. It then writes a jurg row and its ljurg log
 * whenever that group differs from the stored one. post drives the flow: it loads change dates and
 * lookup tables into fields, runs listRiskGroup, questionnaireRiskGroup and the jurg writers for
 * each customer, stamps mkyc.postdate, and calls clear so the per-customer flag arrays restart at
 * zero. Related-person hits also rewrite tcustperson.riskreason and log before and after rows in
 * ltcustperson. After the loop, sendMail builds an HTML table of the changes and mails it through
 * a template found in tmail and tmailbody.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.DBLog;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.post.SubPostTemplate;
import com.fs.kyc.library.ValidateRiskGroup;
import com.fs.kyc.util.KYCConfig;
import com.fs.smarte.SmarteUtil;
import com.fs.smarte.mail.MailSMTP;
import com.fs.smarte.mail.QueryEmail;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance serves one post run: postDate, postTime and beginDate are fixed when the object is
 * built, and post sets the lookup tables to null when it ends.
 */
public class KYFP100S extends SubPostTemplate {

	/**
	 * Supplies the KYFP100 settings: maxcustomer is read in the constructor and sendmailfordaily
	 * in sendMail.
	 */
	private  KYCConfig config = new KYCConfig();
	/**
	 * Written as loguserid on ljurg rows; obtain replaces it with the parent post's userid.
	 */
	private  String userid = "post";           //Automatic Post by System
	/**
	 * Written as loguserbranch on ljurg rows; empty unless obtain copies it from a KYFP100 parent.
	 */
	private  String branch = "";

	/**
	 * Does every single-value risk test in listRiskGroup and the final classification in
	 * questionnaireRiskGroup.
	 */
	private  ValidateRiskGroup valid = new ValidateRiskGroup();
	/**
	 * Customer flags, where 1 means a hit. Slots 0 to 4 hold card ID, name, country, occupation
	 * and political risk as set by listRiskGroup. Slot 5 (launder) and slot 6 (STR report) are set
	 * by questionnaireRiskGroup from the classification result.
	 */
	private  int[] G_customer = new int[7];  //risk global
	/**
	 * Spouse flags, with the same first five slots as G_customer; getCauseRisk and getPersonRisk
	 * read slot i of every role array for one cause.
	 */
	private  int[] G_spouse = new int[5];  //risk global
	/**
	 * Beneficial owner flags (person type B), copied from the psn array in listRiskGroup.
	 */
	private  int[] G_bnfOwner = new int[5];  //risk global
	/**
	 * Authorised person flags (person type A), copied from the psn array in listRiskGroup.
	 */
	private  int[] G_authPerson = new int[5];  //risk global
	/**
	 * Controlling person flags (person type C), copied from the psn array in listRiskGroup.
	 */
	private  int[] G_controlPerson = new int[5];  //risk global
	/**
	 * Committee flags (person type P), copied from the psn array in listRiskGroup.
	 */
	private  int[] G_commPerson = new int[5];  //risk global
	/**
	 * Shareholder flags from the tcustpsnd rows of type S; each hit sets its slot directly, so a
	 * slot shows whether any shareholder had that risk.
	 */
	private  int[] G_shareholder = new int[5];  //risk global

	/**
	 * Maps a card ID to a Vector of cross-market country codes, filled once per run by
	 * retrieveTCUSTXMKT.
	 */
	private  Hashtable G_tcustxmkt = new Hashtable();  //Trade Xmkt global
	/**
	 * Maps a card ID to a Vector of address country codes; listRiskGroup and getCountryType read
	 * it.
	 */
	private  Hashtable G_tcustaddr = new Hashtable();  //Trade Addr global
	/**
	 * Maps a card ID to a Vector of Hashtables, one per related-person row, kept in persontype
	 * then psncardid order.
	 */
	private  Hashtable G_tcustpsn = new Hashtable();  //Trade Psn global
	/**
	 * Maps a card ID to a Vector of shareholder row Hashtables, whose person card ID sits under
	 * the key psndcardid.
	 */
	private  Hashtable G_tcustpsnd = new Hashtable();  //Trade Psnd global
	/**
	 * Maps a country code to its type as text; getCountryType parses that text as an integer.
	 */
	private  Hashtable G_tcty = new Hashtable();  //type global

	/**
	 * Newest logeditdate in ltscl. Together with the next three dates it decides in
	 * retrieveKYCPerson which customers are due; it stays null if the log table has no rows.
	 */
	private  Date dateLTSCL = null;
	private  Date dateLTOCP = null;
	private  Date dateLTCTY = null;
	private  Date dateLTPOLITICAL = null;

	/**
	 * New group from the last classification; post treats an empty value as no change.
	 */
	private  String G_newriskgroup="";
	/**
	 * Questionnaire risk text from the classification; a nonblank value adds Questionnairerisk to
	 * the causes.
	 */
	private  String G_questionnairerisk="";
	/**
	 * Rule risk text from the classification; a nonblank value adds Rulerisk to the causes.
	 */
	private  String G_rulerisk="";
	/**
	 * Prefix of the form db@server: that goes in front of reference table names, so queries run on
	 * kycConn can reach those tables. It is computed when the object is built.
	 */
	private  String G_refconn = getDomainDB("REFERENCE_URL");
	/**
	 * Maps a placeholder name to its value for the mail template; sendMail fills it and
	 * replaceDetail reads it.
	 */
	private  java.util.Hashtable Hashtexts;
	/**
	 * Holds the mail setup row as strings. setDataToParameter fills it and getDisclaimer adds to
	 * it; beSendmail and toSendMail read it.
	 */
	private  java.util.Hashtable HashResultSet;
	/**
	 * Run date as dd/MM/yyyy text, used for the DATE placeholder of every mail event.
	 */
	private  String beginDate = util.formatDateTime(BeanUtility.getCurrentDate(),"dd/MM/yyyy");
	/**
	 * Review and post date of the run. It is written to jurg, ljurg and mkyc, and it selects
	 * today's rows for the mail.
	 */
	private  java.sql.Date postDate = BeanUtility.getCurrentDate();
	private  java.sql.Timestamp postTime = BeanUtility.getCurrentTimestamp();
	/**
	 * Counts customers whose group changed; sendMail compares it with G_maxcust.
	 */
	private  int C_jurg=0;
	/**
	 * Upper bound on changed customers for a detailed mail; when C_jurg exceeds it, sendMail sends
	 * the ERROR event instead.
	 */
	private  int G_maxcust=100;
	/**
	 * Maps a card ID to its approver, filled by retrieveJURG; a card ID with several approvers
	 * keeps the last one read.
	 */
	private  Hashtable approver = new Hashtable();

	public KYFP100S() {
		super("KYFP100S");
		try {
			// A missing tag or a non-numeric value makes parseInt throw inside the try, which
			// leaves G_maxcust at 100.
			String maxstr = config.getElementByTag("KYFP100", "maxcustomer");
			G_maxcust = Integer.parseInt(maxstr);
		}catch (Exception ex) {}
	}

	private void beSendmail(Connection refConn)throws Exception{
		// An empty recipient list ends the method before the disclaimer query, so nothing is sent.
		String mailto = (String)HashResultSet.get("toemail");
		if (mailto.equals("")){
			return;
		}
		// Must run before the reads below, because it adds the disclaimer key to HashResultSet.
		getDisclaimer(refConn);
		String subject = (String)HashResultSet.get("subject");
		String mailfrom = "";
		String mailcc = (String)HashResultSet.get("ccemail");
		String detail = (String)HashResultSet.get("mailbody");
		String disclaimer =(String)HashResultSet.get("disclaimer");
		String postscript = "";
		String fromwhom = (String)HashResultSet.get("fromwhom");
		// A fromwhom of "3" sends from the template's own fromother address; any other value sends
		// from the global FROMADMIN address. The chosen sender is appended under the postscript
		// after a <br>.
		if (fromwhom.equals("3")){
			mailfrom = (String)HashResultSet.get("fromother");
			postscript = (String)HashResultSet.get("postscript")+"<br>"+(String)HashResultSet.get("fromother");
		}else{
			mailfrom = (String)GlobalVariable.getVariable("FROMADMIN");
			postscript = (String)HashResultSet.get("postscript")+"<br>"+(String)GlobalVariable.getVariable("FROMADMIN");
		}
		Trace.debug("====================== Mail Body =======================");
		Trace.debug("Subject : "+subject);
		Trace.debug("From E-mail : "+mailfrom);
		Trace.debug("To E-mail : "+mailto);
		Trace.debug("CC E-mail : "+mailcc);
		Trace.debug("Detail : "+detail);
		Trace.debug("Disclaimer : "+disclaimer);
		Trace.debug("Post Script : "+postscript);
		dumpLog("====================== Mail Body =======================");
		dumpLog("Subject : "+subject);
		dumpLog("From E-mail : "+mailfrom);
		dumpLog("To E-mail : "+mailto);
		dumpLog("CC E-mail : "+mailcc);
		dumpLog("Detail : "+detail);
		dumpLog("Disclaimer : "+disclaimer);
		dumpLog("Post Script : "+postscript);
		Trace.debug("====================== Sending Mail =======================");
		dumpLog("====================== Sending Mail =======================");

		// The eight-argument call is used only for a nonblank disclaimer; otherwise the shorter
		// call leaves the disclaimer part out.
		MailSMTP mailsmtp = new MailSMTP();
		if (disclaimer != null && !disclaimer.equals("")){
			mailsmtp.SendMailSMTP( mailfrom, mailto, mailcc, "", subject, detail, postscript, disclaimer );
		}else{
			mailsmtp.SendMailSMTP( mailfrom, mailto, mailcc, "", subject, detail, postscript );
		}
	}

	/**
	 * Use this method to convert null string and trim space
	 * @return String - converted String
	 * @param String - Original String value
	 */
	public String checkNull(String value) throws Exception{
		// Every string read from a result set passes through here, so lookups and comparisons use
		// trimmed values; for example, "  A1 " becomes "A1".
		String result= "";
		if(value != null) result = value.trim();
		return result;
	}

	public void clear()throws Exception{
		// post calls this after each customer. Without the reset, a hit would carry into the
		// causes and person risks of every later customer.
		int i=0;
		for (i=0; i < G_customer.length; i++){
			G_customer[i] = 0;
		}
		for (i=0; i < G_spouse.length; i++){
			G_spouse[i] = 0;
		}
		for (i=0; i < G_bnfOwner.length; i++){
			G_bnfOwner[i] = 0;
		}
		for (i=0; i < G_authPerson.length; i++){
			G_authPerson[i] = 0;
		}
		for (i=0; i < G_controlPerson.length; i++){
			G_controlPerson[i] = 0;
		}
		for (i=0; i < G_commPerson.length; i++){
			G_commPerson[i] = 0;
		}
		for (i=0; i < G_shareholder.length; i++){
			G_shareholder[i] = 0;
		}
		G_newriskgroup="";
		G_questionnairerisk = "";
		G_rulerisk = "";

	}

 	/**
	 * @return String - return String to identify the version of this source code
	 */
	public String fetchVersion(){
		// Adds this class and its revision keyword to the parent's version text.
		return super.fetchVersion() + KYFP100S.class + "=$Revision$\n";
	}

	/**
	 * Use this method to get this post's current branch
	 * @return String : current branch
	 */
	public String getBranch(){
		return branch;
	}

	public String getCauseRisk() throws Exception{
		// Builds a comma list of causes. A cause is listed when any role has 1 in its slot;
		// questionnaire and rule risk follow when their text is nonblank, then the customer-only
		// launder and STR flags. Example: G_customer[2]=1, G_spouse[4]=1 and G_rulerisk "R1" give
		// ",Countryrisk,Politicalrisk,Rulerisk", and cutting the leading comma gives
		// "Countryrisk,Politicalrisk,Rulerisk".
		String result = "";
		if (G_customer[0] ==1 || G_spouse[0] ==1 || G_bnfOwner[0] ==1 || G_authPerson[0]==1 || G_controlPerson[0]==1 || G_commPerson[0]==1 || G_shareholder[0]==1)
			result += ","+"Cardidrisk";
		if (G_customer[1] ==1 || G_spouse[1] ==1 || G_bnfOwner[1] ==1 || G_authPerson[1]==1 || G_controlPerson[1]==1 || G_commPerson[1]==1 || G_shareholder[1]==1)
			result += ","+"Namerisk";
		if (G_customer[2] ==1 || G_spouse[2] ==1 || G_bnfOwner[2] ==1 || G_authPerson[2]==1 || G_controlPerson[2]==1 || G_commPerson[2]==1 || G_shareholder[2]==1)
			result += ","+"Countryrisk";
		if (G_customer[3] ==1 || G_spouse[3] ==1 || G_bnfOwner[3] ==1 || G_authPerson[3]==1 || G_controlPerson[3]==1 || G_commPerson[3]==1 || G_shareholder[3]==1)
			result += ","+"Occupationrisk";
		if (G_customer[4] ==1 || G_spouse[4] ==1 || G_bnfOwner[4] ==1 || G_authPerson[4]==1 || G_controlPerson[4]==1 || G_commPerson[4]==1 || G_shareholder[4]==1)
			result += ","+"Politicalrisk";
		if (!G_questionnairerisk.trim().equals(""))
			result += ","+"Questionnairerisk";
		if (!G_rulerisk.trim().equals(""))
			result += ","+"Rulerisk";
		if (G_customer[5] ==1)
			result += ","+"Launder";
		if (G_customer[6] ==1)
			result += ","+"STRreport";
		if (!result.trim().equals(""))
			result = result.substring(1);
		return result;
	}

	public String getCountryType(String _cardid, String _investCty, String _comCty) throws Exception{
    	// Returns the highest numeric country type, as text, among the investment source country,
    	// the company country and every address country of the card ID.
    	int maxtype = 0;
    	String ctycode;
		String ctytype;
		int investtype = 0;
		int comtype = 0;
		int addrtype = 0;
		int i=0;
		Vector vect;

		// Codes missing from G_tcty and blank types both count as 0, and a non-numeric type makes
		// parseInt throw. Example: investment type "2", an unknown company code and address types
		// "1" and "3" give "3".
		if (G_tcty.containsKey(_investCty)) {
	    	ctytype = (String)G_tcty.get(_investCty);
	    	if ((ctytype == null) || (ctytype.trim().equals("")))
	        	investtype = 0;
	    	else
	    	   	investtype = Integer.parseInt(ctytype.trim());
	       	maxtype = Math.max(maxtype,investtype);
		}
		if (G_tcty.containsKey(_comCty)) {
	     	ctytype = (String)G_tcty.get(_comCty);
	       	if ((ctytype == null) || (ctytype.trim().equals("")))
	            	comtype = 0;
	       	else
	           	comtype = Integer.parseInt(ctytype.trim());
	        maxtype = Math.max(maxtype,comtype);
		}
		if (G_tcustaddr.containsKey(_cardid)){
			vect = (Vector)((Vector)G_tcustaddr.get(_cardid)).clone();
	        for (i = 0;i<vect.size();i++) {
	            ctycode = (String)vect.get(i);
	            if (G_tcty.containsKey(ctycode)) {
	            	ctytype = (String)G_tcty.get(ctycode);
	            	if ((ctytype == null) || (ctytype.trim().equals("")))
	            		addrtype = 0;
	            	else
	            		addrtype = Integer.parseInt(ctytype.trim());
	            	maxtype = Math.max(maxtype,addrtype);
		        }
			}
	        // Cloned as in listRiskGroup, so that this clears only the copy and a second kycperson
	        // row with the same cardid still finds its addresses.
	        vect.clear();
	        vect = null;
		}
		// A maximum of 0 and a case with no known country give the same empty text, which becomes
		// the country type passed to classifyRiskGroup.
		if (maxtype==0) return "";
		return maxtype + "";
	}

	/**
	 * Use this method to get data from data recordset, by specifying a string column name
	 * @return String - returned String value  from database
	 * @param String - Column name
	 * @throws Exception - if column name is not found
	 */
	private String getDataColumn(ResultSet rs, String colname)throws Exception{
		Object obj;
		// The reader is chosen by the database type name. Varchar, char and text are read as
		// strings, integer types as their decimal text, clob and blob as their full contents, and
		// any other type through getObject. A null value becomes "" before unicodeToNative
		// converts it.
		ResultSetMetaData rsmeta = rs.getMetaData();

		String coltype = rsmeta.getColumnTypeName(rs.findColumn(colname));
		if (coltype.equalsIgnoreCase("varchar") || coltype.equalsIgnoreCase("char") || coltype.equalsIgnoreCase("text")){
			obj =  rs.getString(colname);
		}else if (coltype.equalsIgnoreCase("int") || coltype.equalsIgnoreCase("integer") || coltype.equalsIgnoreCase("smallint")){
			int rsi = rs.getInt(colname);
			obj = String.valueOf(rsi);
		}else if (coltype.equalsIgnoreCase("byte")){
			obj = rs.getBytes(colname);
		}else if (coltype.equalsIgnoreCase("clob")){
			Clob cob = rs.getClob(colname);
			// getSubString counts from 1, so (1, length) covers the whole clob; the int cast
			// limits it to Integer.MAX_VALUE characters.
			obj = cob.getSubString(1,(int)cob.length());
		}else if (coltype.equalsIgnoreCase("blob")){
			Blob blob = rs.getBlob(colname);
			// The blob bytes are decoded with the platform default charset.
			obj = new String(blob.getBytes(1,(int)blob.length()) );
		}else{
			obj = rs.getObject(colname);
		}

		String dataobj = "";
		Trace.debug(colname+" = "+obj);
        if (obj !=  null){
        	dataobj = (String)obj;
        }
		return BeanUtility.unicodeToNative(dataobj);
	}

	private void getDisclaimer(Connection refConn)throws Exception{
		String disclaimer = "";
		Statement stmt = null;

		try{
			// Opens its own statement on refConn to fetch the company disclaimer, closes it on
			// success, and passes any exception on to the caller.
			stmt = refConn.createStatement();
			disclaimer = QueryEmail.getDisclaimerByCompany(stmt);
			stmt.close();
			Trace.debug("Disclaimer :"+disclaimer);
		} catch(Exception ex){
			throw ex;
		} finally {
			if(stmt != null) stmt = null;
		}
		// The text becomes HTML with line breaks and is stored under disclaimer in HashResultSet.
		// That map must already exist, so this runs only after toQueryData has found a mail setup
		// row. A null disclaimer is stored as "", which sends beSendmail down the shorter call.
		if (disclaimer != null){
			int pos = disclaimer.indexOf("\n");
			String str ;
			String lasts;

			// A "\r" just before each "\n" is removed along with it, so "a\r\nb" and "a\nb" become
			// "a <BR> b". A break at position 0 is dropped without adding a <BR>.
			while (pos >= 0){
				if (pos == 0){
					disclaimer = disclaimer.substring(pos+1);
				}else{
					str = disclaimer.substring(0,disclaimer.charAt(pos-1) == '\r' ? pos-1 : pos);
					lasts = disclaimer.substring(pos+1);
					disclaimer = str + " <BR> "+ lasts;
				}
				pos = disclaimer.indexOf("\n");
			}
			Trace.debug("Disclaimer HTML : "+disclaimer);
			HashResultSet.put("disclaimer",disclaimer);
		}else{
			HashResultSet.put("disclaimer","");
		}
	}

	public String getDomainDB(String dbname){
		String url = (String)GlobalVariable.getVariable(dbname);
		String server = url.substring(url.indexOf("=")+1);
		String db = url.substring(url.indexOf("/"),url.lastIndexOf(":"));
		db = db.substring(db.lastIndexOf("/")+1);

		return db+"@"+server+":";
	}

	public String getPersonRisk(String _cause) throws Exception{
		// Maps a cause name to its slot in the role arrays; any other name falls through to slot
		// 0, the card ID slot.
		int i = 0;
		if (_cause.equals("cardid"))
			i = 0;
		else if (_cause.equals("name"))
			i = 1;
		else if (_cause.equals("country"))
			i = 2;
		else if (_cause.equals("occupation"))
			i = 3;
		else if (_cause.equals("political"))
			i = 4;

		// Lists each role with 1 in that slot, in a fixed order. Example: slot 2 set for
		// G_customer and G_shareholder gives "Customer,Shareholder", and no hits give "".
		// replaceText later shortens these names for the mail.
		String result = "";
		if (G_customer[i] ==1) result += ","+"Customer";
		if (G_spouse[i] ==1) result += ","+"Spouse";
		if (G_authPerson[i] ==1) result += ","+"Auth. Person";
		if (G_bnfOwner[i] ==1) result += ","+"Bnf. Owner";
		if (G_controlPerson[i] ==1) result += ","+"Controlling Person";
		if (G_commPerson[i] ==1) result += ","+"Committee";
		if (G_shareholder[i] ==1) result += ","+"Shareholder";
		if (!result.trim().equals(""))
			result = result.substring(1);
		return result;
	}

	/**
	 * Use this method to get this post's user id
	 * @return String : current user id
	 */
	public String getUserid(){
		return userid;
	}

    public int insertJURG(Connection kycConn, Hashtable _insJURG) throws Exception{

		// Writes one jurg row, taking each named parameter from the hashtable by its key; post
		// fills all 21 keys first. It returns the update count, and post writes the ljurg log only
		// when that count is above 0.
		Trace.debug("Insert JURG");
		dumpLog("Insert JURG");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("insert into  jurg ");
 		knsql.append("(reviewdate, cardid, reasonm, reasond, postdate, oldriskgroup, newriskgroup, ");
 		knsql.append("validriskgroup, expiredate, approveflag, updriskreason, delflag, cardidrisk, namerisk, ");
 		knsql.append("countryrisk, occupationrisk, politicalrisk, questionnairerisk, rulerisk, approver, updateuserid) ");
 		knsql.append("values ");
 		knsql.append("(?reviewdate, ?cardid, ?reasonm, ?reasond, ?postdate, ?oldriskgroup, ?newriskgroup, ");
 		knsql.append("?validriskgroup, ?expiredate, ?approveflag, ?updriskreason, ?delflag, ?cardidrisk, ?namerisk, ");
 		knsql.append("?countryrisk, ?occupationrisk, ?politicalrisk, ?questionnairerisk, ?rulerisk, ?approver, ?updateuserid) ");
 		knsql.setParameter("reviewdate", _insJURG.get("reviewdate"));
 		knsql.setParameter("cardid", _insJURG.get("cardid"));
 		knsql.setParameter("reasonm", _insJURG.get("reasonm"));
 		knsql.setParameter("reasond", _insJURG.get("reasond"));
 		knsql.setParameter("postdate", _insJURG.get("postdate"));
 		knsql.setParameter("oldriskgroup", _insJURG.get("oldriskgroup"));
 		knsql.setParameter("newriskgroup", _insJURG.get("newriskgroup"));
 		knsql.setParameter("validriskgroup", _insJURG.get("validriskgroup"));
 		knsql.setParameter("expiredate", _insJURG.get("expiredate"));
 		knsql.setParameter("approveflag", _insJURG.get("approveflag"));
 		knsql.setParameter("updriskreason", _insJURG.get("updriskreason"));
 		knsql.setParameter("delflag", _insJURG.get("delflag"));
 		knsql.setParameter("cardidrisk", _insJURG.get("cardidrisk"));
 		knsql.setParameter("namerisk", _insJURG.get("namerisk"));
 		knsql.setParameter("countryrisk", _insJURG.get("countryrisk"));
 		knsql.setParameter("occupationrisk", _insJURG.get("occupationrisk"));
 		knsql.setParameter("politicalrisk", _insJURG.get("politicalrisk"));
 		knsql.setParameter("questionnairerisk", _insJURG.get("questionnairerisk"));
 		knsql.setParameter("rulerisk", _insJURG.get("rulerisk"));
 		knsql.setParameter("approver", _insJURG.get("approver"));
 		knsql.setParameter("updateuserid", _insJURG.get("updateuserid"));

		// The built SQL goes to the run log before it runs.
		dumpLog(knsql.getSQL());
		return knsql.executeUpdate(kycConn);
    }

	private boolean isQuery(Connection refConn, String _programid, String _event) throws Exception{
		// Looks up the mail setup for one program and event that applies to userid ALL. A true
		// result means setDataToParameter has loaded the first matching row into HashResultSet.
		// The program and event are written into the SQL text; in sendMail they come from fixed
		// strings.
		StringBuffer sql = new StringBuffer();
		sql.append("select a.*, b.* ");
		sql.append("from tmail a, tmailbody b ");
		sql.append("where a.programid = b.programid ");
		sql.append("and a.programid = '"+_programid+"' ");
		sql.append("and b.event = '"+_event+"' ");
		sql.append("and b.userid = 'ALL' ");

		return toQueryData(refConn,sql);
	}

	public void listRiskGroup(Connection refConn, ResultSet _rs) throws Exception{

    	// The caller must have moved _rs onto a kycperson row; every customer and spouse check
    	// reads that row's columns.
    	Trace.debug("Do listRiskGroup");

		Trace.debug("Check Customer");

    	Trace.debug("Check Cardid Risk");
		if (valid.isCardidRisk(_rs.getString("cardid"))){
			G_customer[0] = 1;
		}
	    	Trace.debug("Check Name Risk");
		// Name risk is tested on the Thai and English title, first name and surname together.
		if (valid.isNameRisk(_rs.getString("tcustttitle"),_rs.getString("tcusttname"),_rs.getString("tcusttsurname"),_rs.getString("tcustetitle"),_rs.getString("tcustename") ,_rs.getString("tcustesurname") )){
			G_customer[1] = 1;
		}
    	Trace.debug("Check Country Risk");
		// Country risk is set when the investment source country, the company country, any
		// cross-market country or any address country is a risk country. The later loops only ever
		// set the slot and never clear it.
		if (valid.isCountryRisk(_rs.getString("investsourcecountry")) || valid.isCountryRisk(_rs.getString("comcty"))){
			G_customer[2] = 1;
   		}
		if(G_tcustxmkt.containsKey(checkNull(_rs.getString("cardid")))) {
			// The cached list is cloned, so clearing it below empties only the copy and leaves the
			// list intact for later rows with the same card ID.
			Vector vect = (Vector)((Vector)G_tcustxmkt.get(checkNull(_rs.getString("cardid")))).clone();
			for(int i = 0;i<vect.size();i++) {
				if (valid.isCountryRisk((String)vect.get(i))) {
					G_customer[2] = 1;
				}
			}
			vect.clear();
			vect = null;
		}
		if(G_tcustaddr.containsKey(checkNull(_rs.getString("cardid")))) {
			Vector vect = (Vector)((Vector)G_tcustaddr.get(checkNull(_rs.getString("cardid")))).clone();
			for(int i = 0;i<vect.size();i++) {
				if (valid.isCountryRisk((String)vect.get(i))) {
					G_customer[2] = 1;
				}
			}
			vect.clear();
			vect = null;
		}
    	Trace.debug("Check Occupation Risk");
		if (valid.isOccupationRisk(_rs.getString("occpcode"))){
			G_customer[3] = 1;
		}
    	Trace.debug("Check Political Risk");
		if (valid.isPoliticalRisk(_rs.getString("politicalflag"))){
			G_customer[4] = 1;
		}

   	Trace.debug("Check Spouse");
    	// Collects the spouse's hits as text such as ",Cardid Risk,Name Risk"; the leading comma
    	// is cut before the text is written.
    	String riskreason = "";
   	Trace.debug("Check Cardid Risk");
	// The spouse checks read the sp-prefixed columns, which come from tcustinfo2 and mkyc in
	// retrieveKYCPerson.
	if (valid.isCardidRisk(_rs.getString("spcardid"))){
		G_spouse[0] = 1;
		riskreason += ",Cardid Risk";
	}
   	Trace.debug("Check Name Risk");
	if (valid.isNameRisk(_rs.getString("spttitle"),_rs.getString("sptname"),_rs.getString("sptsurname"),_rs.getString("spetitle"),_rs.getString("spename") ,_rs.getString("spesurname") )){
		G_spouse[1] = 1;
		riskreason += ",Name Risk";
	}
   	Trace.debug("Check Country Risk");
	if (valid.isCountryRisk(_rs.getString("spcty"))){
		G_spouse[2] = 1;
		riskreason += ",Country Risk";
   	}
   	Trace.debug("Check Occupation Risk");
	if (valid.isOccupationRisk(_rs.getString("spoccpcode"))){
		G_spouse[3] = 1;
		riskreason += ",Occupation Risk";
	}
   	Trace.debug("Check Political Risk");
	if (valid.isPoliticalRisk(_rs.getString("sppoliticalflag"))){
		G_spouse[4] = 1;
		riskreason += ",Political Risk";
	}

	// When the spouse has at least one hit, the tcustperson row for this card ID, spouse card ID
	// and type "SP" gets the new riskreason; nothing is written if that row does not exist.
	if(!riskreason.equals("")){
		String cardid = checkNull(_rs.getString("cardid"));
		String psncardid = checkNull(_rs.getString("spcardid"));
		riskreason = riskreason.substring(1);

		// The row is read before the update so its values can be logged as the before image.
		ResultSet oldtcustperson_rs = retrieveTCUSTPERSON(refConn, cardid, psncardid, "SP");
		if(oldtcustperson_rs.next()){
			Hashtable tcustperson = new Hashtable();
			tcustperson.put("cardid",cardid);
			tcustperson.put("psncardid",psncardid);
			tcustperson.put("persontype","SP");
			tcustperson.put("riskreason",riskreason);
			updateTCUSTPERSON(refConn, tcustperson);

			// The log user is the JVM's user.name property; this local variable hides the userid
			// field.
			Properties prop = System.getProperties();
			String userid = (String)prop.get("user.name");
			Date currentdate = BeanUtility.getCurrentDate();
			java.sql.Timestamp sysdate = BeanUtility.getCurrentTimestamp();
			DBLog dblog = new DBLog(refConn,userid);
			// The number from readMaxLogSeqNo for ltcustperson and today is used as logseqno for
			// both the before row (logoldflag "1") and the after row (logoldflag "0").
			int maxseqno = dblog.readMaxLogSeqNo("ltcustperson",currentdate);

			// The row is read again after the update, so the after image shows the stored
			// riskreason.
			ResultSet newtcustperson_rs = retrieveTCUSTPERSON(refConn, cardid, psncardid, "SP");
			if(newtcustperson_rs.next()){
				Hashtable logheader = new Hashtable();
				logheader.put("loguserid",userid);
				logheader.put("loguserbranch","");
				logheader.put("logsysdate",sysdate);
				logheader.put("logprogname","KYFP100");
				logheader.put("logeditdate",currentdate);
				logheader.put("logaction","U");
				logheader.put("logseqno",new Integer(maxseqno));
				logheader.put("logoldflag","1");
				// loggingTCUSTPERSON copies the current row, so both result sets must already be
				// positioned by the next() calls above.
				loggingTCUSTPERSON(refConn,oldtcustperson_rs,logheader);
				logheader.put("logoldflag","0");
				loggingTCUSTPERSON(refConn,newtcustperson_rs,logheader);
				logheader.clear();
				logheader = null;
			}
			tcustperson.clear();
			tcustperson = null;
			newtcustperson_rs.close();
			newtcustperson_rs = null;
		}
		oldtcustperson_rs.close();
		oldtcustperson_rs = null;
	}

   	// Related persons are checked only when at least one of the authorised, beneficial,
   	// controlling or committee flags is "1". A customer with none of these flags keeps those role
   	// arrays at 0, even if tcustpsn has rows for it.
   	if (checkNull(_rs.getString("personauthflag")).equals("1") || checkNull(_rs.getString("personbenefitflag")).equals("1") || checkNull(_rs.getString("personctrlflag")).equals("1") || checkNull(_rs.getString("committeepowerflag")).equals("1") ){
	    	Trace.debug("Check Bnf. Owner, Auth.Person, Control. Person, Comm. Person");

		if(G_tcustpsn.containsKey(checkNull(_rs.getString("cardid")))) {
			Vector vect = (Vector)((Vector)G_tcustpsn.get(checkNull(_rs.getString("cardid")))).clone();
			// psn holds the five flags for the current person type and is reset only when the type
			// changes. Because the rows are sorted by type, it gathers hits across all persons of
			// one type. Example: with two type A persons where the first has name risk, psn[1]
			// stays 1 for the second, so G_authPerson[1] ends at 1.
			int[] psn = new int[5];
			riskreason = "";
			String psntype = "";
			String psncardid = "";
			String cardid = "";
			String etitle = "";
			String ename = "";
			String esurname = "";
			String ttitle = "";
			String tname = "";
			String tsurname = "";
			String countrycode = "";
			String occpcode = "";
			String politicalid = "";

			for(int i=0;i<vect.size();i++){
				Hashtable hash = (Hashtable)((Hashtable)vect.get(i)).clone();
				// The first row skips the reset because psntype is still empty.
				if (!psntype.equals("") && !psntype.equals((String)hash.get("persontype"))){
					psn[0] = 0;
					psn[1] = 0;							
					psn[2] = 0;					
					psn[3] = 0;					
					psn[4] = 0;			 
				}
				// Unlike psn, riskreason restarts for every person, so each tcustperson row
				// records only that person's own hits.
				riskreason = "";
				cardid = checkNull(_rs.getString("cardid"));
				psntype = (String)hash.get("persontype");
				psncardid = (String)hash.get("psncardid");
				etitle = (String)hash.get("etitle");
				ename = (String)hash.get("ename");
				esurname = (String)hash.get("esurname");
				ttitle = (String)hash.get("ttitle");
				tname = (String)hash.get("tname");
				tsurname = (String)hash.get("tsurname");
				countrycode = (String)hash.get("countrycode");
				occpcode = (String)hash.get("occpcode");
				politicalid = (String)hash.get("politicalid");

		    	Trace.debug("Check Cardid Risk");
				if (valid.isCardidRisk(psncardid)){
					psn[0] = 1;
					riskreason += ",Cardidrisk";
				}
		    	Trace.debug("Check Name Risk");
				if (valid.isNameRisk(ttitle,tname,tsurname,etitle,ename,esurname )){
					psn[1] = 1;
					riskreason += ",Namerisk";
				}
		    	Trace.debug("Check Country Risk");
				if (valid.isCountryRisk(countrycode)){
					psn[2] = 1;
					riskreason += ",Countryrisk";
		   		}
		    	Trace.debug("Check Occupation Risk");
				if (valid.isOccupationRisk(occpcode)){
					psn[3] = 1;
					riskreason += ",Occupationrisk";
				}
		    	Trace.debug("Check Political Risk");
				if (valid.isPoliticalRisk(politicalid)){
					psn[4] = 1;
					riskreason += ",Politicalrisk";
				}

	 				// Types A, B, C and P copy psn into the authorised person, beneficial owner,
	 				// controlling person and committee arrays; retrieveTCUSTPSN loads no other
	 				// types.
	 				if (psntype.equals("A") ){
						G_authPerson[0] = psn[0];
						G_authPerson[1] = psn[1];							
						G_authPerson[2] = psn[2];					
						G_authPerson[3] = psn[3];					
						G_authPerson[4] = psn[4];			 
	 				}
					if (psntype.equals("B") ){
						G_bnfOwner[0] = psn[0];
						G_bnfOwner[1] = psn[1]; 
						G_bnfOwner[2] = psn[2];  
						G_bnfOwner[3] = psn[3];  
						G_bnfOwner[4] = psn[4];  
					}
					if (psntype.equals("C") ){
						G_controlPerson[0] = psn[0]; 
						G_controlPerson[1] = psn[1]; 
						G_controlPerson[2] = psn[2]; 
						G_controlPerson[3] = psn[3]; 
						G_controlPerson[4] = psn[4];
					}
					if (psntype.equals("P") ){
						G_commPerson[0] = psn[0];
						G_commPerson[1] = psn[1]; 
						G_commPerson[2] = psn[2]; 
						G_commPerson[3] = psn[3]; 
						G_commPerson[4] = psn[4]; 
					}
		
				// Uses the same update-and-log steps as the spouse block, keyed by the person's
				// own type instead of "SP".
				if(!riskreason.equals("")){
					riskreason = riskreason.substring(1);

					ResultSet oldtcustperson_rs = retrieveTCUSTPERSON(refConn, cardid, psncardid, psntype);
					if(oldtcustperson_rs.next()){
						Hashtable tcustperson = new Hashtable();
						tcustperson.put("cardid",cardid);
						tcustperson.put("psncardid",psncardid);
						tcustperson.put("persontype",psntype);
						tcustperson.put("riskreason",riskreason);
						updateTCUSTPERSON(refConn, tcustperson);

						Properties prop = System.getProperties();
						String userid = (String)prop.get("user.name");
						Date currentdate = BeanUtility.getCurrentDate();
						java.sql.Timestamp sysdate = BeanUtility.getCurrentTimestamp();
						DBLog dblog = new DBLog(refConn,userid);
						int maxseqno = dblog.readMaxLogSeqNo("ltcustperson",currentdate);

						ResultSet newtcustperson_rs = retrieveTCUSTPERSON(refConn, cardid, psncardid, psntype);
						if(newtcustperson_rs.next()){
							Hashtable logheader = new Hashtable();
							logheader.put("loguserid",userid);
							logheader.put("loguserbranch","");
							logheader.put("logsysdate",sysdate);
							logheader.put("logprogname","KYFP100");
							logheader.put("logeditdate",currentdate);
							logheader.put("logaction","U");
							logheader.put("logseqno",new Integer(maxseqno));
							logheader.put("logoldflag","1");
							loggingTCUSTPERSON(refConn,oldtcustperson_rs,logheader);
							logheader.put("logoldflag","0");
							loggingTCUSTPERSON(refConn,newtcustperson_rs,logheader);
							logheader.clear();
							logheader = null;
						}
						tcustperson.clear();
						tcustperson = null;
						newtcustperson_rs.close();
						newtcustperson_rs = null;
					}
					oldtcustperson_rs.close();
					oldtcustperson_rs = null;
				}
				hash.clear();
				hash = null;
			}
			vect.clear();
			vect = null;
		}
	}

   	// Shareholders are checked only when shareholderflag is "1".
   	if (checkNull(_rs.getString("shareholderflag")).equals("1")){
	    	Trace.debug("Check Shareholder");
		if(G_tcustpsnd.containsKey(checkNull(_rs.getString("cardid")))) {
			Vector vect = (Vector)((Vector)G_tcustpsnd.get(checkNull(_rs.getString("cardid")))).clone();
			riskreason = "";
			String psntype = "";
			String psncardid = "";
			String cardid = "";
			String etitle = "";
			String ename = "";
			String esurname = "";
			String ttitle = "";
			String tname = "";
			String tsurname = "";
			String countrycode = "";
			String occpcode = "";
			String politicalid = "";

			for(int i=0;i<vect.size();i++){
				Hashtable hash = (Hashtable)((Hashtable)vect.get(i)).clone();
				riskreason = "";
				cardid = checkNull(_rs.getString("cardid"));
				psntype = (String)hash.get("persontype");
				// Shareholder rows keep the person card ID under psndcardid; it is used as
				// psncardid for the tcustperson lookup and update.
				psncardid = (String)hash.get("psndcardid");
				etitle = (String)hash.get("etitle");
				ename = (String)hash.get("ename");
				esurname = (String)hash.get("esurname");
				ttitle = (String)hash.get("ttitle");
				tname = (String)hash.get("tname");
				tsurname = (String)hash.get("tsurname");
				countrycode = (String)hash.get("countrycode");
				occpcode = (String)hash.get("occpcode");
				politicalid = (String)hash.get("politicalid");

		    	Trace.debug("Check Cardid Risk");
				// Each hit sets the G_shareholder slot directly, and nothing in this loop clears
				// it.
				if (valid.isCardidRisk(psncardid)){
					G_shareholder[0] = 1;
					riskreason += ",Cardidrisk";
				}
		    	Trace.debug("Check Name Risk");
				if (valid.isNameRisk(ttitle,tname,tsurname,etitle,ename,esurname )){
					G_shareholder[1] = 1;
					riskreason += ",Namerisk";
				}
		    	Trace.debug("Check Country Risk");
				if (valid.isCountryRisk(countrycode)){
					G_shareholder[2] = 1;
					riskreason += ",Countryrisk";
		   		}
		    	Trace.debug("Check Occupation Risk");
				if (valid.isOccupationRisk(occpcode)){
					G_shareholder[3] = 1;
					riskreason += ",Occupationrisk";
				}
		    	Trace.debug("Check Political Risk");
				if (valid.isPoliticalRisk(politicalid)){
					G_shareholder[4] = 1;
					riskreason += ",Politicalrisk";
				}
				// Uses the same update-and-log steps as above, with persontype taken from the
				// shareholder row.
				if(!riskreason.equals("")){
					riskreason = riskreason.substring(1);

					ResultSet oldtcustperson_rs = retrieveTCUSTPERSON(refConn, cardid, psncardid, psntype);
					if(oldtcustperson_rs.next()){
						Hashtable tcustperson = new Hashtable();
						tcustperson.put("cardid",cardid);
						tcustperson.put("psncardid",psncardid);
						tcustperson.put("persontype",psntype);
						tcustperson.put("riskreason",riskreason);
						updateTCUSTPERSON(refConn, tcustperson);

						Properties prop = System.getProperties();
						String userid = (String)prop.get("user.name");
						Date currentdate = BeanUtility.getCurrentDate();
						java.sql.Timestamp sysdate = BeanUtility.getCurrentTimestamp();
						DBLog dblog = new DBLog(refConn,userid);
						int maxseqno = dblog.readMaxLogSeqNo("ltcustperson",currentdate);

						ResultSet newtcustperson_rs = retrieveTCUSTPERSON(refConn, cardid, psncardid, psntype);
						if(newtcustperson_rs.next()){
							Hashtable logheader = new Hashtable();
							logheader.put("loguserid",userid);
							logheader.put("loguserbranch","");
							logheader.put("logsysdate",sysdate);
							logheader.put("logprogname","KYFP100");
							logheader.put("logeditdate",currentdate);
							logheader.put("logaction","U");
							logheader.put("logseqno",new Integer(maxseqno));
							logheader.put("logoldflag","1");
							loggingTCUSTPERSON(refConn,oldtcustperson_rs,logheader);
							logheader.put("logoldflag","0");
							loggingTCUSTPERSON(refConn,newtcustperson_rs,logheader);
							logheader.clear();
							logheader = null;
						}
						tcustperson.clear();
						tcustperson = null;
						newtcustperson_rs.close();
						newtcustperson_rs = null;
					}
					oldtcustperson_rs.close();
					oldtcustperson_rs = null;
				}				
				hash.clear();
				hash = null;
			}
			vect.clear();
			vect = null;
		}
	}

	}

	public int loggingJURG(Connection kycConn, Hashtable _insJURG) throws Exception{

		// Writes one ljurg row from the hashtable post passed to insertJURG, after the eight log
		// header keys have been added to it; returns the update count.
		Trace.debug("Insert LJURG");
		dumpLog("Insert LJURG");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("insert into ljurg ");
 		knsql.append("(loguserid, loguserbranch, logsysdate, logprogname, logeditdate, logaction, logseqno, logoldflag, ");
 		knsql.append("reviewdate, cardid, reasonm, reasond, postdate, oldriskgroup, newriskgroup, ");
 		knsql.append("validriskgroup, expiredate, approveflag, updriskreason, delflag, cardidrisk, namerisk, ");
 		knsql.append("countryrisk, occupationrisk, politicalrisk, questionnairerisk, rulerisk, approver, updateuserid) ");
 		knsql.append("values ");
 		knsql.append("(?loguserid, ?loguserbranch, ?logsysdate, ?logprogname, ?logeditdate, ?logaction, ?logseqno, ?logoldflag, ");
 		knsql.append("?reviewdate, ?cardid, ?reasonm, ?reasond, ?postdate, ?oldriskgroup, ?newriskgroup, ");
 		knsql.append("?validriskgroup, ?expiredate, ?approveflag, ?updriskreason, ?delflag, ?cardidrisk, ?namerisk, ");
 		knsql.append("?countryrisk, ?occupationrisk, ?politicalrisk, ?questionnairerisk, ?rulerisk, ?approver, ?updateuserid) ");
 		knsql.setParameter("loguserid", _insJURG.get("loguserid"));
 		knsql.setParameter("loguserbranch", _insJURG.get("loguserbranch"));
 		knsql.setParameter("logsysdate", _insJURG.get("logsysdate"));
 		knsql.setParameter("logprogname", _insJURG.get("logprogname"));
 		knsql.setParameter("logeditdate", _insJURG.get("logeditdate"));
 		knsql.setParameter("logaction", _insJURG.get("logaction"));
 		knsql.setParameter("logseqno", _insJURG.get("logseqno"));
 		knsql.setParameter("logoldflag", _insJURG.get("logoldflag"));
 		knsql.setParameter("reviewdate", _insJURG.get("reviewdate"));
 		knsql.setParameter("cardid", _insJURG.get("cardid"));
 		knsql.setParameter("reasonm", _insJURG.get("reasonm"));
 		knsql.setParameter("reasond", _insJURG.get("reasond"));
 		knsql.setParameter("postdate", _insJURG.get("postdate"));
 		knsql.setParameter("oldriskgroup", _insJURG.get("oldriskgroup"));
 		knsql.setParameter("newriskgroup", _insJURG.get("newriskgroup"));
 		knsql.setParameter("validriskgroup", _insJURG.get("validriskgroup"));
 		knsql.setParameter("expiredate", _insJURG.get("expiredate"));
 		knsql.setParameter("approveflag", _insJURG.get("approveflag"));
 		knsql.setParameter("updriskreason", _insJURG.get("updriskreason"));
 		knsql.setParameter("delflag", _insJURG.get("delflag"));
 		knsql.setParameter("cardidrisk", _insJURG.get("cardidrisk"));
 		knsql.setParameter("namerisk", _insJURG.get("namerisk"));
 		knsql.setParameter("countryrisk", _insJURG.get("countryrisk"));
 		knsql.setParameter("occupationrisk", _insJURG.get("occupationrisk"));
 		knsql.setParameter("politicalrisk", _insJURG.get("politicalrisk"));
 		knsql.setParameter("questionnairerisk", _insJURG.get("questionnairerisk"));
 		knsql.setParameter("rulerisk", _insJURG.get("rulerisk"));
 		knsql.setParameter("approver", _insJURG.get("approver"));
 		knsql.setParameter("updateuserid", _insJURG.get("updateuserid"));

		dumpLog(knsql.getSQL());
		return knsql.executeUpdate(kycConn);

	}

	public int loggingTCUSTPERSON(Connection refConn, ResultSet _rs, Hashtable _logheader) throws Exception{

		// Copies the current row of _rs into ltcustperson after the header fields from _logheader.
		// _rs must already be on a row, and seqno is read as an int.
		Trace.debug("Logging TCUSTPERSON");
		dumpLog("Logging TCUSTPERSON");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("insert into ltcustperson ");				
 		knsql.append("(loguserid, loguserbranch, logsysdate, logprogname, logeditdate, logaction, logseqno, logoldflag, ");
 		knsql.append("cardid, persontype, seqno, psncardid, psncustcode, iscustomer, remark, riskreason) ");
 		knsql.append("values");
 		knsql.append("(?loguserid, ?loguserbranch, ?logsysdate, ?logprogname, ?logeditdate, ?logaction, ?logseqno, ?logoldflag, ");
 		knsql.append("?cardid, ?persontype, ?seqno, ?psncardid, ?psncustcode, ?iscustomer, ?remark, ?riskreason) ");
 		knsql.setParameter("loguserid", _logheader.get("loguserid"));
 		knsql.setParameter("loguserbranch", _logheader.get("loguserbranch"));
 		knsql.setParameter("logsysdate", _logheader.get("logsysdate"));
 		knsql.setParameter("logprogname", _logheader.get("logprogname"));
 		knsql.setParameter("logeditdate", _logheader.get("logeditdate"));
 		knsql.setParameter("logaction", _logheader.get("logaction"));
 		knsql.setParameter("logseqno", _logheader.get("logseqno"));
 		knsql.setParameter("logoldflag", _logheader.get("logoldflag"));
 		knsql.setParameter("cardid", _rs.getString("cardid") );
 		knsql.setParameter("persontype", _rs.getString("persontype") );
 		knsql.setParameter("seqno", _rs.getInt("seqno") );
 		knsql.setParameter("psncardid", _rs.getString("psncardid") );
 		knsql.setParameter("psncustcode", _rs.getString("psncustcode") );
 		knsql.setParameter("iscustomer", _rs.getString("iscustomer") );
 		knsql.setParameter("remark", _rs.getString("remark") );
 		knsql.setParameter("riskreason", _rs.getString("riskreason") );

		dumpLog(knsql.getSQL());
		return knsql.executeUpdate(refConn);
	}


	/**
	* Use this method to obtain a sub post
	* @param SubPostTemplate, the sub post which is to be obtained
	*/
	public void obtain(SubPostTemplate template){
		// A null template is ignored. Only a KYFP100 parent passes on its userid and branch, which
		// then go into the ljurg log rows.
		if(template == null) return;
		super.obtain(template);
		if(template instanceof KYFP100){
			KYFP100 poster = (KYFP100)template;
			setUserid(poster.getUserid());
			setBranch(poster.getBranch());
		}
	}

	/**
	* Implement this method to list out the desired customer/policy/transaction that needs to be posted
	*/
	public String post(Connection kycConn, Connection centerConn, Connection refConn) throws Exception{
		Trace.debug("Running : KYFP100S");
		dumpLog("Running : KYFP100S");

		// The four change dates must be read before retrieveKYCPerson, which binds them as
		// parameters.
		setDateLTSCL(kycConn);
		setDateLTOCP(kycConn);
		setDateLTCTY(refConn);
		setDateLTPOLITICAL(kycConn);

		// The lookup tables are loaded into the G_ fields once, before the loop, so the
		// per-customer checks need no query of their own for them.
		retrieveTCTY(refConn);
		retrieveTCUSTXMKT(refConn);
		retrieveTCUSTADDR(refConn);
		retrieveTCUSTPSN(refConn);
		retrieveTCUSTPSND(refConn);

		String oldriskgroup = "";
		ResultSet kycperson_rs = retrieveKYCPerson(kycConn);
		Hashtable jurg = new Hashtable();

		DBLog dblog = null;
		int logseqno=0;

		long total = 0;
		while(kycperson_rs.next()){
			checkCancelation();

			// The stored group is kept so a change can be detected after classification.
			oldriskgroup = checkNull(kycperson_rs.getString("oldriskgroup"));		
			// listRiskGroup must run before questionnaireRiskGroup, which turns the flags it sets
			// into person risk texts and a new group.
			listRiskGroup(refConn, kycperson_rs);
			questionnaireRiskGroup(kycperson_rs);

			jurg = new Hashtable();
			// A jurg row is written only when classification gave a group and that group differs
			// from the stored one. Example: old "2" and new "3" give a row with reasonm "KYC" and
			// approveflag "0"; new "" or new "2" give no row.
			if (!G_newriskgroup.equals("") && !G_newriskgroup.equals(oldriskgroup)) {
 				jurg.put("reviewdate", postDate);
				jurg.put("cardid", checkNull(kycperson_rs.getString("cardid")));
				jurg.put("reasonm", "KYC");
				jurg.put("reasond", getCauseRisk());  
				jurg.put("postdate", "");
				jurg.put("oldriskgroup", oldriskgroup); 
				jurg.put("newriskgroup", G_newriskgroup);  
				jurg.put("validriskgroup", ""); 
				jurg.put("expiredate", ""); 
				jurg.put("approveflag", "0"); 
				jurg.put("updriskreason", ""); 
				jurg.put("delflag", "0"); 
				jurg.put("cardidrisk", getPersonRisk("cardid")); 
				jurg.put("namerisk", getPersonRisk("name")); 
				jurg.put("countryrisk", getPersonRisk("country")); 
				jurg.put("occupationrisk", getPersonRisk("occupation")); 
				jurg.put("politicalrisk", getPersonRisk("political")); 
				jurg.put("questionnairerisk", G_questionnairerisk); 
				jurg.put("rulerisk", G_rulerisk); 
				jurg.put("approver", ""); 
				jurg.put("updateuserid", ""); 
				// The ljurg row, with action "A" and logoldflag "0", is added only when the insert
				// changed a row; it reuses the same hashtable with the log keys added.
				if (insertJURG(kycConn, jurg) >0){	
					dblog = new DBLog(kycConn,"KYFP100");
					// The number read for ljurg and postDate is used as logseqno.
					logseqno = dblog.readMaxLogSeqNo("ljurg",postDate);
					jurg.put("loguserid",userid);
					jurg.put("loguserbranch",branch);
					jurg.put("logsysdate",postTime);
					jurg.put("logprogname","KYFP100");
					jurg.put("logeditdate",postDate);
					jurg.put("logaction","A");
					jurg.put("logseqno",new Integer(logseqno));
					jurg.put("logoldflag","0");
					loggingJURG(kycConn,jurg);
				}
				// The counter rises even when insertJURG returned 0, so C_jurg counts detected
				// changes; sendMail compares it with G_maxcust.
				C_jurg++;
			}

			// Every selected customer gets today as its postdate, whether or not its group
			// changed. This keeps it out of later runs until one of the change dates is later than
			// that postdate.
			Hashtable mkyc = new Hashtable();
			mkyc.put("cardid", checkNull(kycperson_rs.getString("cardid")));
			mkyc.put("postdate", postDate);
			updateMKYC(kycConn, mkyc);
			// The reset runs after every customer, so the flags never carry into the next one.
			clear();
			total++;
		}

		dumpLog("Total transaction = " + total);

		// The lookup tables are cleared and set to null, so this instance cannot run post a second
		// time.
		G_tcustxmkt.clear();
		G_tcustxmkt = null;
		G_tcustaddr.clear();
		G_tcustaddr = null;
		G_tcustpsn.clear();
		G_tcustpsn = null;
		G_tcustpsnd.clear();
		G_tcustpsnd = null;
		G_tcty.clear();
		G_tcty = null;
		kycperson_rs.close();
		kycperson_rs = null;

		// The mail is built after the loop, from C_jurg and today's rows in jurg and mkyc.
		sendMail(kycConn,refConn);

		dumpLog("End KYFP100S");

		return null;

	}

	public void questionnaireRiskGroup(ResultSet _kycperson) throws Exception{

    	// Turns the flags left by listRiskGroup into per-cause role lists. With the mkyc
    	// questionnaire flags and the country type, it then asks classifyRiskGroup for the new
    	// group.
    	Trace.debug("Do questionnaireRiskGroup");

		String cardidRisk = getPersonRisk("cardid");
		String nameRisk = getPersonRisk("name");
		String countryRisk = getPersonRisk("country");
		String occupationRisk = getPersonRisk("occupation");
		String politicalRisk = getPersonRisk("political");
		String cardid = checkNull(_kycperson.getString("cardid"));
		String launderflag = checkNull(_kycperson.getString("launderflag"));
		String strreportflag = checkNull(_kycperson.getString("strreportflag"));
		String kyctype = checkNull(_kycperson.getString("kyctype"));
		String avoidfaceflag = checkNull(_kycperson.getString("avoidfaceflag"));
		String relatelaunderflag = checkNull(_kycperson.getString("relatelaunderflag"));
		String doccompleteflag = checkNull(_kycperson.getString("doccompleteflag"));
		String worksenddocflag = checkNull(_kycperson.getString("worksenddocflag"));
		String amlquestionflag = checkNull(_kycperson.getString("amlquestionflag"));
		String ctytype = getCountryType(cardid, checkNull(_kycperson.getString("investsourcecountry")), checkNull(_kycperson.getString("comcty")));

		// The result's riskgroup, launder, strreport, questionnairerisk and rulerisk keys are read
		// below. launder and strreport are compared with "true" to set customer slots 5 and 6,
		// which getCauseRisk reports.
		Hashtable result = valid.classifyRiskGroup(cardidRisk,nameRisk,countryRisk,occupationRisk,politicalRisk,launderflag,strreportflag,avoidfaceflag,relatelaunderflag,doccompleteflag,worksenddocflag,amlquestionflag,kyctype,ctytype);
		G_newriskgroup = (String)result.get("riskgroup");
		if(((String)result.get("launder")).equals("true"))
			G_customer[5] = 1;
		if(((String)result.get("strreport")).equals("true"))
			G_customer[6] = 1;
		G_questionnairerisk = (String)result.get("questionnairerisk");
		G_rulerisk = (String)result.get("rulerisk");

		result.clear();
		result = null;

	}

	/**
	 * A null or blank value becomes "&nbsp;" so the HTML table still shows the cell.
	 */
	public String replaceSpace(String text) throws Exception{
		String result = "&nbsp;";
		if (text != null && !text.trim().equals("")){
			result = text.trim();
		}
		return result;
	}

	public String replaceText(String text) throws Exception{
		// Shortens the role names from getPersonRisk for the mail table, matching the legend above
		// it. Example: "Customer,Bnf. Owner" becomes "Cust.,Bo.", and "&nbsp;" from replaceSpace
		// passes through unchanged.
		String result = text.trim();

		result = BeanUtility.replace(result,"Customer","Cust.");
		result = BeanUtility.replace(result,"Spouse","SP.");
		result = BeanUtility.replace(result,"Auth. Person","Auth.");
		result = BeanUtility.replace(result,"Bnf. Owner","Bo.");
		result = BeanUtility.replace(result,"Controlling Person","CP.");
		result = BeanUtility.replace(result,"Committee","Comm.");
		result = BeanUtility.replace(result,"Shareholder","Share.");

		return result;
	}

	private String replaceDetail(String detail) throws Exception{
		// Replaces each %KEY% placeholder in the template text with the Hashtexts value for KEY.
		// Example: with DATE mapped to beginDate, "Review %DATE%" gets the run date in place of
		// %DATE%.
		Iterator it = Hashtexts.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = (String)it.next();
			detail = SmarteUtil.insertParameterDetail(detail,"%"+key+"%",(String)Hashtexts.get(key));
		}
		return detail;
	}

	public Hashtable retrieveALLSendMail(Connection kycConn) throws Exception{
		// Collects every customer posted today for the daily mail, keyed by card ID, or returns
		// null when there are none.
		KnSQL knsql = getKnSQL();

		knsql.clear();
		// First query: customers stamped today with no KYC jurg row for today, showing mkyc
		// riskgroup as the old group and realriskgroup as the new one.
		knsql.append("select a.cardid, b.ttitle, b.tname, b.tsurname, a.riskgroup oldriskgroup, a.realriskgroup newriskgroup, ");
		knsql.append("a.cardidrisk, a.namerisk, a.countryrisk, a.occupationrisk, a.politicalrisk, a.questionnairerisk, a.rulerisk ");
		knsql.append("from mkyc a, "+G_refconn+"tcust b ");
		knsql.append("where a.cardid = b.cardid ");
		knsql.append("and postdate = ?postdate ");												
		knsql.append("and a.cardid not in ( ");												
		knsql.append("select  cardid from jurg ");
		knsql.append("where  reviewdate = ?reviewdate ");
		knsql.append("and reasonm = 'KYC' ) ");												

		knsql.setParameter("postdate", postDate);
		knsql.setParameter("reviewdate", postDate);

		ResultSet rs = knsql.executeQuery(kycConn);
		Hashtable hash = new Hashtable();

		while(rs.next()){
			Hashtable det = new Hashtable();
			det.put("ttitle", checkNull(rs.getString("ttitle")));
			det.put("tname", checkNull(rs.getString("tname")));
			det.put("tsurname", checkNull(rs.getString("tsurname")));
			det.put("oldriskgroup", checkNull(rs.getString("oldriskgroup")));
			det.put("newriskgroup", checkNull(rs.getString("newriskgroup")));
			det.put("cardidrisk", checkNull(rs.getString("cardidrisk")));
			det.put("namerisk", checkNull(rs.getString("namerisk")));
			det.put("countryrisk", checkNull(rs.getString("countryrisk")));
			det.put("occupationrisk", checkNull(rs.getString("occupationrisk")));
			det.put("politicalrisk", checkNull(rs.getString("politicalrisk")));
			det.put("questionnairerisk", checkNull(rs.getString("questionnairerisk")));
			det.put("rulerisk", checkNull(rs.getString("rulerisk")));
			hash.put(checkNull(rs.getString("cardid")),det);
		}

		knsql.clear();
		// Second query: today's KYC jurg rows, with the old and new groups taken from jurg. A card
		// ID found by both queries would keep the jurg values, but the first query's not in clause
		// already leaves such IDs out.
		knsql.append("select a.cardid, b.ttitle, b.tname, b.tsurname, a.oldriskgroup, a.newriskgroup, ");
		knsql.append("a.cardidrisk, a.namerisk, a.countryrisk, a.occupationrisk, a.politicalrisk, a.questionnairerisk, a.rulerisk ");
		knsql.append("from jurg a, "+G_refconn+"tcust b ");
		knsql.append("where a.cardid = b.cardid ");
		knsql.append("and a.reviewdate = ?reviewdate ");
		knsql.append("and a.reasonm = 'KYC' ");

		knsql.setParameter("postdate", postDate);
		knsql.setParameter("reviewdate", postDate);

		rs.close();
		rs = knsql.executeQuery(kycConn);
		while(rs.next()){
			Hashtable det = new Hashtable();
			det.put("ttitle", checkNull(rs.getString("ttitle")));
			det.put("tname", checkNull(rs.getString("tname")));
			det.put("tsurname", checkNull(rs.getString("tsurname")));
			det.put("oldriskgroup", checkNull(rs.getString("oldriskgroup")));
			det.put("newriskgroup", checkNull(rs.getString("newriskgroup")));
			det.put("cardidrisk", checkNull(rs.getString("cardidrisk")));
			det.put("namerisk", checkNull(rs.getString("namerisk")));
			det.put("countryrisk", checkNull(rs.getString("countryrisk")));
			det.put("occupationrisk", checkNull(rs.getString("occupationrisk")));
			det.put("politicalrisk", checkNull(rs.getString("politicalrisk")));
			det.put("questionnairerisk", checkNull(rs.getString("questionnairerisk")));
			det.put("rulerisk", checkNull(rs.getString("rulerisk")));
			hash.put(checkNull(rs.getString("cardid")),det);
		}
		rs.close();

		// An empty result returns null, which sends sendMail down the NO UPDATE path.
		if (hash.size() > 0 ){
			return hash;
		}else{
			return null;
		}

	}

	public void retrieveJURG(Connection kycConn) throws Exception{

		Trace.debug("Retrieve JURG");
		dumpLog("Retrieve JURG");

		// Loads card ID and approver pairs from every jurg row into the approver field; a card ID
		// with several approvers ends with whichever row came last.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append("select distinct cardid,approver from jurg ");

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		ResultSet rs = knsql.executeQuery(kycConn);

		while(rs.next()){
			approver.put(checkNull(rs.getString("cardid")),checkNull(rs.getString("approver")));
		}
	}

	public Hashtable retrieveJURGSendMail(Connection kycConn) throws Exception{
		// Returns today's KYC jurg rows keyed by card ID, or null when there are none. The order
		// by is lost in the Hashtable, so sendMail sorts the keys itself.
		KnSQL knsql = getKnSQL();

		knsql.clear();
		knsql.append("select a.cardid, b.ttitle, b.tname, b.tsurname, a.oldriskgroup, a.newriskgroup, ");
		knsql.append("a.cardidrisk, a.namerisk, a.countryrisk, a.occupationrisk, a.politicalrisk, a.questionnairerisk, a.rulerisk ");
		knsql.append("from jurg a, "+G_refconn+"tcust b ");
		knsql.append("where a.cardid = b.cardid ");
		knsql.append("and a.reviewdate = ?reviewdate ");
		knsql.append("and a.reasonm = 'KYC' ");
		knsql.append("order by cardid ");

		knsql.setParameter("reviewdate", postDate);

		ResultSet rs = knsql.executeQuery(kycConn);
		Hashtable hash = new Hashtable();

		while(rs.next()){
			Hashtable det = new Hashtable();
			det.put("ttitle", checkNull(rs.getString("ttitle")));
			det.put("tname", checkNull(rs.getString("tname")));
			det.put("tsurname", checkNull(rs.getString("tsurname")));
			det.put("oldriskgroup", checkNull(rs.getString("oldriskgroup")));
			det.put("newriskgroup", checkNull(rs.getString("newriskgroup")));
			det.put("cardidrisk", checkNull(rs.getString("cardidrisk")));
			det.put("namerisk", checkNull(rs.getString("namerisk")));
			det.put("countryrisk", checkNull(rs.getString("countryrisk")));
			det.put("occupationrisk", checkNull(rs.getString("occupationrisk")));
			det.put("politicalrisk", checkNull(rs.getString("politicalrisk")));
			det.put("questionnairerisk", checkNull(rs.getString("questionnairerisk")));
			det.put("rulerisk", checkNull(rs.getString("rulerisk")));
			hash.put(checkNull(rs.getString("cardid")),det);
		}
		rs.close();

		if (hash.size() > 0){
			return hash;
		}else{
			return null;
		}

	}

	public ResultSet retrieveKYCPerson(Connection kycConn) throws Exception{

		// Copies the due customers into a temporary table kycperson, then returns a query over
		// that table.
		Trace.debug("Retrieve KYCPerson");
		dumpLog("Retrieve KYCPerson");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("select distinct mkyc.cardid cardid, tinfo2.spcardid spcardid, tinvest.investsourcecountry investsourcecountry, ");
 		knsql.append("tinfo2.spctycode spcty, tinfo2.ctycode comcty, tcust.ttitle tcustttitle, tcust.tname tcusttname, tcust.tsurname tcusttsurname, ");
 		knsql.append("tinfo2.spttitle spttitle, tinfo2.sptname sptname, tinfo2.sptsurname sptsurname, tcust.etitle tcustetitle, tcust.ename tcustename, ");
 		knsql.append("tcust.esurname tcustesurname, tinfo2.spetitle spetitle, tinfo2.spename spename, tinfo2.spesurname spesurname, ");
 		knsql.append("mkyc.occupationcode occpcode, mkyc.spoccupationcode spoccpcode, mkyc.politicalflag politicalflag, ");
 		knsql.append("mkyc.sppoliticalflag sppoliticalflag, mkyc.riskgroup oldriskgroup, mkyc.kyctype kyctype, mkyc.personbenefitflag personbenefitflag, ");
 		knsql.append("mkyc.personctrlflag personctrlflag, mkyc.personauthflag personauthflag, mkyc.shareholderflag shareholderflag, ");
 		knsql.append("mkyc.committeepowerflag committeepowerflag, mkyc.strreportflag strreportflag, mkyc.launderflag launderflag, ");
 		knsql.append("mkyc.amlquestionflag amlquestionflag, mkyc.avoidfaceflag avoidfaceflag, mkyc.relatelaunderflag relatelaunderflag, ");
 		knsql.append("mkyc.worksenddocflag worksenddocflag, mkyc.doccompleteflag doccompleteflag ");
		// tcust must match, while tcustinfo, tcustinfo2 and tcustinvest are outer joined, so a
		// customer without spouse or investment data still appears with those columns null.
		knsql.append("from mkyc mkyc, "+G_refconn+"tcust tcust, outer "+G_refconn+"tcustinfo tinfo, outer "+G_refconn+"tcustinfo2 tinfo2, ");
		knsql.append("outer "+G_refconn+"tcustinvest tinvest ");
		knsql.append("where mkyc.cardid = tcust.cardid ");
		knsql.append("and mkyc.cardid = tinfo.cardid ");
		knsql.append("and mkyc.cardid = tinfo2.cardid ");
		knsql.append("and mkyc.cardid = tinvest.cardid ");
		// Only KYC statuses 15, 20 and 30 are reviewed.
		knsql.append("and mkyc.kycstatus in ('15','20','30') ");
		// A customer is due when its last review is blank or not after some change date, and its
		// postdate is blank or before some change date. Example: a dateLTOCP ten days after the
		// customer's postdate selects it, while a postdate later than all four dates leaves it
		// out.
		knsql.append("and (mkyc.lastreviewdate is null ");
		knsql.append("or mkyc.lastreviewdate = '' ");
		knsql.append("or mkyc.lastreviewdate <= ?dateLTSCL ");
		knsql.append("or mkyc.lastreviewdate <= ?dateLTOCP  ");
		knsql.append("or mkyc.lastreviewdate <= ?dateLTCTY ");
		knsql.append("or mkyc.lastreviewdate <= ?dateLTPOLITICAL ");
		knsql.append("or mkyc.postdate is null ");
		knsql.append("or mkyc.postdate = '') ");
		knsql.append("and (mkyc.postdate is null ");
		knsql.append("or mkyc.postdate = '' ");
		knsql.append("or mkyc.postdate < ?dateLTSCL ");
		knsql.append("or mkyc.postdate <  ?dateLTOCP  ");
		knsql.append("or mkyc.postdate <  ?dateLTCTY ");
		knsql.append("or mkyc.postdate < ?dateLTPOLITICAL) ");
 		knsql.append("order by mkyc.cardid ");
		// The select into a temporary table with no log runs as an update; the rows are then read
		// back by the plain select below.
		knsql.append("into temp kycperson with no log ");
  		knsql.setParameter("dateLTSCL", dateLTSCL);
  		knsql.setParameter("dateLTOCP", dateLTOCP);
  		knsql.setParameter("dateLTCTY", dateLTCTY);
  		knsql.setParameter("dateLTPOLITICAL", dateLTPOLITICAL);
		knsql.executeUpdate(kycConn);
		knsql.clear();

		knsql.append("select * from kycperson ");

		dumpLog(knsql.getSQL());

		return knsql.executeQuery(kycConn);

	}

	public void retrieveTCTY(Connection refConn) throws Exception{

		// Loads every country code with its type into G_tcty; a code listed with more than one
		// type keeps the last one read.
		Trace.debug("Retrieve TCTY");
		dumpLog("Retrieve TCTY");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("select distinct countrycode, type ");
		knsql.append("from tcty ");
		knsql.append("order by countrycode ");

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		ResultSet rs = knsql.executeQuery(refConn);

		while(rs.next()){
			G_tcty.put(checkNull(rs.getString("countrycode")),checkNull(rs.getString("type")));
		}

		rs.close();

	}

	public void retrieveTCUSTADDR(Connection refConn) throws Exception{

		// Groups the sorted rows into one Vector of country codes per card ID. Example: rows
		// (A,TH), (A,US) and (B,JP) give A mapped to [TH, US] and B to [JP].
		Trace.debug("Retrieve TCUSTADDR");
		dumpLog("Retrieve TCUSTADDR");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("select distinct cardid, ctycode ");
		knsql.append("from tcustaddr ");
 		knsql.append("order by cardid, ctycode ");

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		ResultSet rs = knsql.executeQuery(refConn);

		String oldcardid = "";
		Vector vect = new Vector();

		while(rs.next()){
			// A group is stored only when the card ID changes after the first row, so the first
			// row just starts the list.
			if (oldcardid != null && !oldcardid.equals("")){
				if(!oldcardid.equals(checkNull(rs.getString("cardid")))){
					G_tcustaddr.put(oldcardid,vect);
					vect = new Vector();
				} 
			}
			vect.add(checkNull(rs.getString("ctycode")));
			oldcardid = checkNull(rs.getString("cardid"));
		}

		rs.close();

		// The last group is stored after the loop; with no rows at all, this puts an empty list
		// under "".
		G_tcustaddr.put(oldcardid,vect);

	}

	public ResultSet retrieveTCUSTPERSON(Connection refConn, String _cardid, String _psncardid, String _persontype) throws Exception{

		Trace.debug("Retrieve TCUSTPERSON where Cardid : " + _cardid);
		dumpLog("Retrieve TCUSTPERSON where Cardid : " + _cardid);

		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append("select * from tcustperson ");
  		knsql.append("where cardid = ?cardid and psncardid = ?psncardid and persontype = ?persontype ");
  		knsql.setParameter("cardid", _cardid);
  		knsql.setParameter("psncardid", _psncardid);
  		knsql.setParameter("persontype", _persontype);

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		return knsql.executeQuery(refConn);

	}

	public void retrieveTCUSTPSN(Connection refConn) throws Exception{

		// Groups the related-person rows of types A, B, C and P into one Vector of Hashtables per
		// card ID. Ordering by cardid, persontype and psncardid keeps each type together, which
		// the psn reset in listRiskGroup depends on.
		Trace.debug("Retrieve TCUSTPSN");
		dumpLog("Retrieve TCUSTPSN");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("select distinct cardid, psncardid, persontype, etitle, ename, esurname, ttitle, tname, tsurname, ");
 		knsql.append("countrycode, occpcode, politicalid ");
		knsql.append("from tcustpsn ");
		knsql.append("where persontype in ('A','B','C','P')");
 		knsql.append("order by cardid, persontype, psncardid ");

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		ResultSet rs = knsql.executeQuery(refConn);

		Vector vect = new Vector();
		String oldcardid = "";

		while(rs.next()){
			// With no empty-ID guard here, the first row stores an empty list under "" before the
			// real list starts.
			if (oldcardid != null && !oldcardid.equals(checkNull(rs.getString("cardid")))){
				G_tcustpsn.put(oldcardid,vect);
				vect = new Vector();
			}
			Hashtable hash = new Hashtable();
			hash.put("psncardid",checkNull(rs.getString("psncardid")));
			hash.put("persontype",checkNull(rs.getString("persontype")));
			hash.put("etitle",checkNull(rs.getString("etitle")));
			hash.put("ename",checkNull(rs.getString("ename")));
			hash.put("esurname",checkNull(rs.getString("esurname")));
			hash.put("ttitle",checkNull(rs.getString("ttitle")));
			hash.put("tname",checkNull(rs.getString("tname")));
			hash.put("tsurname",checkNull(rs.getString("tsurname")));
			hash.put("countrycode",checkNull(rs.getString("countrycode")));
			hash.put("occpcode",checkNull(rs.getString("occpcode")));
			hash.put("politicalid",checkNull(rs.getString("politicalid")));
			vect.add(hash);
			
			oldcardid = checkNull(rs.getString("cardid"));
		}

		rs.close();

		// The last card ID's group is stored after the loop.
		G_tcustpsn.put(oldcardid,vect);

	}

	public void retrieveTCUSTPSND(Connection refConn) throws Exception{

		// Groups the shareholder rows of type S per card ID, keyed by psndcardid; as in the
		// related-person loader, the first row puts an empty list under "".
		Trace.debug("Retrieve TCUSTPSND");
		dumpLog("Retrieve TCUSTPSND");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("select distinct cardid, psndcardid, persontype, etitle, ename, esurname, ttitle, tname, tsurname, ");
 		knsql.append("countrycode, occpcode, politicalid ");
		knsql.append("from tcustpsnd ");
		knsql.append("where persontype in ('S')");
 		knsql.append("order by cardid, psndcardid ");

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		ResultSet rs = knsql.executeQuery(refConn);

		Vector vect = new Vector();
		String oldcardid = "";

		while(rs.next()){
			if (oldcardid != null && !oldcardid.equals(checkNull(rs.getString("cardid")))){
				G_tcustpsnd.put(oldcardid,vect);
				vect = new Vector();
			}
			Hashtable hash = new Hashtable();
			hash.put("psndcardid",checkNull(rs.getString("psndcardid")));
			hash.put("persontype",checkNull(rs.getString("persontype")));
			hash.put("etitle",checkNull(rs.getString("etitle")));
			hash.put("ename",checkNull(rs.getString("ename")));
			hash.put("esurname",checkNull(rs.getString("esurname")));
			hash.put("ttitle",checkNull(rs.getString("ttitle")));
			hash.put("tname",checkNull(rs.getString("tname")));
			hash.put("tsurname",checkNull(rs.getString("tsurname")));
			hash.put("countrycode",checkNull(rs.getString("countrycode")));
			hash.put("occpcode",checkNull(rs.getString("occpcode")));
			hash.put("politicalid",checkNull(rs.getString("politicalid")));
			vect.add(hash);
			
			oldcardid = checkNull(rs.getString("cardid"));
		}

		rs.close();

		G_tcustpsnd.put(oldcardid,vect);

	}

	public void retrieveTCUSTXMKT(Connection refConn) throws Exception{

		// Groups cross-market country codes per card ID in the same way as retrieveTCUSTADDR,
		// including the final put after the loop.
		Trace.debug("Retrieve TCUSTXMKT");
		dumpLog("Retrieve TCUSTXMKT");

		KnSQL knsql = getKnSQL();
		knsql.clear();
 		knsql.append("select distinct cardid, countrycode ");
		knsql.append("from tcustxmkt ");
 		knsql.append("order by cardid, countrycode ");

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		ResultSet rs = knsql.executeQuery(refConn);

		String oldcardid = "";
		Vector vect = new Vector();

		while(rs.next()){
			if (oldcardid != null && !oldcardid.equals("")){
				if(!oldcardid.equals(checkNull(rs.getString("cardid")))){
					G_tcustxmkt.put(oldcardid,vect);
					vect = new Vector();
				} 
			}
			vect.add(checkNull(rs.getString("countrycode")));
			oldcardid = checkNull(rs.getString("cardid"));
		}

		rs.close();

		G_tcustxmkt.put(oldcardid,vect);

	}

	public void sendMail(Connection kycConn, Connection refConn) throws Exception{
		// Picks a mail event and, for UPDATE, builds an HTML table of the changed customers. It
		// then sends through the tmail template for KYFP100 and that event.
		Trace.debug("Do Send Mail");

		String daily = config.getElementByTag("KYFP100","sendmailfordaily");

		Hashtable hash = null;
		boolean errvalid = false;
		boolean noupdate = false;
		// Too many changes (C_jurg above G_maxcust, for example 150 against 100) give the ERROR
		// event with no table. Otherwise a sendmailfordaily of "TRUE" lists every customer posted
		// today, and any other value lists only today's jurg rows, falling back to NO UPDATE when
		// nothing changed.
		if (C_jurg > G_maxcust){
			errvalid =  true;
		}else{
			if(daily.equalsIgnoreCase("TRUE")){
				hash = retrieveALLSendMail(kycConn);
				noupdate = false;
			}else{
				if (C_jurg > 0){
					hash = retrieveJURGSendMail(kycConn);
					noupdate = false;
				}else{
					noupdate = true;
				}
			}
		}

		StringBuffer detail = new StringBuffer(1000);
		StringBuffer head = new StringBuffer(1000);

		// Legend for the abbreviations that replaceText puts in the risk columns.
		head.append("<font size='2' color='red'>*** หมายเหตุ Cust : Customer ,SP : Spouse ,Auth : Authorize Person ,");
		head.append("Bo : Beneficial Owner ,CP : Controlling Person ,Comm : Committee ,Share : Shareholder</font><br><br>"); 	

		head.append("<table border='1' cellspacing='0' align='center'>");
		head.append("<tr align='center'><td><b><font size='2'>Card ID</td>");
		head.append("<td width='300'><font size='2'><b>Name</td>");
		head.append("<td width='120'><font size='2'><b>Old Risk Group</td>");
		head.append("<td width='120'><font size='2'><b>New Risk Group</td>");
		head.append("<td width='300'><font size='2'><b>Card ID Risk</td>");
		head.append("<td width='300'><font size='2'><b>Name Risk</td>");
		head.append("<td width='300'><font size='2'><b>Country Risk</td>");
		head.append("<td width='300'><font size='2'><b>Occupation Risk</td>");
 		head.append("<td width='300'><font size='2'><b>Political Risk</td>");
 		head.append("<td width='300'><font size='2'><b>Questionnaire Risk</td>");
		head.append("<td width='300'><font size='2'><b>Rule Risk</td></tr>");

		StringBuffer body = new StringBuffer(10000);
	
		// Keys are sorted so the rows come out in card ID order; each blank cell becomes "&nbsp;"
		// and role names are shortened.
		if(hash != null){
			Vector vect = new Vector(hash.keySet());
			Collections.sort(vect);
			Iterator it = vect.iterator();
			String key;
			Hashtable det;
			while (it.hasNext()) {
				key = (String)it.next();
				det = (Hashtable)hash.get(key);
				body.append("<tr><td width='120'><font size='2'>"+ replaceSpace(key) + "</td>");
				body.append("<td width='300'><font size='2'>"+ replaceSpace((String)det.get("ttitle")) + "&nbsp;" + replaceSpace((String)det.get("tname")) + "&nbsp;" + replaceSpace((String)det.get("tsurname")) + "</td>");
				body.append("<td width='120' align='center'><font size='2'>"+ replaceSpace((String)det.get("oldriskgroup")) + "</td>");
				body.append("<td width='120' align='center'><font size='2'>"+ replaceSpace((String)det.get("newriskgroup")) + "</td>");
				body.append("<td width='300'><font size='2'>"+ replaceText(replaceSpace((String)det.get("cardidrisk"))) + "</td>");
				body.append("<td width='300'><font size='2'>"+ replaceText(replaceSpace((String)det.get("namerisk"))) + "</td>");
				body.append("<td width='300'><font size='2'>"+ replaceText(replaceSpace((String)det.get("countryrisk"))) + "</td>");
				body.append("<td width='300'><font size='2'>"+ replaceText(replaceSpace((String)det.get("occupationrisk"))) + "</td>");
				body.append("<td width='300'><font size='2'>"+ replaceText(replaceSpace((String)det.get("politicalrisk"))) + "</td>");
				body.append("<td width='300'><font size='2'>"+ replaceText(replaceSpace((String)det.get("questionnairerisk"))) + "</td>");
				body.append("<td width='300'><font size='2'>"+ replaceText(replaceSpace((String)det.get("rulerisk"))) + "</td></tr>");
				det.clear();
				det = null;
			}
			noupdate = false;
		}else{
			// A null table source means NO UPDATE, even in daily mode.
			noupdate = true;
		}

		String programid = "KYFP100";
		String event = "UPDATE";

 	 	Hashtexts = new Hashtable();
		// ERROR takes precedence over NO UPDATE, and both fill only the DATE placeholder; UPDATE
		// also puts the whole table under TEXT1.
		if (errvalid){
			event = "ERROR";
			Hashtexts.put("DATE",beginDate);
			dumpLog("Event = "+event);
			dumpLog("Hashtexts = "+Hashtexts);
		}else if (noupdate){
			event = "NO UPDATE";
			Hashtexts.put("DATE",beginDate);
			dumpLog("Event = "+event);
			dumpLog("Hashtexts = "+Hashtexts);
		}else if (!body.toString().equals("")){
			event = "UPDATE";
			detail.append(head.toString());
			detail.append(body.toString());
 			detail.append("</table>");
			Hashtexts.put("DATE",beginDate);
 	        	Hashtexts.put("TEXT1",detail.toString());
			dumpLog("Event = "+event);
			dumpLog("Hashtexts = "+Hashtexts);
 	    hash.clear();
 	    hash = null;
 			head.delete(0, head.length() );
 			head = null;
			body.delete(0, body.length() );
			body = null;		
		}
		dumpLog("===========================================================");

		// The mail goes out only when tmail and tmailbody hold a row for this event; without one,
		// the run only logs a line and ends without an error.
		if (isQuery(refConn,programid, event)){
			toSendMail(refConn);
			Hashtexts.clear();
			Hashtexts = null;
			HashResultSet.clear();
			HashResultSet = null;
			Trace.debug("====================== Send Mail Success =======================");
			dumpLog("====================== Send Mail Success =======================");
		}else{
			Trace.debug("Mail Setup Config or Disable Message");
			dumpLog("Mail Setup Config or Disable Message");
		}
	}

	/**
	 * Use this method to set this post's  branch
	 * @param String : new branch
	 */
	public void setBranch(String branch){
		this.branch=branch;
	}

	private void setDataToParameter(ResultSet results)throws Exception{
		// Replaces HashResultSet with the current row's mail setup columns, read as strings
		// through getDataColumn; the caller must have positioned the row.
		HashResultSet = new java.util.Hashtable();
		HashResultSet.put("userid", getDataColumn(results,"description"));
		HashResultSet.put("description", getDataColumn(results,"description"));
		HashResultSet.put("toemail", getDataColumn(results,"toemail"));
		HashResultSet.put("ccemail", getDataColumn(results,"ccemail"));
 		HashResultSet.put("send2mkt", getDataColumn(results,"send2mkt"));
		HashResultSet.put("uplevelmkt", getDataColumn(results,"uplevelmkt"));
		HashResultSet.put("sendingroup", getDataColumn(results,"sendingroup"));
 		HashResultSet.put("uplevel", getDataColumn(results,"uplevel"));
		HashResultSet.put("broadcast", getDataColumn(results,"broadcast"));
		HashResultSet.put("fromwhom", getDataColumn(results,"fromwhom"));
		HashResultSet.put("fromother", getDataColumn(results,"fromother"));
		HashResultSet.put("postscript", getDataColumn(results,"postscript"));
		HashResultSet.put("subject", getDataColumn(results,"subject"));
		HashResultSet.put("mailbody", getDataColumn(results,"mailbody"));
		HashResultSet.put("broadcastbody", getDataColumn(results,"broadcastbody"));
	}

	public void setDateLTCTY(Connection refConn) throws Exception{

		// Reads the newest logeditdate from ltcty on the reference connection. max returns one row
		// even for an empty table, and its null value leaves dateLTCTY null.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(logeditdate) logeditdate from ltcty ");

		ResultSet rs = knsql.executeQuery(refConn);
		if (rs.next()){
			dateLTCTY = rs.getDate("logeditdate");
		}
		rs.close();

	}

	public void setDateLTOCP(Connection kycConn) throws Exception{

		// Reads the newest logeditdate from ltocp on the KYC connection; an empty table gives
		// null.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(logeditdate) logeditdate from ltocp ");

		ResultSet rs = knsql.executeQuery(kycConn);
		if (rs.next()){
			dateLTOCP = rs.getDate("logeditdate");
		}
		rs.close();
	}

	public void setDateLTPOLITICAL(Connection kycConn) throws Exception{

		// Reads the newest logeditdate from ltpolitical on the KYC connection; an empty table
		// gives null.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(logeditdate) logeditdate from ltpolitical ");

		ResultSet rs = knsql.executeQuery(kycConn);
		if (rs.next()){
			dateLTPOLITICAL = rs.getDate("logeditdate");
		}
		rs.close();
	}

	public void setDateLTSCL(Connection kycConn) throws Exception{

		// Reads the newest logeditdate from ltscl on the KYC connection; an empty table gives
		// null.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(logeditdate) logeditdate from ltscl ");

		ResultSet rs = knsql.executeQuery(kycConn);
		if (rs.next()){
			dateLTSCL = rs.getDate("logeditdate");
		}
		rs.close();
	}

	public void setUserid(String userid){
		this.userid = userid;
	}


	private boolean toQueryData(Connection refConn, StringBuffer _sql) throws Exception{
		// Runs the SQL on a new statement and, when a row comes back, loads it through
		// setDataToParameter. Closing the statement in finally also closes its result set. With no
		// row, HashResultSet keeps whatever it held before.
		boolean issuccess = false;
		Statement stmt = null;
		ResultSet rs = null;

	    try{
			stmt = refConn.createStatement();
	    	rs =  stmt.executeQuery(_sql.toString());

			if(rs != null && rs.next()){
				setDataToParameter(rs);
				issuccess = true;
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(stmt != null) stmt.close();
			rs = null;
			stmt = null;
		}
		return issuccess;
	}

	private void toSendMail(Connection refConn)throws Exception{
		// Fills the placeholders in the subject and body before beSendmail reads them; any failure
		// is logged through SmarteUtil.showLog and then thrown on.
		Trace.debug("Do Send Mail");
		dumpLog("Do Send Mail");

		try{
			HashResultSet.put("subject",replaceDetail((String)HashResultSet.get("subject")));
			HashResultSet.put("mailbody",replaceDetail((String)HashResultSet.get("mailbody")));
			beSendmail(refConn);
		} catch (Exception ex){
			SmarteUtil.showLog(ex, "ERROR");
			throw ex;
		}
	}

	public int updateMKYC(Connection kycConn, Hashtable _updMKYC) throws Exception{

		// Sets postdate for one card ID; retrieveKYCPerson compares this stamp with the change
		// dates on the next run.
		Trace.debug("Update MKYC where Cardid : " + _updMKYC.get("cardid"));
		dumpLog("Update MKYC where Cardid : " + _updMKYC.get("cardid"));

		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append("update mkyc set ");
 		knsql.append("postdate = ?postdate ");
  		knsql.append("where cardid = ?cardid ");
 		knsql.setParameter("postdate", _updMKYC.get("postdate") );
  		knsql.setParameter("cardid", _updMKYC.get("cardid") );

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		return knsql.executeUpdate(kycConn);

	}

	public int updateTCUSTPERSON(Connection refConn, Hashtable _updTCUSTPERSON) throws Exception{

		// Replaces riskreason on the tcustperson rows that match the card ID, person card ID and
		// type, and returns the update count, which the callers shown here do not check.
		Trace.debug("Update TCUSTPERSON where Cardid : " + _updTCUSTPERSON.get("cardid"));
		dumpLog("Update TCUSTPERSON where Cardid : " + _updTCUSTPERSON.get("cardid"));

		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append("update tcustperson set ");
 		knsql.append("riskreason = ?riskreason ");
  		knsql.append("where cardid = ?cardid and psncardid = ?psncardid and persontype = ?persontype ");
 		knsql.setParameter("riskreason", _updTCUSTPERSON.get("riskreason") );
  		knsql.setParameter("cardid", _updTCUSTPERSON.get("cardid") );
  		knsql.setParameter("psncardid", _updTCUSTPERSON.get("psncardid") );
  		knsql.setParameter("persontype", _updTCUSTPERSON.get("persontype") );

		dumpLog(knsql.getSQL());
		dumpLog("=====================================================================");

		return knsql.executeUpdate(refConn);

	}

}
