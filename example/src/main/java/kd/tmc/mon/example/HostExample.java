/*
 * Runs one job of the monitor module from the command line. It first checks the arguments against
 * the pattern list of the chosen command, then runs the data file's statements, then makes a
 * request context with an org current for the thread. It then dispatches to the task, upgrade,
 * sync facade or report services and prints the resulting tables to standard output. Every step
 * after validation relies on that validation, so the argument parsers below never check formats
 * themselves.
 */
package kd.tmc.mon.example;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.mon.business.query.AccountMoneyService;
import kd.tmc.mon.business.query.PoolMoneyService;
import kd.tmc.mon.business.task.BankJournalHelper;
import kd.tmc.mon.business.task.BankJournalSynCalculationTask;
import kd.tmc.mon.business.task.SynBankJournalUpdateService;
import kd.tmc.mon.business.task.SynDataFacade;
import kd.tmc.mon.business.upgrade.TransactionPlanUpgradeService;

/**
 * Does the host platform's part, and no more, to start one job of the module: loads a data file of
 * SQL inserts into the stand-in store (-Dexample.data=FILE, default stubs/sample-data.sql from the
 * repository root), sets the request context's org (the first org of ORGS for the reports, else
 * the first org of the data), calls the job's start as the host would and prints what came back.
 */
public class HostExample {
    /**
     * Comma-separated ids with no spaces or empty parts: "5" and "5,6" match, while "5," and "5,
     * 6" do not.
     */
    private static final String IDS = "\\d+(,\\d+)*";
    private static final String DAY = "\\d{4}-\\d\\d-\\d\\d";
    private static final String SOURCE = "bankjournal|bankbalance|directconnacct";
    /**
     * A report unit: an integer or a decimal with digits on both sides of the point, such as "1"
     * or "10000.0".
     */
    private static final String UNIT = "\\d+(\\.\\d+)?";
    /**
     * Maps each command to one regex per positional argument after the command; a command missing
     * from this map is rejected.
     */
    private static final Map<String, String[]> COMMANDS = new HashMap<>();

    static {
        // These commands take no arguments, so an empty pattern array allows exactly zero.
        for (String command : new String[]{"task", "upgrade", "plan-upgrade"}) {
            COMMANDS.put(command, new String[0]);
        }
        COMMANDS.put("sync", new String[]{IDS, IDS, DAY});
        for (String command : new String[]{"add", "delete", "manual-add", "manual-delete", "init", "deinit"}) {
            COMMANDS.put(command, new String[]{IDS});
        }
        // The last pattern of both report commands is UNIT, the only optional argument:
        // account-report takes five or six arguments and pool-report takes six or seven.
        COMMANDS.put("account-report", new String[]{SOURCE, DAY, IDS, "\\d+", "currency|org|bank|acctprop|accttype|acctuser", UNIT});
        COMMANDS.put("pool-report", new String[]{SOURCE, DAY, IDS, "\\d+", "currency|org|bank|acctgroup", "true|false", UNIT});
    }

    public static void main(String[] args) throws Exception {
        // With no arguments the command is "", which has no entry, so the usage text is printed.
        String command = args.length > 0 ? args[0] : "";
        String[] patterns = COMMANDS.get(command);
        int given = args.length - 1;
        boolean report = command.endsWith("-report");
        // Only reports may omit their last pattern. For example, sync with two arguments fails
        // because given is 2 and it has 3 patterns, while account-report with five passes because
        // 5 is at least 6 - 1.
        boolean valid = patterns != null && given <= patterns.length && given >= patterns.length - (report ? 1 : 0);
        for (int i = 0; valid && i < given; i++) {
            // String.matches must cover the whole argument, so "12abc" fails IDS, and the loop
            // stops at the first mismatch.
            valid = args[i + 1].matches(patterns[i]);
        }
        if (!valid) {
            System.err.println("usage: HostExample COMMAND ARGS (data file: -Dexample.data=FILE, default stubs/sample-data.sql)\n"
                    + "  task | upgrade | plan-upgrade\n"
                    + "  sync ORGS ACCTS DATE\n"
                    + "  add IDS | delete IDS | manual-add IDS | manual-delete IDS   (ids of cas_bankjournal)\n"
                    + "  init IDS | deinit IDS   (ids of cas_cashmgtinit)\n"
                    + "  account-report SOURCE DATE ORGS CURRENCY STYLE [UNIT]\n"
                    + "  pool-report SOURCE DATE ORGS CURRENCY STYLE SUBPOOL [UNIT]\n"
                    + "SOURCE: bankjournal, bankbalance or directconnacct; STYLE: currency, org, bank, acctprop,\n"
                    + "accttype, acctuser (account-report) or currency, org, bank, acctgroup (pool-report);\n"
                    + "SUBPOOL: true or false; IDS, ORGS, ACCTS: ids a,b,c; DATE: yyyy-MM-dd; CURRENCY: report currency id");
            // Exits with status 2 before any data is loaded or any job runs.
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("example.data", "stubs/sample-data.sql"))), "UTF-8");
        // Drops each line whose first non-blank text is "--", then splits where a semicolon is
        // followed only by whitespace up to a line end. A semicolon in the middle of a line
        // therefore stays inside its statement, and a comment after code on the same line is kept.
        for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split("(?m);\\s*$")) {
            if (!sql.trim().isEmpty()) {
                // Each statement runs on its own on the TMC route without parameters, in file
                // order, so a table must be created before rows are inserted into it.
                DB.execute(DBRouteConst.TMC, sql.trim(), null);
            }
        }
        RequestContext ctx = new RequestContext();
        // Reports take the first id of ORGS (args[3]); the other commands take the id of the first
        // bos_org row the query returns.
        ctx.setOrgId(report ? ids(args[3]).get(0) : QueryServiceHelper.queryOne("bos_org", "id", null).getLong("id"));
        // Makes the context current for this thread, so services called below that read the
        // request context see this org.
        RequestContext.set(ctx);

        switch (command) {
            case "task":
                new BankJournalSynCalculationTask().execute(ctx, new HashMap<>());
                break;
            case "upgrade":
                UpgradeResult result = new SynBankJournalUpdateService().beforeExecuteSqlWithResult("1.0", "1", "tmc", "");
                System.out.println("UpgradeResult: el=" + result.getEl() + " success=" + result.isSuccess()
                        + " errorInfo=" + result.getErrorInfo());
                // Waits for every live thread named after the service class, so the tables printed
                // afterwards show that work's results.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals(SynBankJournalUpdateService.class.getName())) {
                        thread.join();
                    }
                }
                break;
            case "plan-upgrade":
                System.out.println(new TransactionPlanUpgradeService().upgrade());
                print("mon_transactionplan", QueryServiceHelper.queryDataSet("example", "mon_transactionplan",
                        "id,ctrlstrategy,ctrlstrategy_c", null, "id"));
                // Returns early so the balance and journal tables are not printed; only the plan
                // table is relevant here.
                return;
            case "sync":
                SynDataFacade.synBanJournalData(ids(args[1]).toArray(new Long[0]), ids(args[2]).toArray(new Long[0]), day(args[3]));
                break;
            case "add":
                // The ids are loaded as cashier journals first, because the facade's add and
                // delete take journal objects rather than ids.
                SynDataFacade.addBankJournal(BankJournalHelper.casFetch(new QFilter("id", "in", ids(args[1]))));
                break;
            case "delete":
                SynDataFacade.deleteBankJournal(BankJournalHelper.casFetch(new QFilter("id", "in", ids(args[1]))));
                break;
            case "manual-add":
                // The manual variants take the journal ids directly.
                SynDataFacade.addMonulaBankJournal(ids(args[1]));
                break;
            case "manual-delete":
                SynDataFacade.deleteMonulaBankJournal(ids(args[1]));
                break;
            case "init":
                SynDataFacade.initAccountBalance(ids(args[1]));
                break;
            case "deinit":
                SynDataFacade.deinitAccountBalance(ids(args[1]));
                break;
            default:
                // Only the two report commands reach this branch, because validation has already
                // rejected every other name.
                report(command.equals("pool-report"), args, ctx.getOrgId());
                return;
        }
        // Shown after each non-report job, ordered by org, account, currency and book date so that
        // runs compare line by line.
        print("mon_accountbalance", QueryServiceHelper.queryDataSet("example", "mon_accountbalance",
                "org,bankaccount,currency,bookdate,daybalance,debitamount,creditamount,amount,daytradenum", null,
                "org,bankaccount,currency,bookdate"));
        print("mon_bankjournal", QueryServiceHelper.queryDataSet("example", "mon_bankjournal",
                "id,bankjournalid,accountbank,bookdate,debitamount,creditamount,isinternal,islargeamount,issensitive,"
                        + "isattention,isdoubt", null, "bankjournalid"));
    }

    /** The report page's calls: account range, balances, latest detail per account, then the totals. */
    private static void report(boolean pool, String[] args, long orgId) {
        String source = args[1];
        Date date = day(args[2]);
        List<Long> orgs = ids(args[3]);
        Long currencyId = Long.valueOf(args[4]);
        String style = args[5];
        // UNIT sits after five report arguments for accounts and after six for pools. For example,
        // pool-report with seven arguments has args.length 8, which is greater than 7, so args[7]
        // is used; when UNIT is omitted the unit is "1".
        String unit = args.length > (pool ? 7 : 6) ? args[pool ? 7 : 6] : "1";
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
        // Converted amounts use the exchange-rate table of the context org, which is the first of
        // ORGS.
        long rateTable = QueryServiceHelper.queryOne("bos_org", "exratetable",
                new QFilter[]{new QFilter("id", "=", orgId)}).getLong("exratetable");
        String[] sortFields = {"org", "bank", "acctnumber"};
        DataSet rows;
        if (!pool) {
            List<Long> acctIds = AccountMoneyService.getAcctIds(null, null, null, null, null, orgs, false);
            DataSet balances = AccountMoneyService.queryBalanceData(source, date, null, orgs, acctIds);
            DataSet detail = AccountMoneyService.getDetailDataSet(balances, currencyId, date, rateTable, unit);
            // A STYLE of "currency" takes its own path; every other style is passed on by name.
            rows = "currency".equals(style)
                    ? AccountMoneyService.queryByCurrency(currency, date, detail, sortFields, rateTable)
                    : AccountMoneyService.queryByOthers(style, currency, date, detail, sortFields, rateTable);
        } else {
            boolean subPool = Boolean.parseBoolean(args[6]);
            Set<Long> acctIds = PoolMoneyService.queryAcctIds(null, null, orgs, false);
            Map<DynamicObject, Set<Long>> groups = PoolMoneyService.queryAcctGroups(null, null, orgs, false);
            // The account id set is copied into a list, because the balance query takes a list.
            DataSet balances = PoolMoneyService.queryBalanceDataSet(source, date, null, null, orgs, new ArrayList<>(acctIds));
            // The groups' own accounts in the groups' currencies are the pooled ones.
            Map<Long, Set<Long>> poolMap = new HashMap<>();
            // Keys each group account to the set of its groups' currencies, so one account with
            // two groups in different currencies maps to both.
            for (DynamicObject group : groups.keySet()) {
                poolMap.computeIfAbsent(group.getLong("accountbank_id"), k -> new HashSet<>()).add(group.getLong("currency_id"));
            }
            DataSet[] detail = PoolMoneyService.getDetailDataSet(balances, acctIds, poolMap);
            DataSet groupRows = PoolMoneyService.getAcctGroupDataSet(subPool, groups, detail[0], detail[1]);
            // Other accounts show as their own rows; a sub-account already summed into its group's row
            // (SUBPOOL true) is left out, so that no amount counts twice.
            String[] names = detail[1].getRowMeta().getFieldNames();
            List<Object[]> others = new ArrayList<>();
            for (Row row : detail[1]) {
                if (!subPool || PoolMoneyService.getGroupIdBySubAcctId(groups, row.getLong("acctid"), row.getLong("cur")) == null) {
                    // Copies the row's values in field order, so the rebuilt rows fit the same row
                    // meta as detail[1].
                    others.add(Arrays.stream(names).map(row::get).toArray());
                }
            }
            // Group rows and the remaining account rows form a single DataSet, so the totals below
            // count each once.
            DataSet all = groupRows.union(Algo.create("example").createDataSet(others, detail[1].getRowMeta()));
            rows = "currency".equals(style)
                    ? PoolMoneyService.queryByCurrency(currency, date, orgId, all, sortFields, rateTable, unit)
                    : PoolMoneyService.queryByOthers(style, currency, date, sortFields, orgId, all, rateTable, unit);
        }
        // The title repeats the command line exactly as given.
        print(args[0] + " " + String.join(" ", Arrays.copyOfRange(args, 1, args.length)), rows);
    }

    /**
     * Each part is parsed as a long; a part with more digits than a long can hold throws
     * NumberFormatException.
     */
    private static List<Long> ids(String text) {
        List<Long> ids = new ArrayList<>();
        for (String id : text.split(",")) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    private static Date day(String text) {
        // java.sql.Date.valueOf reads yyyy-MM-dd as local midnight; the result is copied into a
        // plain Date.
        return new Date(java.sql.Date.valueOf(text).getTime());
    }

    private static void print(String title, DataSet rows) {
        System.out.println("== " + title);
        String[] names = rows.getRowMeta().getFieldNames();
        System.out.println(String.join("\t", names));
        for (Row row : rows) {
            StringJoiner line = new StringJoiner("\t");
            for (String name : names) {
                Object value = row.get(name);
                // Dates print as yyyy-MM-dd, decimals in plain notation without an exponent, and
                // null as an empty cell, so each column keeps its tab position.
                line.add(value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value)
                        : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? "" : value.toString());
            }
            System.out.println(line);
        }
    }
}
