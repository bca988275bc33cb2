-- Stand-in data for the example (example/): SQL inserts into the stand-in store's tables (entity x
-- in table t_x, field f in column ff, entry e in t_x_e). Each statement ends with ; at a line end.
-- Orgs 1 and 2 share exchange-rate table 1; currencies 11 CNY and 12 USD, 1 USD = 7.1 CNY.
INSERT INTO t_bos_org (fid, fname, fnumber, fexratetable) VALUES (1, 'Org A', 'A', 1), (2, 'Org B', 'B', 1);
INSERT INTO t_bd_currency (fid, fname, fnumber, famtprecision, fsign) VALUES (11, 'CNY', 'CNY', 2, '¥'), (12, 'USD', 'USD', 2, '$');
INSERT INTO t_bd_exrate (fid, fexratetable, forgcur, fcur, fexcval, feffdate) VALUES (1, 1, 12, 11, 7.1, '2026-01-01');
-- Bank categories, banks, account purposes, and bank accounts 101 (Org A, CNY), 102 (Org A, USD,
-- bank interface set: a direct-connected account) and 103 (Org B, CNY).
INSERT INTO t_bd_bankcgsetting (fid, fname) VALUES (21, 'Bank A'), (22, 'Bank B');
INSERT INTO t_bd_finorginfo (fid, fname, fbank_cate) VALUES (31, 'Bank A City Branch', 21), (32, 'Bank B City Branch', 22);
INSERT INTO t_bd_accountproperty (fid, fname) VALUES (41, 'Basic'), (42, 'General');
INSERT INTO t_bd_accountbanks (fid, facctname, fname, fnumber, fbankaccountnumber, facctproperty, facctstyle, faccttype,
    fbank, fopenorg, fcreateorg, facctstatus, fissetbankinterface, fctrlstrategy, fstatus) VALUES
    (101, 'Org A basic account', 'A basic', '101', '6222000101', 41, 'basic', 'current', 31, 1, 1, 'normal', FALSE, '5', 'C'),
    (102, 'Org A USD account', 'A USD', '102', '6222000102', 42, 'general', 'current', 32, 1, 1, 'normal', TRUE, '5', 'C'),
    (103, 'Org B account', 'B general', '103', '6222000103', 42, 'general', 'current', 31, 2, 2, 'normal', FALSE, '5', 'C');
INSERT INTO t_bd_accountbanks_currency (fentryid, fid, fseq, fbasedataid) VALUES (1, 101, 1, 11), (2, 102, 1, 12), (3, 103, 1, 11);
-- Opening balances (finished) for the period that begins 2026-03-01: 1 and 3 of Org A, 2 of Org B.
INSERT INTO t_bd_period (fid, fname, fbegindate) VALUES (51, '2026-03', '2026-03-01');
INSERT INTO t_cas_cashmgtinit (fid, forg, fstartperiod, fisfinishinit) VALUES (1, 1, 51, TRUE), (2, 2, 51, TRUE), (3, 1, 51, TRUE);
INSERT INTO t_cas_cashmgtinit_entrybank (fentryid, fid, fseq, fbank_accountbank, fbank_currency, fbank_journalbalance) VALUES
    (1, 1, 1, 101, 11, 10000), (2, 2, 1, 103, 11, 5000), (3, 3, 1, 102, 12, 2000);
-- A transaction plan of both orgs: debits over 10000 are large amounts; look-alikes within 3 days.
INSERT INTO t_mon_transplan (fid, famountconditon_real_tag, fquestionconditon, fctrlstrategy) VALUES
    (1, '{"expression": "debitamount > 10000"}', 3, '2');
INSERT INTO t_mon_transplan_entryentity (fentryid, fid, fseq, fe_org) VALUES (1, 1, 1, 1), (2, 1, 2, 2);
-- Fund group 'Pool A': account 101 in CNY, with account 103 as its sub-account.
INSERT INTO t_fca_acctgroup (fid, fname, fenable, fcurrency, fcompany, faccountbank) VALUES (61, 'Pool A', TRUE, 11, 1, 101);
INSERT INTO t_fca_acctgroup_entrys (fentryid, fid, fseq, fbankacct) VALUES (1, 61, 1, 103);
-- Cashier journals; 8 comes from a receipt bill whose payer is a customer that is Org A itself.
INSERT INTO t_cas_bankjournal (fid, fbillno, forg, fbookdate, faccountbank, fcurrency, fdebitamount, fcreditamount,
    fdirection, foppunit, foppacctnumber, fsourcebilltype, fsourcebillnumber, fsourcebillid) VALUES
    (1, 'J1', 1, '2026-03-02', 101, 11, 3000, 0, '1', 'Client X', 'X-100', '', '', 0),
    (2, 'J2', 1, '2026-03-02', 101, 11, 0, 500, '2', 'Supplier Y', 'Y-200', '', '', 0),
    (3, 'J3', 1, '2026-03-03', 101, 11, 20000, 0, '1', 'Client X', 'X-100', '', '', 0),
    (4, 'J4', 1, '2026-03-04', 101, 11, 0, 1200, '2', 'Supplier Y', 'Y-200', '', '', 0),
    (5, 'J5', 1, '2026-03-05', 101, 11, 0, 1200, '2', 'Supplier Y', 'Y-200', '', '', 0),
    (6, 'J6', 1, '2026-03-02', 102, 12, 800, 0, '1', 'Client Z', 'Z-300', '', '', 0),
    (7, 'J7', 1, '2026-03-04', 102, 12, 0, 300, '2', 'Supplier W', 'W-400', '', '', 0),
    (8, 'J8', 2, '2026-03-03', 103, 11, 1500, 0, '1', 'Org A', '6222000101', 'cas_recbill', 'R8', 81),
    (9, 'J9', 1, '2026-03-04', 101, 11, 700, 0, '1', 'Client X', 'X-100', '', '', 0),
    (10, 'J10', 2, '2026-03-05', 103, 11, 0, 400, '2', 'Supplier Y', 'Y-200', '', '', 0);
INSERT INTO t_cas_recbill (fid, fpayertype, fpayer) VALUES (81, 'bd_customer', 91);
INSERT INTO t_bd_customer (fid, fname, finternal_company) VALUES (91, 'Org A', 1);
-- The cashier's day balances and the banks' reported balances.
INSERT INTO t_cas_accountbalance (fid, forg, fbankaccount, fcurrency, famount, fbookdate) VALUES
    (1, 1, 101, 11, 32500, '2026-03-03'), (2, 1, 101, 11, 30800, '2026-03-05'), (3, 1, 102, 12, 2800, '2026-03-02'),
    (4, 1, 102, 12, 2500, '2026-03-04'), (5, 2, 103, 11, 6500, '2026-03-03'), (6, 2, 103, 11, 6100, '2026-03-05');
INSERT INTO t_bei_bankbalance (fid, fcompany, faccountbank, fcurrency, famount, fbizdate) VALUES
    (1, 1, 101, 11, 32500, '2026-03-03'), (2, 1, 101, 11, 32000, '2026-03-04'), (3, 1, 102, 12, 2500, '2026-03-04'),
    (4, 2, 103, 11, 6500, '2026-03-04');
-- The monitor's own tables as its last resync left them: before journals 9 and 10 were booked and
-- before opening balance 3 was finished (the commands add, init, delete, ... start from here).
INSERT INTO t_mon_accountbalance (fid, forg, fbankaccount, fcurrency, fbookdate, fdaybalance, fdebitamount, fcreditamount,
    famount, fdaytradenum) VALUES
    (201, 1, 101, 11, '2026-02-28', 10000, 0, 0, 10000, 0), (202, 1, 101, 11, '2026-03-02', 10000, 3000, 500, 12500, 2),
    (203, 1, 101, 11, '2026-03-03', 12500, 20000, 0, 32500, 1), (204, 1, 101, 11, '2026-03-04', 32500, 0, 1200, 31300, 1),
    (205, 1, 101, 11, '2026-03-05', 31300, 0, 1200, 30100, 1), (206, 1, 102, 12, '2026-03-02', 0, 800, 0, 800, 1),
    (207, 1, 102, 12, '2026-03-04', 800, 0, 300, 500, 1), (208, 2, 103, 11, '2026-02-28', 5000, 0, 0, 5000, 0),
    (209, 2, 103, 11, '2026-03-03', 5000, 1500, 0, 6500, 1);
INSERT INTO t_mon_bankjournal (fid, fbankjournalid, forg, fbookdate, faccountbank, fcurrency, fdebitamount, fcreditamount,
    fdirection, foppacctnumber, fisinternal, fislargeamount, fissensitive, fisattention, fisdoubt) VALUES
    (301, 1, 1, '2026-03-02', 101, 11, 3000, 0, '1', 'X-100', FALSE, '0', '0', '0', '0'),
    (302, 2, 1, '2026-03-02', 101, 11, 0, 500, '2', 'Y-200', FALSE, '0', '0', '0', '0'),
    (303, 3, 1, '2026-03-03', 101, 11, 20000, 0, '1', 'X-100', FALSE, '1', '0', '0', '0'),
    (304, 4, 1, '2026-03-04', 101, 11, 0, 1200, '2', 'Y-200', FALSE, '0', '0', '0', '1'),
    (305, 5, 1, '2026-03-05', 101, 11, 0, 1200, '2', 'Y-200', FALSE, '0', '0', '0', '1'),
    (306, 6, 1, '2026-03-02', 102, 12, 800, 0, '1', 'Z-300', FALSE, '0', '0', '0', '0'),
    (307, 7, 1, '2026-03-04', 102, 12, 0, 300, '2', 'W-400', FALSE, '0', '0', '0', '0'),
    (308, 8, 2, '2026-03-03', 103, 11, 1500, 0, '1', '6222000101', TRUE, '0', '0', '0', '0');
