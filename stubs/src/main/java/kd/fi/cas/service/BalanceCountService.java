// Stand-in for the cashier's balance service, reached through DispatchServiceHelper: balances
// computed from the cashier's finished opening balances (cas_cashmgtinit) and journals
// (cas_bankjournal) up to the end date.
package kd.fi.cas.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceCountService {
    /**
     * One value per org, bank account and currency found in the opening balances and journals (an
     * empty id set does not limit): monthStart is the balance at the end date (opening included),
     * revenue and pay the debit and credit between the two dates, the year figures count from
     * 1 January. Only the dates and the id sets are read.
     */
    public List<BalanceValue> getBankJournalBal(int kind, int type, int level, Date startDate, Date endDate,
                                                long periodId, long yearPeriodId, Object options,
                                                Set<Long> accountIds, Set<Long> currencyIds, Set<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bookdate", "<=", endDate));
        List<QFilter> initFilters = new ArrayList<>();
        initFilters.add(new QFilter("isfinishinit", "=", Boolean.TRUE));
        initFilters.add(new QFilter("startperiod.begindate", "<=", endDate));
        if (!accountIds.isEmpty()) {
            filters.add(new QFilter("accountbank", "in", accountIds));
            initFilters.add(new QFilter("entrybank.bank_accountbank", "in", accountIds));
        }
        if (!currencyIds.isEmpty()) {
            filters.add(new QFilter("currency", "in", currencyIds));
            initFilters.add(new QFilter("entrybank.bank_currency", "in", currencyIds));
        }
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
            initFilters.add(new QFilter("org", "in", orgIds));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date yearBegin = calendar.getTime();
        Map<String, BalanceValue> values = new LinkedHashMap<>();
        // An opening balance is the balance before the journals of its start period.
        for (DynamicObject opening : QueryServiceHelper.query("cas_cashmgtinit", "org,entrybank.bank_accountbank,"
                + "entrybank.bank_currency,entrybank.bank_journalbalance", initFilters.toArray(new QFilter[0]))) {
            BalanceValue value = valueOf(values, opening.getLong("org"), opening.getLong("entrybank.bank_accountbank"),
                    opening.getLong("entrybank.bank_currency"), endDate);
            BigDecimal balance = opening.getBigDecimal("entrybank.bank_journalbalance");
            value.setMonthStart(value.getMonthStart().add(balance));
            value.setYearStart(value.getYearStart().add(balance));
        }
        for (DynamicObject journal : QueryServiceHelper.query("cas_bankjournal",
                "org,accountbank,currency,bookdate,debitamount,creditamount", filters.toArray(new QFilter[0]), "bookdate")) {
            BalanceValue value = valueOf(values, journal.getLong("org"), journal.getLong("accountbank"),
                    journal.getLong("currency"), endDate);
            BigDecimal debit = journal.getBigDecimal("debitamount");
            BigDecimal credit = journal.getBigDecimal("creditamount");
            Date bookDate = journal.getDate("bookdate");
            value.setMonthStart(value.getMonthStart().add(debit).subtract(credit));
            if (!bookDate.before(startDate)) {
                value.setRevenueAmount(value.getRevenueAmount().add(debit));
                value.setPayAmount(value.getPayAmount().add(credit));
            }
            if (bookDate.before(yearBegin)) {
                value.setYearStart(value.getYearStart().add(debit).subtract(credit));
            } else {
                value.setYearRecAmount(value.getYearRecAmount().add(debit));
                value.setYearPayAmount(value.getYearPayAmount().add(credit));
            }
        }
        return new ArrayList<>(values.values());
    }

    /** The value of one org, account and currency, added on first use. */
    private static BalanceValue valueOf(Map<String, BalanceValue> values, long org, long account, long currency, Date endDate) {
        return values.computeIfAbsent(org + "_" + account + "_" + currency,
                k -> new BalanceValue(org, "2", account, currency, endDate));
    }
}
