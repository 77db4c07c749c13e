/*
 * Drives one risk-monitor run from the command line. main calls mainpost, which reads arguments,
 * opens the main, center and global connections, resolves the do and beginning dates and
 * validates. It then follows the option: P loads and prepares with timing, Q loads, reads and
 * processes cubes, and E executes with evalflag. A post journal goes to the global connection,
 * flagged C on finish or E when mainpost fails.
 */
package com.fs.cdd.post;

import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.Timing;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class KYFP001 extends JRiskMonitor {

	/**
	 * P is matched case-sensitively while Q and E ignore case, so an option of p runs none of the
	 * branches.
	 */
	private String option="E";
	private boolean evalflag = true;

	private boolean forcenew = false;

	public KYFP001() {
		super();
		setName("KYFP001");	
	}
			
	public static void main(String[] args){
		System.out.println("Using "+KYFP001.class);
		System.out.println("Package "+new Version().fetchVersion());
		try {
			if(args.length > 0) {
				KYFP001 proc = new KYFP001();
				proc.setConnectionPool(false);
				proc.mainpost(args);
			} else {
				usage(KYFP001.class);
			}
		}catch (SQLException ex){
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+ex.getErrorCode());
		}catch (Exception ex){
			ex.printStackTrace(System.err);
		}		
	}
	
	protected void initialConnection() throws Exception {
		Connection con=null,con2=null,con3=null;

		if(getSection() !=null) {
			con =getNewConnection(getSection());
		} else  {
			con  = getPrivateConnection();
		}
		if(con != null) {
			// With -new the main connection is closed and no center or global connection is
			// opened, so all three are set to null; a missing main connection throws instead.
			if(forcenew) {
				try{con.close();}catch(Exception eee){}
				con = null;
			} else {
				if(getCenterSection() != null) {
					con2 =getNewConnection(getCenterSection());
				}
				if(getGlobalSection() != null) {
					con3 =getNewConnection(getGlobalSection());
				}	
			}
			setConnection(con);
			setCenterConnection(con2);
			setGlobalConnection(con3);
		} else {
			throw new Exception("Connection is undefined");
		}			
	}

	protected void persistPostJournal(String completeflag) throws Exception {
		setAfterDoTime(BeanUtility.getCurrentTimestamp());
		Connection con=getGlobalConnection();
		// The journal is written only when running is validated and a global connection exists; a
		// closed connection is first reopened from the global section.
		if(isValidateRunning() && con !=null ) {
			if (con.isClosed()) {
				con = this.getNewConnection(getGlobalSection());
				setGlobalConnection(con);
			}			
			insertJournal(con,completeflag);
		}			
	}

	@Override
	public String fetchVersion(){
		return super.fetchVersion() + KYFP001.class + "=$Revision$\n";
	}

	@Override
	public void finishCube() throws Exception {
		super.finishCube();
		persistPostJournal("C");
	}

	@Override
	public void finishPersist() throws Exception {
		super.finishPersist();
		// Cubic runs skip this step, so their C journal comes from finishCube.
		if(!isCubic()) {
			persistPostJournal("C");
		}		
	}
		
	public String getOption() {
		return option;
	}

	public void mainpost(String[] args) throws Exception {
		String progid = this.getClass().getName();
		getLogger(progid).debug("@S: Begin Program "+progid);
		setBeginDoTime(BeanUtility.getCurrentTimestamp());				
		try {
			// Arguments are read before the connections open because -new decides how
			// initialConnection behaves, and the dates are parsed afterwards because they use the
			// center connection.
			readArguments(args);	
			initialConnection();
			java.sql.Date dodate = parseDateable(getDateable(),getCenterConnection(),getSkip());
			java.sql.Date begindate=parseDateable(getBegindateable(),getCenterConnection(),getShift());				
			// A null parsed date leaves the current setting untouched.
			if(dodate != null) {
				setDate(dodate);
			}
			if(begindate != null) {
				setBegining(begindate);
			}						
			Map map = new HashMap();
			validate(map,getConnection(),getCenterConnection(),getGlobalConnection());
			if("P".equals(getOption())) {
				java.util.Date d1 =new java.util.Date();
				loading();
				preparing();
				java.util.Date d2 =new java.util.Date();
				Timing tm = Timing.differ(d1,d2);
				getLogger(progid).info("started @"+d1+", end @"+d2+", response "+tm.getHour()+" hrs. "+tm.getMinute()+" mns. "+tm.getSecond()+" secs. "+tm.getMillisecond()+" msecs.");					
			} else if("Q".equalsIgnoreCase(getOption())) {
				loading();
				reading();
				processCubes();
			} else if("E".equalsIgnoreCase(getOption())) {
				execute(evalflag);	
			}
			getLogger(progid).debug("<< Exit Program >>");
		} catch (Exception ex) {
			getLogger(progid).debug("========Error Exception in "+progid);
			ex.printStackTrace();		
			getLogger(progid).debug("<< Abort Program >>");
			persistPostJournal("E");
			throw ex;
		}
	}
	
	@Override
	public void readArguments(String[] args) throws Exception {
		super.readArguments(args);	
		if(args==null) {
			return;
		}
		if(args.length > 0 ) {
			int isz=args.length;
			for(int i=0;i<isz;i++) {
				String para=args[i];
				if(para.equalsIgnoreCase("-new")) {
					forcenew=true;
				} else if(para.equalsIgnoreCase("-eval")) {
					evalflag=true;
					// A bare -eval means true; a following word that does not start with - is read
					// by Boolean.valueOf, so both -eval false and -eval no give false.
					if(args.length>i+1 && args[i+1].charAt(0)!='-') {
						evalflag=Boolean.valueOf(args[i+1]);
					}
				}
			}
		}
	}
		
	public void setOption(String option) {
		this.option = option;
	}

}
