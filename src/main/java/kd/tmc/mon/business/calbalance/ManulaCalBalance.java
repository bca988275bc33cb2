/*
 * Applies manual adjustment rows to the daily balances in accountMap. For each row,
 * updataAccountMap either takes the row's debit and credit off the matching entry (Sub), or adds
 * them to it or creates a new entry (Add). It then moves the day balance of every later-dated
 * entry with the same bank account and currency by the row's debit minus its credit. Unlike
 * InitCalBalance, it ignores the row's own amount and recomputes each amount through getCalAmount.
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
 * @Description 手工调整，日报余额计算
 * 
 */
public class ManulaCalBalance extends AbstractCalBalance {

    public ManulaCalBalance() {
        super(null);
    }

    public ManulaCalBalance(List<AccountBalanceMode> accountLst) {
        super(accountLst);
    }

    public ManulaCalBalance(LinkedHashMap<String, AccountBalanceMode> accountMap,
            List<AccountBalanceMode> account) {
        super(accountMap, account);
    }

    @Override
    public synchronized void updataAccountMap(List<AccountBalanceMode> accountLst,
            CalculationsEnum calEnum) {
        // The full balance map is loaded from accountMapAll only when accountMap is still empty.
        if (MonHelper.isEmpty(accountMap)) {
            accountMap = accountMapAll();
        }
        for (AccountBalanceMode balance : accountLst) {
            String key = getKey(balance);
            AccountBalanceMode oldBalance = accountMap.get(key);
            BigDecimal diffCreditAmount = BigDecimal.ZERO;
            BigDecimal diffDebitAmount = BigDecimal.ZERO;
            // Sub works only on debit and credit and then recomputes the amount. Example: entry
            // debit 800 minus row debit 300 gives 500. A row with no entry is skipped.
            if (CalculationsEnum.Sub == calEnum) {
                if (MonHelper.isEmpty(oldBalance)) {
                    continue;
                }
                diffDebitAmount = oldBalance.getDebitAmount().subtract(balance.getDebitAmount());
                oldBalance.setDebitAmount(diffDebitAmount);
                diffCreditAmount =
                        oldBalance.getCreditAmount().subtract(balance.getCreditAmount());
                oldBalance.setCreditAmount(diffCreditAmount);
                oldBalance.setAmount(oldBalance.getCalAmount());
            } else {
                if (MonHelper.isEmpty(oldBalance)) {
                    // The incoming row becomes the map entry. Its day balance is seeded from
                    // getPreDayAmount before setAmount is called, so getCalAmount runs on the
                    // seeded value.
                    oldBalance = balance;
                    oldBalance.setDayBalance(getPreDayAmount(oldBalance));
                    oldBalance.setAmount(oldBalance.getCalAmount());
                    accountMap.put(key, oldBalance);
                } else if (CalculationsEnum.Add == calEnum) {
                    diffDebitAmount = oldBalance.getDebitAmount().add(balance.getDebitAmount());
                    oldBalance.setDebitAmount(diffDebitAmount);
                    diffCreditAmount =
                            oldBalance.getCreditAmount().add(balance.getCreditAmount());
                    oldBalance.setCreditAmount(diffCreditAmount);
                    oldBalance.setAmount(oldBalance.getCalAmount());
                }
            }
            // 后期计算余额
            long abankaccount = balance.getBankAccount();
            long acurrency = balance.getCurrency();
            Date abookdate = MonDateUtils.getCSTToDate(balance.getBookDate());
            for (Map.Entry<String, AccountBalanceMode> entry : accountMap.entrySet()) {
                AccountBalanceMode mode = entry.getValue();
                Long mbankaccount = mode.getBankAccount();
                Long mcurrency = mode.getCurrency();
                Date mbookdate = MonDateUtils.getCSTToDate(mode.getBookDate());
                // Example: an Add row dated day 3 with debit 100 and credit 30 lifts the day
                // balance of each later entry of that account and currency by 70. Sub lowers it by
                // 70.
                if (mbankaccount.equals(abankaccount) && mcurrency.equals(acurrency)
                        && mbookdate.compareTo(abookdate) > 0) {
                    // Later days move by the row's debit minus its credit (Sub: the reverse).
                    if (CalculationsEnum.Sub == calEnum) {
                        mode.setDayBalance(mode.getDayBalance().add(balance.getCreditAmount())
                                .subtract(balance.getDebitAmount()));
                    } else if (CalculationsEnum.Add == calEnum) {
                        mode.setDayBalance(mode.getDayBalance().subtract(balance.getCreditAmount())
                                .add(balance.getDebitAmount()));
                    }
                    // The amount is recomputed after the day balance shift, so it reflects the
                    // moved opening value.
                    mode.setAmount(mode.getCalAmount());
                }
            }
        }

    }

}
