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
