/*
 * Merges bank reconciliation rows into accountMap from each org's begin date onward. It inherits
 * InitCalBalance's initialisation methods and overrides updataAccountMap. That method always
 * accumulates and does not read calEnum. Each row whose org has a begin date in beginDateMap, and
 * which is not booked before that date, adds its debit and credit to the matching entry and counts
 * one trade. Otherwise the row seeds a fresh entry whose day balance comes from getPreDayAmount.
 * After each row, updateLastAmount recomputes every later-dated entry of the same account and
 * currency.
 */
package kd.tmc.mon.business.calbalance;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.mon.business.mode.AccountBalanceMode;
import kd.tmc.mon.common.enums.CalculationsEnum;
import kd.tmc.mon.common.helper.MonHelper;
import kd.tmc.mon.common.util.MonDateUtils;

/**
 * @Description 银行对账 同步从开始维护的日的账户余额表
 * 
 */
public class SynCalBalance extends InitCalBalance {

    /**
     * Uses InitCalBalance's no-argument constructor, which passes null to the base.
     */
    public SynCalBalance() {
    }

    public SynCalBalance(List<AccountBalanceMode> accountLst) {
        super(accountLst);
    }

    public SynCalBalance(LinkedHashMap<String, AccountBalanceMode> accountMap,
            List<AccountBalanceMode> accountLst) {
        super(accountMap, accountLst);
    }

    @Override
    public synchronized void updataAccountMap(List<AccountBalanceMode> accountLst,
            CalculationsEnum calEnum) {
        // The full balance map is loaded only when accountMap is empty.
        if (MonHelper.isEmpty(accountMap)) {
            accountMap = accountMapAll();
        }
        for (AccountBalanceMode account : accountLst) {
            // An org without a finished opening balance has no begin date.
            Date date = beginDateMap.get(account.getOrgId());
            // Rows booked before the org's begin date, or of an org without one, are not synced.
            if (date != null && !account.getBookDate().before(date)) {
                String key = getKey(account);
                BigDecimal bdebitamount = account.getDebitAmount();
                BigDecimal bcreditamount = account.getCreditAmount();
                AccountBalanceMode mode = null;
                if (MonHelper.isNotEmpty(accountMap.get(key))) {
                    mode = accountMap.get(key);
                    BigDecimal debitamount = mode.getDebitAmount();
                    BigDecimal creditamount = mode.getCreditAmount();

                    mode.setCreditAmount(creditamount.add(bcreditamount));
                    mode.setDebitAmount(debitamount.add(bdebitamount));
                    // Each synced row counts as one trade for its day, so a repeated row is
                    // counted twice.
                    mode.setDayTradeNum(mode.getDayTradeNum() + 1);
                    mode.setAmount(mode.getCalAmount());
                    // Later days are rebuilt from this row after the existing entry is updated.
                    updateLastAmount(accountMap, account, CalculationsEnum.None);
                } else {
                    // A fresh object is built that copies only the identity fields and amounts.
                    // The synced row itself is never stored in the map.
                    mode = new AccountBalanceMode();
                    mode.setOrgId(account.getOrgId());
                    mode.setBookDate(account.getBookDate());
                    mode.setBankAccount(account.getBankAccount());
                    mode.setCurrency(account.getCurrency());
                    mode.setCreditAmount(bcreditamount);
                    mode.setDebitAmount(bdebitamount);
                    // A new entry starts with one trade because it holds only this row.
                    mode.setDayTradeNum(1);
                    // The day balance is seeded before setAmount, so getCalAmount runs on the
                    // seeded value.
                    BigDecimal daybalance = getPreDayAmount(mode);
                    mode.setDayBalance(daybalance);
                    mode.setAmount(mode.getCalAmount());
                    updateLastAmount(accountMap, account, CalculationsEnum.None);
                    // The entry is added after updateLastAmount. It has the row's own date, so
                    // that pass would not change it anyway.
                    accountMap.put(key, mode);
                }
            }
        }
    }

    /**
     * For every entry of the same bank account and currency dated strictly after the row, sets the
     * day balance from getCalDayBalance(account) and then recomputes the amount. Entries on the
     * row's own date or earlier are left alone.
     */
    private void updateLastAmount(Map<String, AccountBalanceMode> accountMap,
            AccountBalanceMode account, CalculationsEnum calEnum) {
        // 后期计算余额
        long abankaccount = account.getBankAccount();
        long acurrency = account.getCurrency();
        Date abookdate = MonDateUtils.getCSTToDate(account.getBookDate());
        for (Map.Entry<String, AccountBalanceMode> entry : accountMap.entrySet()) {
            AccountBalanceMode mode = entry.getValue();
            Long mbankaccount = mode.getBankAccount();
            Long mcurrency = mode.getCurrency();
            Date mbookdate = MonDateUtils.getCSTToDate(mode.getBookDate());
            if (mbankaccount.equals(abankaccount) && mcurrency.equals(acurrency)
                    && mbookdate.compareTo(abookdate) > 0) {
                mode.setDayBalance(mode.getCalDayBalance(account));
                mode.setAmount(mode.getCalAmount());
            }
        }
    }

}
