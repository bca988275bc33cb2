/*
 * Applies journal amount changes incrementally to the balance map. Sub subtracts an input record's
 * debit and credit from the stored record with the same key, and skips the input if no such record
 * exists. Otherwise, an unknown key is inserted using the input record itself, with its day
 * balance taken from the previous stored day, while Add adds to an existing record. After each
 * input, every later-dated record for the same account and currency has its day balance shifted,
 * so the running balances stay consistent.
 */
package kd.tmc.mon.business.calbalance;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.mon.business.mode.AccountBalanceMode;
import kd.tmc.mon.common.enums.CalculationsEnum;
import kd.tmc.mon.common.helper.MonHelper;
import kd.tmc.mon.common.util.MonDateUtils;

/**
 * 每日余额计算工具类
 */
public class DiffCalBalance extends AbstractCalBalance{

	public DiffCalBalance() {
		// Resolves to the list-only parent constructor, leaving accountMap null until
		// updataAccountMap loads it.
		super(null);
	}

	/**
	 * DiffCalBalance构造函数
	 * @param accountLst 需要增减的银行账户
	 */
	public DiffCalBalance(List<AccountBalanceMode> accountLst) {
		super(accountLst);
	}

	public DiffCalBalance(LinkedHashMap<String, AccountBalanceMode> accountMap, List<AccountBalanceMode> accountLst) {
		super(accountMap, accountLst);
	}

	/**
	 * 每日余额计算 根据最新银行流水统计存在银行流水的银行账户信息
	 * @param accountLst 需要增减的银行账户
	 * @param calEnum 增减方式
	 */
	@Override
	public synchronized void updataAccountMap(List<AccountBalanceMode> accountLst, CalculationsEnum calEnum) {
		// Loads all stored balances when the map is null or empty.
		if(MonHelper.isEmpty(accountMap)){
			accountMap = accountMapAll();
		}
		for(AccountBalanceMode account : accountLst){
			String key = getKey(account);
			AccountBalanceMode oldBalance = accountMap.get(key);
			if(CalculationsEnum.Sub == calEnum ){
				if(MonHelper.isEmpty(oldBalance)){
					continue;
				}
				// getCalAmount is recomputed after both totals change, because the amount derives
				// from them.
				oldBalance.setCreditAmount(oldBalance.getCreditAmount().subtract(account.getCreditAmount()));
				oldBalance.setDebitAmount(oldBalance.getDebitAmount().subtract(account.getDebitAmount()));
				oldBalance.setAmount(oldBalance.getCalAmount());

			}else if(MonHelper.isEmpty(oldBalance)){
				// The input object itself goes into the map, so later changes through the map also
				// change the caller's record.
				oldBalance = account;
				oldBalance.setDayBalance(getPreDayAmount(oldBalance));
				oldBalance.setAmount(oldBalance.getCalAmount());
				accountMap.put(key,oldBalance);
			}else if (CalculationsEnum.Add == calEnum ){
				oldBalance.setCreditAmount(oldBalance.getCreditAmount().add(account.getCreditAmount()));
				oldBalance.setDebitAmount(oldBalance.getDebitAmount().add(account.getDebitAmount()));
				oldBalance.setAmount(oldBalance.getCalAmount());
			}
			// Runs after each input that was not skipped, so later days reflect this day's
			// movement.
			updateLastAmount(accountMap, account, calEnum);
		}
	}
	
	private void updateLastAmount(Map<String, AccountBalanceMode> accountMap, AccountBalanceMode account, CalculationsEnum calEnum){
		long abankaccount = account.getBankAccount();
		long acurrency = account.getCurrency();
		Date abookdate = MonDateUtils.getCSTToDate(account.getBookDate());
		for(Map.Entry<String, AccountBalanceMode> entry : accountMap.entrySet()){
			AccountBalanceMode mode = entry.getValue();
			Long mbankaccount = mode.getBankAccount();
			Long mcurrency = mode.getCurrency();
			Date mbookdate = MonDateUtils.getCSTToDate(mode.getBookDate());
			if(mbankaccount.equals(abankaccount) && mcurrency.equals(acurrency)){
				// Only strictly later dates are shifted; the same-day record was handled above.
				// For example, Add with debit 50 and credit 20 raises each later day balance by
				// 30, and Sub lowers it by 30. The amount is then recomputed from the new day
				// balance.
				if(mbookdate.compareTo(abookdate)>0){
					if(CalculationsEnum.Sub == calEnum ){
						mode.setDayBalance(mode.getDayBalance().add(account.getCreditAmount()).subtract(account.getDebitAmount()));
					}else if (CalculationsEnum.Add == calEnum ){
						mode.setDayBalance(mode.getDayBalance().subtract(account.getCreditAmount()).add(account.getDebitAmount()));
					}
					mode.setAmount(mode.getCalAmount());
				}
			}
		}
	}
	
	
}
