/*
 * Applies or reverses account initialisation rows on the shared accountMap, which holds one
 * balance entry per key from getKey. getCasInitAccount and getCasDeInitAccount load rows through
 * getCasInitAcc with the caller's filters and pass them to initAccountMap with Add or Sub.
 * initAccountMap fills accountMap from accountMapAll when it is empty, folds each row's debit,
 * credit and amount into the matching entry, and then shifts the day balance of every later-dated
 * entry with the same bank account and currency. It is synchronized because every call mutates the
 * one accountMap.
 */
package kd.tmc.mon.business.calbalance;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.mon.business.mode.AccountBalanceMode;
import kd.tmc.mon.common.enums.CalculationsEnum;
import kd.tmc.mon.common.helper.MonHelper;
import kd.tmc.mon.common.util.MonDateUtils;

/**
 * @Description 账户初始化，解安单据刷新余额
 * 
 */
public class InitCalBalance extends AbstractCalBalance {

    public InitCalBalance() {
        super(null);
    }

    public InitCalBalance(List<AccountBalanceMode> account) {
        super(account);
    }

    public InitCalBalance(LinkedHashMap<String, AccountBalanceMode> accountMap,
            List<AccountBalanceMode> accountLst) {
        super(accountMap, accountLst);
    }

    @Override
    public void updataAccountMap(List<AccountBalanceMode> accountLst,
            CalculationsEnum calEnum) {

    }

    /**
     * Loads initialisation rows matching the filters and adds them to the balances.
     */
    public void getCasInitAccount(QFilter... filters) {
        List<AccountBalanceMode> accountLst = getCasInitAcc(filters);
        initAccountMap(accountLst, CalculationsEnum.Add);
    }

    /**
     * Uses the same query as getCasInitAccount but subtracts the rows, undoing an earlier
     * initialisation.
     */
    public void getCasDeInitAccount(QFilter... filters) {
        List<AccountBalanceMode> accountLst = getCasInitAcc(filters);
        initAccountMap(accountLst, CalculationsEnum.Sub);
    }

    /**
     * @param accountlst
     * @param calEnum Add 初始化，Sub 取消初始化
     */
    public synchronized void initAccountMap(List<AccountBalanceMode> accountlst,
            CalculationsEnum calEnum) {
        // accountMap is loaded from accountMapAll only when it is empty, so a map given to the
        // constructor is updated rather than replaced.
        if (MonHelper.isEmpty(accountMap)) {
            accountMap = accountMapAll();
        }
        for (AccountBalanceMode account : accountlst) {
            // Rows with equal keys hit the same entry, so duplicate rows in accountlst are summed
            // into it one after another.
            String key = getKey(account);
            AccountBalanceMode oldBalance = accountMap.get(key);
            BigDecimal diffAmount = BigDecimal.ZERO;
            BigDecimal diffCreditAmount = BigDecimal.ZERO;
            BigDecimal diffDebitAmount = BigDecimal.ZERO;
            // A Sub row with no matching entry is skipped, so cancelling an account that was never
            // initialised changes nothing. Example: entry debit 500 minus row debit 200 leaves
            // 300.
            if (CalculationsEnum.Sub == calEnum) {
                if (MonHelper.isEmpty(oldBalance)) {
                    continue;
                }
                diffDebitAmount = oldBalance.getDebitAmount().subtract(account.getDebitAmount());
                oldBalance.setDebitAmount(diffDebitAmount);
                diffCreditAmount =
                        oldBalance.getCreditAmount().subtract(account.getCreditAmount());
                oldBalance.setCreditAmount(diffCreditAmount);
                diffAmount = oldBalance.getAmount().subtract(account.getAmount());
                oldBalance.setAmount(diffAmount);
                // The day balance is refreshed from getCalDayBalance only after debit, credit and
                // amount have been updated.
                oldBalance.setDayBalance(oldBalance.getCalDayBalance());
            } else {
                if (MonHelper.isEmpty(oldBalance)) {
                    // The row object itself becomes the map entry, so later rows with the same key
                    // change this object.
                    accountMap.put(key, account);
                } else if (CalculationsEnum.Add == calEnum) {
                    diffDebitAmount = oldBalance.getDebitAmount().add(account.getDebitAmount());
                    oldBalance.setDebitAmount(diffDebitAmount);
                    diffCreditAmount =
                            oldBalance.getCreditAmount().add(account.getCreditAmount());
                    oldBalance.setCreditAmount(diffCreditAmount);
                    diffAmount = oldBalance.getAmount().add(account.getAmount());
                    oldBalance.setAmount(diffAmount);
                    oldBalance.setDayBalance(oldBalance.getCalDayBalance());
                }
            }
            // 后期计算余额
            long abankaccount = account.getBankAccount();
            long acurrency = account.getCurrency();
            // Both book dates go through MonDateUtils.getCSTToDate, so they are compared in the
            // same form.
            Date abookdate = MonDateUtils.getCSTToDate(account.getBookDate());
            for (Map.Entry<String, AccountBalanceMode> entry : accountMap.entrySet()) {
                AccountBalanceMode mode = entry.getValue();
                Long mbankaccount = mode.getBankAccount();
                Long mcurrency = mode.getCurrency();
                Date mbookdate = MonDateUtils.getCSTToDate(mode.getBookDate());
                // Only strictly later dates of the same account and currency are touched, because
                // the row's own day was handled above. Example: an Add row dated day 3 with amount
                // 100 raises the day balances of day 4 and day 5 by 100 each and leaves day 3
                // alone.
                if (mbankaccount.equals(abankaccount) && mcurrency.equals(acurrency)
                        && mbookdate.compareTo(abookdate) > 0) {
                    if (CalculationsEnum.Sub == calEnum) {
                        mode.setDayBalance(mode.getDayBalance().subtract(account.getAmount()));
                    } else if (CalculationsEnum.Add == calEnum) {
                        mode.setDayBalance(mode.getDayBalance().add(account.getAmount()));
                    }
                    // Each shifted entry has its amount recomputed from its new day balance.
                    mode.setAmount(mode.getCalAmount());
                }
            }
        }

    }
}
