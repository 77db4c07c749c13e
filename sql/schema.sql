-- The KYC database of the post programs, in Informix DDL (the stand-in in stubs/ translates it).

-- Run journal and run rules
create table jcps (
	progrun char(7),
	progrundate date,
	startruntime datetime year to fraction(3),
	endruntime datetime year to fraction(3),
	completeflag char(1)
);
create table tpre (
	program char(7),
	repeated char(1),
	preprog varchar(100),
	exitflag char(1)
);

-- Company and configuration
create table tcomp (
	systemdate date,
	disclaimer varchar(255)
);
create table tcomp2 (
	category varchar(20),
	colname varchar(20),
	colval varchar(100)
);
create table tcc2 (
	category varchar(20),
	colname varchar(20),
	effdate date,
	colval varchar(20)
);

-- Accounts and shares
create table tca (
	account varchar(15),
	custacct char(1),
	branch varchar(5),
	opendate date,
	closedate date
);
create table jcdd (
	cdreftype char(2),
	cdrefdate date,
	cdrefno char(5),
	sharecode varchar(20)
);
create table tst (
	sharecode varchar(20),
	shareid integer
);
create table tmst (
	shareid integer,
	sharetype char(1),
	xchgmkt char(1)
);

-- KYFP004: review queue and the deleted rows it archives
create table rcm (
	cardid varchar(20),
	rcmdate date,
	delflag char(1)
);
create table hrcm (
	cardid varchar(20),
	rcmdate date,
	delflag char(1)
);
create table sncf (
	cardid varchar(20),
	sncfdate date,
	delflag char(1)
);
create table hsncf (
	cardid varchar(20),
	sncfdate date,
	delflag char(1)
);
create table jurc (
	reviewdate date,
	cardid varchar(20),
	reasonm varchar(10),
	reasond varchar(100),
	oldriskgroup char(1),
	newriskgroup char(1),
	approveflag char(1),
	delflag char(1),
	expiredate date
);
create table hurc (
	reviewdate date,
	cardid varchar(20),
	reasonm varchar(10),
	reasond varchar(100),
	oldriskgroup char(1),
	newriskgroup char(1),
	approveflag char(1),
	delflag char(1),
	expiredate date
);

-- Customers, marketing staff and trading accounts (SBA)
create table tct (
	custcode varchar(15),
	cardid varchar(20),
	custtype char(1),
	personcode char(2),
	nationcode char(3),
	branch varchar(5),
	mktid varchar(10)
);
create table tus (
	userid varchar(10),
	teamid varchar(10)
);
create table tcas (
	custcode varchar(15),
	account varchar(15),
	custacct char(1),
	xchgmkt char(1),
	appcreditline decimal(16,2),
	lineeffective date,
	mktid varchar(10),
	opendate date,
	apprdate date,
	acctstatus char(1)
);

-- KYFC003: receipts, debit notes and cheques into jpayment
create table jrpm (
	custcode varchar(15),
	account varchar(15),
	custacct char(1),
	transtype1 char(1),
	transtype2 char(1),
	rpreftype char(2),
	rprefdate date,
	rprefno char(5),
	payamt decimal(16,2),
	cdreftype char(2),
	cdrefdate date,
	cdrefno char(5),
	xchgmkt char(1),
	delflag char(1)
);
create table jcdm (
	cdreftype char(2),
	cdrefdate date,
	cdrefno char(5),
	custcode varchar(15),
	account varchar(15),
	custacct char(1),
	xchgmkt char(1),
	amt decimal(16,2),
	duedate date,
	edittime datetime hour to second,
	subtype char(1),
	delflag char(1)
);
create table jcq (
	rpreftype char(2),
	rprefdate date,
	rprefno char(5),
	paytype char(2),
	clearbankcode varchar(5),
	effdate date,
	edittime datetime hour to second,
	bankcode varchar(5),
	bankbranchcode varchar(5),
	cheqno varchar(10),
	delflag char(1)
);
create table jcqn (
	rpreftype char(2),
	rprefdate date,
	rprefno char(5),
	name varchar(60)
);
create table tpy (
	paytype char(2),
	description varchar(40),
	subtype char(1)
);
create table jpayment (
	recno varchar(20),
	cardid varchar(20),
	custcode varchar(15),
	custtype char(1),
	account varchar(15),
	accttype char(1),
	kyctype char(2),
	custbranch varchar(5),
	mktid varchar(10),
	teamid varchar(10),
	payreftype char(2),
	payrefdate date,
	payrefno char(5),
	payreferno varchar(20),
	payvalue decimal(22,6),
	paytype char(2),
	paytypedesc varchar(40),
	paydate date,
	dnreftype char(2),
	dnrefdate date,
	dnrefno char(5),
	dnreferno varchar(20),
	dnvalue decimal(22,6),
	transtype char(2),
	tradedate date,
	bankcheqcode varchar(5),
	xchgmkt char(1),
	market varchar(10),
	product varchar(15),
	source varchar(5),
	transdate date,
	transtime datetime hour to second,
	opendate date,
	cheqowner varchar(60),
	bankcode varchar(5),
	bankbranchcode varchar(5),
	cheqno varchar(10)
);

-- KYFC006: credit lines into jcline
create table ltcas (
	logeditdate date,
	logsysdate datetime year to fraction(3),
	custcode varchar(15),
	account varchar(15),
	custacct char(1),
	xchgmkt char(1),
	appcreditline decimal(16,2),
	lineeffective date,
	mktid varchar(10),
	opendate date,
	apprdate date,
	acctstatus char(1)
);
create table jcline (
	recno varchar(20),
	cardid varchar(20),
	custcode varchar(15),
	custtype char(1),
	account varchar(15),
	accttype char(1),
	kyctype char(2),
	opendate date,
	approveline decimal(22,6),
	effectivedate date,
	mktid varchar(10),
	custbranch varchar(5),
	teamid varchar(10),
	xchgmkt char(1),
	market varchar(10),
	product varchar(15),
	source varchar(5),
	transdate date,
	transtime datetime hour to second
);

-- KYFC004: collateral into jcollat
create table jcbl (
	custcode varchar(15),
	account varchar(15),
	custacct char(1),
	cbreftype char(2),
	cbrefdate date,
	cbrefno char(5),
	cdreftype char(2),
	cdrefdate date,
	cdrefno char(5),
	transtype1 char(1),
	transtype2 char(1),
	amt decimal(16,2),
	xchgmkt char(1),
	duedate date,
	subtype char(1),
	delflag char(1)
);
create table jcollat (
	recno varchar(20),
	cardid varchar(20),
	custcode varchar(15),
	custtype char(1),
	account varchar(15),
	accttype char(1),
	kyctype char(2),
	cbreftype char(2),
	cbrefdate date,
	cbrefno char(5),
	cbreferno varchar(20),
	cdreftype char(2),
	cdrefdate date,
	cdrefno char(5),
	cdreferno varchar(20),
	transtype varchar(40),
	value decimal(22,6),
	mktid varchar(10),
	custbranch varchar(5),
	teamid varchar(10),
	xchgmkt char(1),
	market varchar(10),
	product varchar(15),
	source varchar(5),
	transdate date,
	transtime datetime hour to second,
	opendate date,
	inflag char(3),
	transtypecode char(2)
);

-- KYFC005: trades into jtrade
create table jtrade (
	recno varchar(20),
	cardid varchar(20),
	custcode varchar(15),
	custtype char(1),
	account varchar(15),
	accttype char(1),
	kyctype char(2),
	reftype char(2),
	refdate date,
	refno char(5),
	referno varchar(20),
	orderno varchar(10),
	sharecode varchar(20),
	openunit decimal(22,6),
	confirmunit decimal(22,6),
	price decimal(22,6),
	value decimal(22,6),
	netvalue decimal(22,6),
	avgprice decimal(22,6),
	costliness decimal(22,6),
	ordertime datetime hour to second,
	confirmno integer,
	confirmtime datetime hour to second,
	putthrough char(3),
	mktid varchar(10),
	custbranch varchar(5),
	teamid varchar(10),
	xchgmkt char(1),
	market varchar(10),
	product varchar(15),
	source varchar(5),
	transdate date,
	transtime datetime hour to second
);

-- KYFC002: share transfers into jstock
create table jstock (
	recno varchar(20),
	incardid varchar(20),
	incustcode varchar(15),
	incusttype char(1),
	inaccount varchar(15),
	inaccttype char(1),
	inkyctype char(2),
	innationcode char(3),
	incustbranch varchar(5),
	inmktid varchar(10),
	inteamid varchar(10),
	outcardid varchar(20),
	outcustcode varchar(15),
	outcusttype char(1),
	outaccount varchar(15),
	outaccttype char(1),
	outkyctype char(2),
	outnationcode char(3),
	outcustbranch varchar(5),
	outmktid varchar(10),
	outteamid varchar(10),
	reftype char(2),
	refdate date,
	refno char(5),
	referno varchar(20),
	sharecode varchar(20),
	unit decimal(22,6),
	price decimal(22,6),
	value decimal(22,6),
	avgprice decimal(22,6),
	sharetype char(1),
	sharetypedesc varchar(40),
	transferoth char(1),
	transferername varchar(60),
	xchgmkt char(1),
	market varchar(10),
	product varchar(15),
	source varchar(5),
	transdate date,
	transtime datetime hour to second
);

-- KYFC007: daily movements
create table jmovement (
	trxdate date,
	cardid varchar(20),
	volume decimal(22,6),
	movementflag char(1)
);

-- KYFP002: customer changes of jcvb into tcust and taccstatus
create table jcvb (
	custcode varchar(15),
	account varchar(15),
	xchgmkt char(1),
	newmktid varchar(10),
	newbranch varchar(5),
	newsettleid varchar(10),
	postdate date,
	effdate date,
	delflag char(1)
);
create table tcust (
	custcode varchar(15),
	cardid varchar(20),
	mktid varchar(10),
	branch varchar(5),
	settleid varchar(10),
	ttitle varchar(20),
	tname varchar(60),
	tsurname varchar(60),
	etitle varchar(20),
	ename varchar(60),
	esurname varchar(60)
);
create table taccstatus (
	custcode varchar(15),
	account varchar(15),
	xchgmkt char(1),
	mktid varchar(10),
	settleid varchar(10)
);

-- KYFP003: expressions, their parameters, and the history tables of the TORNDATA list
create table tcddd (
	itemno integer,
	expression varchar(255)
);
create table tcmnprm (
	command varchar(30),
	paramno integer,
	paramid varchar(30)
);
create table htrade (
	recno varchar(20),
	cardid varchar(20),
	custcode varchar(15),
	custtype char(1),
	account varchar(15),
	accttype char(1),
	kyctype char(2),
	reftype char(2),
	refdate date,
	refno char(5),
	referno varchar(20),
	orderno varchar(10),
	sharecode varchar(20),
	openunit decimal(22,6),
	confirmunit decimal(22,6),
	price decimal(22,6),
	value decimal(22,6),
	netvalue decimal(22,6),
	avgprice decimal(22,6),
	costliness decimal(22,6),
	ordertime datetime hour to second,
	confirmno integer,
	confirmtime datetime hour to second,
	putthrough char(3),
	mktid varchar(10),
	custbranch varchar(5),
	teamid varchar(10),
	xchgmkt char(1),
	market varchar(10),
	product varchar(15),
	source varchar(5),
	transdate date,
	transtime datetime hour to second
);
create table hstock (
	recno varchar(20),
	incardid varchar(20),
	incustcode varchar(15),
	incusttype char(1),
	inaccount varchar(15),
	inaccttype char(1),
	inkyctype char(2),
	innationcode char(3),
	incustbranch varchar(5),
	inmktid varchar(10),
	inteamid varchar(10),
	outcardid varchar(20),
	outcustcode varchar(15),
	outcusttype char(1),
	outaccount varchar(15),
	outaccttype char(1),
	outkyctype char(2),
	outnationcode char(3),
	outcustbranch varchar(5),
	outmktid varchar(10),
	outteamid varchar(10),
	reftype char(2),
	refdate date,
	refno char(5),
	referno varchar(20),
	sharecode varchar(20),
	unit decimal(22,6),
	price decimal(22,6),
	value decimal(22,6),
	avgprice decimal(22,6),
	sharetype char(1),
	sharetypedesc varchar(40),
	transferoth char(1),
	transferername varchar(60),
	xchgmkt char(1),
	market varchar(10),
	product varchar(15),
	source varchar(5),
	transdate date,
	transtime datetime hour to second
);

-- KYFC002 and KYFC005: share prices
create table tsp (
	sharecode varchar(20),
	closedate date,
	avgprice decimal(16,6),
	closeprice decimal(16,6)
);

-- KYFC005: orders, deals and sell costs into jtrade
create table htr (
	reftype char(2),
	refdate date,
	refno char(5),
	orderno varchar(10),
	orderseqno integer,
	custcode varchar(15),
	account varchar(15),
	custacct char(1),
	sharecode varchar(20),
	openunit decimal(16,2),
	unit decimal(16,2),
	price decimal(16,6),
	amt decimal(18,2),
	ordertime datetime hour to second,
	confirmno integer,
	confirmtime datetime hour to second,
	trxmktid varchar(10),
	trxteamid varchar(10),
	xchgmkt char(1)
);
create table hbd (
	confirmdate date,
	suborderno varchar(10),
	orderseqno integer,
	confirmno integer,
	confirmtime datetime hour to second,
	unit decimal(16,2),
	price decimal(16,6),
	putthrough char(1),
	delflag char(1)
);
create table mcsd (
	outtype char(2),
	outdate date,
	outno char(5),
	matcost decimal(18,2),
	matinamtmake decimal(18,2)
);

-- KYFC002: share transfers (htu) with their journal (jsh) and names (jshn)
create table htu (
	reftype char(2),
	refdate date,
	refno char(5),
	custcode varchar(15),
	account varchar(15),
	custacct char(1),
	sharecode varchar(20),
	unit decimal(16,2),
	price decimal(16,6),
	amt decimal(18,2),
	postdate date,
	inflag char(1),
	locationflag char(1)
);
create table jsh (
	reftype char(2),
	refdate date,
	refno char(5),
	peditflag char(1),
	ppostdate date,
	edittime datetime hour to second
);
create table jshn (
	reftype char(2),
	refdate date,
	refno char(5),
	name varchar(60),
	foreignflag char(1)
);

-- KYFP100: KYC risk re-grading
create table mkyc (
	cardid varchar(20),
	kycstatus char(2),
	lastreviewdate date,
	postdate date,
	occupationcode varchar(10),
	spoccupationcode varchar(10),
	politicalflag char(1),
	sppoliticalflag char(1),
	riskgroup char(1),
	realriskgroup char(1),
	kyctype char(2),
	personbenefitflag char(1),
	personctrlflag char(1),
	personauthflag char(1),
	shareholderflag char(1),
	committeepowerflag char(1),
	strreportflag char(1),
	launderflag char(1),
	amlquestionflag char(1),
	avoidfaceflag char(1),
	relatelaunderflag char(1),
	worksenddocflag char(1),
	doccompleteflag char(1),
	cardidrisk varchar(100),
	namerisk varchar(100),
	countryrisk varchar(100),
	occupationrisk varchar(100),
	politicalrisk varchar(100),
	questionnairerisk varchar(100),
	rulerisk varchar(100)
);
create table jurg (
	reviewdate date,
	cardid varchar(20),
	reasonm varchar(10),
	reasond varchar(200),
	postdate date,
	oldriskgroup char(1),
	newriskgroup char(1),
	validriskgroup char(1),
	expiredate date,
	approveflag char(1),
	updriskreason varchar(100),
	delflag char(1),
	cardidrisk varchar(100),
	namerisk varchar(100),
	countryrisk varchar(100),
	occupationrisk varchar(100),
	politicalrisk varchar(100),
	questionnairerisk varchar(100),
	rulerisk varchar(100),
	approver varchar(20),
	updateuserid varchar(20)
);
create table ljurg (
	loguserid varchar(20),
	loguserbranch varchar(5),
	logsysdate datetime year to fraction(3),
	logprogname varchar(10),
	logeditdate date,
	logaction char(1),
	logseqno integer,
	logoldflag char(1),
	reviewdate date,
	cardid varchar(20),
	reasonm varchar(10),
	reasond varchar(200),
	postdate date,
	oldriskgroup char(1),
	newriskgroup char(1),
	validriskgroup char(1),
	expiredate date,
	approveflag char(1),
	updriskreason varchar(100),
	delflag char(1),
	cardidrisk varchar(100),
	namerisk varchar(100),
	countryrisk varchar(100),
	occupationrisk varchar(100),
	politicalrisk varchar(100),
	questionnairerisk varchar(100),
	rulerisk varchar(100),
	approver varchar(20),
	updateuserid varchar(20)
);
create table ltscl (
	logeditdate date,
	code varchar(20)
);
create table ltocp (
	logeditdate date,
	code varchar(20)
);
create table ltpolitical (
	logeditdate date,
	code varchar(20)
);
create table ltcty (
	logeditdate date,
	code varchar(20)
);
create table tscl (
	cardid varchar(20),
	etitle varchar(20),
	ename varchar(60),
	esurname varchar(60),
	ttitle varchar(20),
	tname varchar(60),
	tsurname varchar(60)
);
create table tocp (
	occpcode varchar(10),
	description varchar(60),
	riskflag char(1)
);
create table tcty (
	countrycode varchar(3),
	description varchar(60),
	type char(1)
);
create table tcustinfo (
	cardid varchar(20),
	occupationcode varchar(10)
);
create table tcustinfo2 (
	cardid varchar(20),
	ctycode varchar(3),
	spcardid varchar(20),
	spctycode varchar(3),
	spttitle varchar(20),
	sptname varchar(60),
	sptsurname varchar(60),
	spetitle varchar(20),
	spename varchar(60),
	spesurname varchar(60)
);
create table tcustinvest (
	cardid varchar(20),
	investsourcecountry varchar(3)
);
create table tcustxmkt (
	cardid varchar(20),
	countrycode varchar(3)
);
create table tcustaddr (
	cardid varchar(20),
	ctycode varchar(3)
);
create table tcustpsn (
	cardid varchar(20),
	psncardid varchar(20),
	persontype char(1),
	etitle varchar(20),
	ename varchar(60),
	esurname varchar(60),
	ttitle varchar(20),
	tname varchar(60),
	tsurname varchar(60),
	countrycode varchar(3),
	occpcode varchar(10),
	politicalid char(1)
);
create table tcustpsnd (
	cardid varchar(20),
	psndcardid varchar(20),
	persontype char(1),
	etitle varchar(20),
	ename varchar(60),
	esurname varchar(60),
	ttitle varchar(20),
	tname varchar(60),
	tsurname varchar(60),
	countrycode varchar(3),
	occpcode varchar(10),
	politicalid char(1)
);
create table tcustperson (
	cardid varchar(20),
	persontype char(2),
	seqno integer,
	psncardid varchar(20),
	psncustcode varchar(15),
	iscustomer char(1),
	remark varchar(100),
	riskreason varchar(200)
);
create table ltcustperson (
	loguserid varchar(20),
	loguserbranch varchar(5),
	logsysdate datetime year to fraction(3),
	logprogname varchar(10),
	logeditdate date,
	logaction char(1),
	logseqno integer,
	logoldflag char(1),
	cardid varchar(20),
	persontype char(2),
	seqno integer,
	psncardid varchar(20),
	psncustcode varchar(15),
	iscustomer char(1),
	remark varchar(100),
	riskreason varchar(200)
);
create table tmail (
	programid varchar(10),
	description varchar(60),
	toemail varchar(255),
	ccemail varchar(255),
	send2mkt char(1),
	uplevelmkt char(1),
	sendingroup char(1),
	uplevel char(1),
	broadcast char(1),
	fromwhom char(1),
	fromother varchar(60),
	postscript varchar(255)
);
create table tmailbody (
	programid varchar(10),
	event varchar(20),
	userid varchar(20),
	subject varchar(255),
	mailbody varchar(4000),
	broadcastbody varchar(4000)
);
