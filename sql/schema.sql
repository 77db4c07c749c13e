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
