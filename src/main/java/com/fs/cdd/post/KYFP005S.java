/*
 * Reads a program list from xml/Dailypost.xml under the PATH directory and launches each entry in
 * turn by reflection. Each launch calls the program's mainpost with the entry's parameters
 * followed by this poster's own arguments, then reads that program's completion flag from the jcps
 * row for the run date. A result of "E" ends the run only when tpre gives that program exitflag
 * "1"; otherwise the next program is launched. In rerun mode a program is launched again only if
 * its latest jcps row is "E" or it has no row. After an uncancelled run with zip flag "1", the
 * current day's logs of the listed programs are zipped and mailed, using settings from
 * KYCpostconfig.xml.
 */
package com.fs.cdd.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.post.SubPostTemplate;
import com.fs.dev.template.ProcessTemplate;
import com.fs.dom.DOMReader;
import com.fs.interfaces.ResettleRelatableInterface;
import com.fs.kyc.util.KYCConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class KYFP005S extends SubPostTemplate {

    /**
     * Copied from a KYFP005 by obtain; "1" selects rerun mode in post.
     */
    private String rerunflag = null;
    /**
     * Copied by obtain; "1" makes post zip and mail the logs at the end.
     */
    protected String zipflag = null;
    /**
     * MIME type given to the HTML body part of the mail.
     */
    private String content = "text/html;charset = windows-874";
    /**
     * Property key that carries the SMTP host into the mail session.
     */
    private String mailprotocol = "mail.smtp.host";
    /**
     * Base directory read from the global PATH variable when the instance is built; both xml/ and
     * logs/ are resolved under it.
     */
    private String path = (String)GlobalVariable.getVariable( "PATH" );


    public KYFP005S(){
        super( "KYFP005S" );
    }

    /**
     * Constructor used by KYFP005.getPoster, with the launching program as parent.
     */
    public KYFP005S(SubPostTemplate parent){
        super( "KYFP005S",parent);
    }


    /**
     * Returns the completeflag of the launched program's newest jcps row for the run date, or ""
     * when there is none.
     */
    public String callSubProg(Connection conn,String progname,String param,String _package)throws Exception{
        Vector vect_args = new Vector();
        // Arguments are the whitespace-split param followed by this poster's own arguments.
        // Example: param "-x 1" with arguments {"-c","0"} gives {"-x","1","-c","0"}.
        if( param != null) {
            StringTokenizer st = new StringTokenizer(param);
            while (st.hasMoreTokens()) {
                vect_args.add(st.nextToken());
            }
        }
        if (getArguments() != null) {
            for (int i = 0; i < getArguments().length; i++) {
                vect_args.add(getArguments()[i]);
            }
        }
        String[] args = new String[vect_args.size()];
        for(int i=0;i<vect_args.size();i++){
           args[i] = (String)vect_args.get(i);
        }
        Vector vec_param = new Vector();
        vec_param.add(args);
        // Programs in com.fs.ref.post are called as mainpost(String[], String) with "REFERENCE" as
        // the second argument; every other package gets mainpost(String[]).
        if( _package.equals("com.fs.ref.post")){
            Class arr_classtype[] = new Class[2];
            arr_classtype[0] = String[].class;
            arr_classtype[1] = String.class;
            vec_param.add("REFERENCE");
            dumpLog("launch : " + _package + "." + progname );
            Class t = Class.forName(_package + "." + progname );
            // newInstance needs a public constructor with no arguments in the launched class.
            Object o = t.newInstance();
            dumpLog("instantiated : " + o);
            // A program that implements ResettleRelatableInterface is given this poster before it
            // runs.
            if (o instanceof ResettleRelatableInterface){
               ((ResettleRelatableInterface) o).setRelatable(this);
            }

            // An exception thrown inside mainpost arrives wrapped by Method.invoke and ends the
            // whole post.
            getResultFromMethod(o, "mainpost", vec_param, arr_classtype);


        }else{
            Class arr_classtype[] = new Class[1];
            arr_classtype[0] = String[].class;
            dumpLog("launch : " + _package + "." + progname );
            Class t = Class.forName(_package + "." + progname );
            Object o = t.newInstance();
            dumpLog("instantiated : " + o);
            if (o instanceof ResettleRelatableInterface){
               ((ResettleRelatableInterface) o).setRelatable(this);
            }

            getResultFromMethod(o, "mainpost", vec_param, arr_classtype);


        }


       return output(conn,progname);
    }

   public String fetchVersion() {
        return super.fetchVersion() + KYFP005S.class + "=$Revision$\n";
    }

    public String getRerunFlag() { return  this.rerunflag; }

    /**
     * Looks up a public method with exactly these parameter types and passes the vector's elements
     * as arguments, so count and order must match; the return value is dropped.
     */
    protected void getResultFromMethod( Object object ,String methodName, Vector vec, Class parameterTypes[] ) throws Exception {
  	if( object ==null ) { throw new Exception("Object is null ");}
  	if( methodName ==null ) { throw new Exception("String Method Name is null"); }
	Method met = object.getClass().getMethod(methodName, parameterTypes);
	met.invoke(object, vec.toArray() );
    }


    /**
     * Splits on commas only; an empty string gives an empty array.
     */
    public InternetAddress[] getSplitAddress(String strmail)throws Exception {
       dumpLog( "debug","## getSplitAddress" );
       StringTokenizer tokenmail = new StringTokenizer(strmail,",");
       int num = tokenmail.countTokens();
       InternetAddress[] mail = new InternetAddress[num];
     for (int i = 0; i < num ; i++)
       mail[i] = new InternetAddress(tokenmail.nextToken());
     return mail;
    }

    public String getZipFlag () { return  this.zipflag; }


    /**
     * Null is ignored. The flags are copied only from a KYFP005, so any other template leaves them
     * null, and post then runs in normal mode without zipping.
     */
    public void obtain(ProcessTemplate template) {
        if (template == null) return;

        super.obtain(template);

        if (template instanceof KYFP005) {
            KYFP005 poster = (KYFP005) template;
	        setRerunFlag(poster.getRerunFlag());
	        setZipFlag(poster.getZipFlag());

        }
    }

    /**
     * On any read or parse error the trace is printed and the error is thrown on, so post fails
     * instead of launching nothing.
     */
    public Vector openFile(String filename,int depth) throws Exception{

       // Example: with PATH /app on a '/' system the list is read from /app/xml/Dailypost.xml.
       String seperator = System.getProperty("file.separator");
       String xmlpath = path + seperator + "xml" + seperator;
       dumpLog("open file "+xmlpath+filename);
       Vector vect = new Vector();
       try{
          // Parser messages go to standard output in UTF-8.
          java.io.OutputStreamWriter outWriter = new java.io.OutputStreamWriter(System.out, "UTF-8");
          DOMReader xml_Reader = new DOMReader(new java.io.PrintWriter(outWriter, true));
          java.io.FileInputStream fin = new java.io.FileInputStream(xmlpath+filename);
          // post passes depth 1 and reads the keys name, param and package from each Hashtable in
          // the result.
          xml_Reader.setDepth(depth);
          vect = xml_Reader.loadXML(fin);

       }catch(Exception e){
         e.printStackTrace();
         throw e;
       }
       return vect;
    }

    /**
     * Rows come newest endruntime first, so the first row is the latest run of progname; a null
     * column returns null.
     */
    public String output(Connection conn,String progname)throws Exception{
      ResultSet rs = retrieveJCPS(conn,"'"+progname+"'");
      String completeflag = "";
      if (rs != null && rs.next()){
         completeflag = rs.getString("completeflag");
      }
      return completeflag;
    }

    public String post(Connection privateConn, Connection centerConn, Connection globalConn) throws Exception {

        Vector vect =  openFile("Dailypost.xml",1);
        StringBuffer strbuf= new StringBuffer();
        Vector vecFileZip = new Vector();
        // Names are quoted and comma-joined for the IN lists of the tpre and jcps queries, and the
        // trailing '' keeps the list valid when the file is empty. Example: A and B give
        // 'A','B',''.
        for( int i=0; i< vect.size(); i++){
          Hashtable hash = (Hashtable)vect.get(i);
          strbuf.append("'"+ hash.get("name")+"'"+",");
          vecFileZip.add(hash.get("name"));
        }
        strbuf.append("''");


     // Maps each program to its exitflag; only "1" lets an "E" result stop the run.
     Hashtable hashTPRE = retrieveTPREtoHash(privateConn,strbuf.toString());
     if( getRerunFlag() != null && getRerunFlag().equals("1")){
         ResultSet rs = retrieveJCPS( privateConn,strbuf.toString() );
         Hashtable hashJCPS =  new Hashtable();
          // Rows arrive newest first, so the first row per program is kept and older ones are
          // skipped.
          while(rs.next()){
          String progrun = rs.getString("progrun");
          if (progrun != null && !hashJCPS.containsKey(progrun)){
            hashJCPS.put (progrun,(rs.getString("completeflag") == null) ? "" : rs.getString("completeflag"));
          }
         }

         // isCancel is checked before each launch, so a cancel stops the programs not yet started
         // but not the one running.
         for( int i=0; i< vect.size() && !isCancel() ; i++){
           Hashtable hash = (Hashtable)vect.get(i);
           String name = (String)hash.get("name");
           String completeflag = "";
           // A program whose latest run ended with any flag other than "E" is skipped and leaves
           // completeflag "", so it cannot stop the run.
           if(hashJCPS.containsKey(name)){
              if(hashJCPS.get(name) !=null && ((String)hashJCPS.get(name)) .equals( "E" ) ) {
                 completeflag = callSubProg( privateConn,name,(String)hash.get("param"),(String)hash.get("package") );
              }
           }else{
              completeflag = callSubProg( privateConn,name,(String)hash.get("param"),(String)hash.get("package") );
           }

           // Returning here leaves the rest of the list unlaunched and skips the zip and mail.
           if( completeflag!=null && completeflag.equals("E") ){
            if( hashTPRE.containsKey(name) && hashTPRE.get(name)!=null && ( (String)hashTPRE.get(name) ).equals( "1" ) ) {
              return "E";
            }
          }
       }
        if( !isCancel() && getZipFlag() !=null && getZipFlag().equals("1")){
          zipAndSendMail(vecFileZip);
       }
    }else{
       for( int i=0; i< vect.size() && !isCancel() ; i++){
          Hashtable hash = (Hashtable)vect.get(i);
          String name = (String)hash.get("name");
          String completeflag = callSubProg( privateConn,name,(String)hash.get("param"),(String)hash.get("package") );
          if(  completeflag!=null && completeflag.equals("E") ){
            if( hashTPRE.containsKey(name) && hashTPRE.get(name)!=null && ( (String)hashTPRE.get(name) ).equals( "1" ) ) {
              return "E";
            }
          }
       }
       if( !isCancel() && getZipFlag() !=null && getZipFlag().equals("1")){
          zipAndSendMail(vecFileZip);
       }
    }
    // A cancel turns the result into "E" even when every launched program finished, and it also
    // skips the mail.
    return (!isCancel()) ? "C" : "E";
   }


   /**
    * preprog must already be a quoted, comma-separated list. The run date is bound as a parameter,
    * and the newest-first order is what output and post rely on.
    */
   public ResultSet retrieveJCPS(Connection connection,String preprog)throws Exception{
       KnSQL knsql = getKnSQL();
       knsql.clear();
       knsql.append("Select  * from jcps where progrun in ("+preprog+") and progrundate=?progrundate order by endruntime DESC ");
       knsql.setParameter("progrundate",getDoDate());
       return knsql.executeQuery(connection);
   }

   /**
    * A null exitflag is stored as ""; for duplicate program rows the last one read wins.
    */
   public Hashtable retrieveTPREtoHash(Connection connection,String prog) throws Exception {
       KnSQL knsql = getKnSQL();
       knsql.clear();
       knsql.append("Select * from tpre where program in ("+prog+")");
       dumpLog(knsql.getSQL());
       ResultSet rs = knsql.executeQuery(connection);
       Hashtable hash = new Hashtable();
       while (rs.next()){
         String program = rs.getString("program");
         if (program != null){
          hash.put (program,(rs.getString("exitflag") == null) ? "" : rs.getString("exitflag"));
         }
       }
       return hash;
    }

    /**
     * Throws before building the message when the sender, the To list or the mail server is empty.
     */
    public void sendMail(String aMailFrom,String aMailTo,String aMailCC, String aMailBcc, String aSubject, String aDetail, String ipmailserver,String disclaimer,String attachfilename)throws Exception{
      dumpLog( "debug","## SendMail" );
       if (aMailFrom == null || aMailFrom.equals("") || aMailTo == null || aMailTo.equals(""))
             throw new Exception("Mail From or Mail To is null");
         //Object to set property
         Properties props = new Properties();
         if(ipmailserver == null || ipmailserver.equals("")){
            throw new Exception("IP Mail Server is null");
         }
         props.put(mailprotocol, ipmailserver);
         //Object to control session
         Session s = Session.getInstance(props);
         //Object that is message in internet format
         MimeMessage message = new MimeMessage(s);
         //Object to keep mail from
         message.setFrom(new InternetAddress(aMailFrom));
         //Object to keep mail receiver (To,CC,Bcc)
         message.setRecipients(Message.RecipientType.TO, getSplitAddress(aMailTo));
         //ถ้ามี cc ให้ add cc อีกถ้ามี Bcc ให้ add Bcc อีก
         if(!aMailCC.equals(""))
           message.setRecipients(Message.RecipientType.CC, getSplitAddress(aMailCC));
         if(!aMailBcc.equals(""))
           message.setRecipients(Message.RecipientType.BCC, getSplitAddress(aMailBcc));
         //Mail subject
         message.setSubject(aSubject,"us-ascii");
         // The body is the detail text, then the disclaimer, each opened with <P> when present,
         // then two line breaks; nativeToUnicode converts it before it is set as HTML.
         StringBuffer msg = new StringBuffer();
         if( (aDetail != null) && (!aDetail.equals(""))){
             msg.append("<P>" + aDetail);
         }
         if( (disclaimer != null) && (!disclaimer.equals(""))){
             msg.append("<P>" + disclaimer);
         }
         msg.append("<BR><BR>");

         MimeBodyPart mbp1 = new MimeBodyPart();
         MimeBodyPart mbp2 = new MimeBodyPart();
         mbp1.setContent(BeanUtility.nativeToUnicode(msg.toString()),content);
         // attach File ---------------------------->
          //create multipart
         Multipart mp = new MimeMultipart();
          //add body part to Multipart
         mp.addBodyPart(mbp1);
         //Check ว่ามี file ให้ attach ไหม ถ้ามีก็ attach เข้าไป
         if(attachfilename!=null && !attachfilename.equals("")){
           // An attachment is added only for a non-empty file name, and the mail shows only the
           // last part of its path.
           FileDataSource fds = new FileDataSource(attachfilename);
           mbp2.setDataHandler(new DataHandler(fds));
           mbp2.setFileName(fds.getName());
           mp.addBodyPart(mbp2);
         }
          //Set Multipart in message
          message.setContent(mp);
          // ---------------------------------------->
          //Send mail
          Transport.send(message);
  }


    public void setRerunFlag(String _rerunflag) { this.rerunflag = _rerunflag; }
    public void setZipFlag(String _zipflag) { this.zipflag = _zipflag; }

    /**
     * All mail settings come from the KYFP005_mail section of KYCpostconfig.xml, and the zip is
     * written into the logs directory under PATH.
     */
    public void zipAndSendMail(Vector vec)throws Exception{

       String mailserver = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","MAILSERVER");
       String maildisclaimer = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","MAILDISCLAIMER");
       String mailfrom = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","MAILFROM");
       String mailto = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","MAILTO");
       String mailcc = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","MAILCC");
       String mailbcc = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","MAILBCC");
       String mailsubject = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","MAILSUBJECT");
       String mailbody = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","MAILBODY");
       String filezip = KYCConfig.getElementByTag("KYCpostconfig.xml","KYFP005_mail","NAMEZIP");
       String seperator = System.getProperty("file.separator");
       String logpath = path + seperator + "logs"+seperator  ;
       Vector listname = new Vector();
       File file = new File(logpath);
       String []filename_arry = file.list();
       //หาวันที่
       java.util.Calendar calendar = java.util.Calendar.getInstance();
       java.text.SimpleDateFormat formatdate = new java.text.SimpleDateFormat("yyyyMMdd");
       // Uses the current system date in yyyyMMdd form, which both names the zip and selects the
       // logs.
       String date = formatdate.format(calendar.getTime());
       filezip = filezip + date+".zip";
       for(int i=0;i<filename_arry.length;i++){
	 String filename = filename_arry[i];
	 for( int j=0; j< vec.size(); j++){
            // A log is picked when its name contains the program name, a dot, the date and a dot
            // anywhere in it. Example: program P matches P.<date>.1.log.
            String pattern = ((String)vec.get(j))+ "." + date +".";
            	if( filename.indexOf(pattern) > -1 ){
         		listname.add(logpath+filename);
            	}

         }
       }
    // Create a string array with the files you want zipped
    String[] sourcefile = new String[listname.size()];
    listname.toArray(sourcefile);

    //--------------------
    byte[] buf = new byte[1024];
    ZipEntry theEntry;

    // Create the ZIP file
    ZipOutputStream outF = new ZipOutputStream(new FileOutputStream(logpath + filezip));

    for (int i=0; i<sourcefile.length; i++) {
        FileInputStream in = new FileInputStream(sourcefile[i]);

        String fsrc = sourcefile[i];
            dumpLog( "debug","====== KYFP005 zip file === "+fsrc + "===" );

            // Only the file's own name is stored in the entry, without the logs path.
            int idx = fsrc.lastIndexOf(seperator);
            if ( idx > 0 ) {
              fsrc = fsrc.substring(idx + 1);
            }

        // Add ZIP entry to output stream
        theEntry = new ZipEntry(fsrc );
        outF.putNextEntry(theEntry);


        // Transfer bytes from the file to the ZIP file
        int len;
        while ((len = in.read(buf)) > 0) {
            outF.write(buf, 0, len);
        }

        // Complete the entry
        in.close();
    }
    // The last entry and the stream are closed before the zip is attached to the mail.
    outF.flush();
    outF.closeEntry();
    outF.close();

    //** call method send mail **
    sendMail(mailfrom,mailto,mailcc,mailbcc,mailsubject,mailbody,mailserver,maildisclaimer,logpath+filezip);
 }

}
