/*
 * Base for the daily bank account balance calculations stored in mon_accountbalance. It holds an
 * in-memory map keyed by bank account, currency and formatted book date. accountMap and
 * accountMapAll load that map in ascending book-date order, subclasses change it through
 * updataAccountMap, and saveAccounts writes every entry back, inserting or updating depending on
 * the id. getCasInitAcc builds opening records from cash management initialisation data and
 * records each org's start date in beginDateMap. close drops the shared references.
 */
package kd.tmc.mon.business.calbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.AmountProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mon.business.mode.AccountBalanceMode;
import kd.tmc.mon.common.enums.CalculationsEnum;
import kd.tmc.mon.common.helper.MonHelper;
import kd.tmc.mon.common.util.MonDateUtils;

/**
 * 每日余额计算工具抽象类
 *
 */
public abstract class AbstractCalBalance {
	
	protected List<DynamicObject> bankJournals;
	/**
	 * Keyed by getKey. It must be non-null before saveAccounts or getPreDayAmount run.
	 */
	protected LinkedHashMap<String,AccountBalanceMode> accountMap;
	protected List<AccountBalanceMode> accountLst;
	/**
	 * Maps an org id to its start-period begin date and is filled by getCasInitAcc. A later row
	 * for the same org overwrites the earlier one.
	 */
	protected Map<Long, Date> beginDateMap = new HashMap<>();

	/**
	 * 抽象方法
	 * @param accountLst
	 * @param calEnum
	 */
	public abstract void updataAccountMap(List<AccountBalanceMode> accountLst, CalculationsEnum calEnum);
	
	public AbstractCalBalance() {
		// Leaves both the map and the list null, so a subclass or caller has to load accountMap
		// before it is used.
		this(null, null);
	}

	public AbstractCalBalance(List<AccountBalanceMode> accountLst) {
		this(null,accountLst);
	}

	public AbstractCalBalance(LinkedHashMap<String,AccountBalanceMode> accountMap,List<AccountBalanceMode> accountLst) {
		this.accountMap = accountMap;
		this.accountLst = accountLst;
	}

	public List<AccountBalanceMode> getCasInitAcc(QFilter... filters) {
		// When no filters are supplied, an id != 0 condition stands in, which selects every init
		// row.
		if(MonHelper.isEmpty(filters) || filters.length==0){
			filters = new QFilter[]{ new QFilter("id", "!=", 0L)};
		}
		DynamicObjectCollection query = QueryServiceHelper.query("cas_cashmgtinit",
				"org,startperiod.begindate,"
				+ "entrybank.bank_accountbank,entrybank.bank_currency"
						+ ",entrybank.bank_journalbalance,entrybank.bank_journaldebit,entrybank.bank_journalcredit",
						filters);
		// Rows whose start period has no begin date are dropped. Each remaining bank entry row
		// yields one record.
		return query.stream().filter(p->MonHelper.isNotEmpty(p.getDate("startperiod.begindate")))
				.map(t->{
					AccountBalanceMode account = new AccountBalanceMode();
					account.setOrgId(t.getLong("org"));
					account.setBankAccount(t.getLong("entrybank.bank_accountbank"));
					account.setCurrency(t.getLong("entrybank.bank_currency"));
					account.setBookDate(MonDateUtils.getLastDay(t.getDate("startperiod.begindate"),1));
					account.setCreditAmount(t.getBigDecimal("entrybank.bank_journalcredit"));
					account.setDebitAmount(t.getBigDecimal("entrybank.bank_journaldebit"));
					account.setAmount(t.getBigDecimal("entrybank.bank_journalbalance"));
					// getCalDayBalance works from the credit, debit and amount just set, so this
					// line has to follow those setters.
					account.setDayBalance(account.getCalDayBalance());
					beginDateMap.put(account.getOrgId(), t.getDate("startperiod.begindate"));
					return account;
				}).collect(Collectors.toList());
	}

	/**
	 * 加载全部银行账户余额
	 */
	public LinkedHashMap<String, AccountBalanceMode> accountMapAll(){
		// id > 0 matches every stored balance row, so the whole table is loaded into the map.
		QFilter[] filters = new QFilter[]{ new QFilter("id", ">", 0L)};
		return accountMap(filters);
	}
	
	public LinkedHashMap<String, AccountBalanceMode> accountMap(QFilter... filters){
		DynamicObjectCollection accounts  = QueryServiceHelper.query("mon_accountbalance",
				"id,org,bankaccount,amount,daybalance,daytradenum,daytradeamount,debitamount,creditamount,currency,bookdate,acctgroup,issubaccount",
				filters, "bookdate asc");
		// The query sorts by bookdate, so iterating this map goes in date order. A later row with
		// a duplicate key replaces the value but keeps the key's original position.
		LinkedHashMap<String,AccountBalanceMode> accountMap = new LinkedHashMap<>(accounts.size());
		AccountBalanceMode mode = null;
		for(DynamicObject account : accounts){
			mode = new AccountBalanceMode();
			mode.setId(account.getLong("id"));
			mode.setOrgId(account.getLong("org"));
			mode.setBankAccount(account.getLong("bankaccount"));
			mode.setCurrency(account.getLong("currency"));
			mode.setDayTradeNum(account.getInt("daytradenum"));
			mode.setDayTradeAmount(account.getBigDecimal("daytradeamount"));
			mode.setCreditAmount(account.getBigDecimal("creditamount"));
			mode.setDebitAmount(account.getBigDecimal("debitamount"));
			mode.setDayBalance(account.getBigDecimal("daybalance"));
			mode.setAmount(account.getBigDecimal("amount"));
			mode.setBookDate(account.getDate("bookdate"));
			// The key omits org, so rows for the same account, currency and date from different
			// orgs collapse into one entry.
			String key = getKey(mode);
			accountMap.put(key, mode);
		}
		return accountMap;
	}

	/**
	 * 保存差额 不保存银行流水日志
	 */
	public void saveAccounts(){
		// Every map entry is written, whether it changed or not.
		if(accountMap.size()>0){
			List<DynamicObject> accountAddLst = new ArrayList<>(10);
			List<DynamicObject> accountUpdateLst = new ArrayList<>(10);
			AccountBalanceMode mode = null;
			DynamicObject account = null;
			for(Map.Entry<String, AccountBalanceMode> entry : accountMap.entrySet()){
				mode= entry.getValue();
				account = BusinessDataServiceHelper.newDynamicObject("mon_accountbalance");
				account.set("id", mode.getId());
				account.set("org", mode.getOrgId());
				account.set("bankaccount", mode.getBankAccount());
				account.set("currency", mode.getCurrency());
				account.set("daytradenum", mode.getDayTradeNum());
				account.set("daytradeamount", mode.getDayTradeAmount());
				account.set("creditamount", mode.getCreditAmount());
				account.set("debitamount", mode.getDebitAmount());
				account.set("daybalance", mode.getDayBalance());
				account.set("amount", mode.getAmount());
				account.set("bookdate", mode.getBookDate());
				// Flags the four amount fields as changed so the update persists them. The cast in
				// setDirty requires each of these fields to be an amount property.
				setDirty(account,"daybalance");
				setDirty(account,"debitamount");
				setDirty(account,"creditamount");
				setDirty(account,"amount");
				// A positive id means a stored row, which is updated. Records created in memory
				// carry no stored id and are inserted.
				if(mode.getId()>0L){
					accountUpdateLst.add(account);
				}else{
					accountAddLst.add(account);
				}
			}
			if(accountAddLst.size()>0){
				SaveServiceHelper.save(accountAddLst.toArray(new DynamicObject[0]));
			}
			if(accountUpdateLst.size()>0){
				SaveServiceHelper.update(accountUpdateLst.toArray(new DynamicObject[0]));
			}
		}
	}

	private void setDirty(DynamicObject account,String field) {
		AmountProp fieldProp = (AmountProp) account.getDataEntityType().getProperties().get(field);
		account.getDataEntityState().setDirty(fieldProp, true);

	}


	/**
	 * 清空全部银行账余额
	 */
	public void clearAccountBalance(){
		// "not in 0" matches every row whose id is not 0, so this clears the table.
		QFilter[] filters = new QFilter[]{ new QFilter("id", "not in", 0L)};
		deleteAccountBalance(filters);
	}

	/**
	 * 删除银行账户余额
	 */
	public void deleteAccountBalance(QFilter... filters){
		DeleteServiceHelper.delete("mon_accountbalance", filters);
	}
	
	/**
	 * 获取accountbalance的key
	 * @return
	 */
	public String getKey(AccountBalanceMode mode){
		Long accbankaccount = mode.getBankAccount();
		Long acccurrency = mode.getCurrency();
		// For example, bank account 1001 and currency 1 give "1001_1_" followed by the formatted
		// book date. A null id would appear as "null" in the key.
		return String.format("%s_%s_%s", accbankaccount,acccurrency,MonDateUtils.getFormatDate(mode.getBookDate()));
	}
	
	/**
	 * 上一天数据
	 * @param account
	 * @return
	 */
	public synchronized BigDecimal getPreDayAmount(AccountBalanceMode account){
		// Scans the whole map for entries with the same bank account and currency that are
		// strictly earlier, keeping the latest one's amount, and returns zero if none exists. For
		// example, with entries on day 3 (100) and day 5 (120), a record on day 6 gets 120 and a
		// record on day 5 gets 100.
		Date bookdate = null;
		BigDecimal daybalance = BigDecimal.ZERO;
		long abankaccount = account.getBankAccount();
		long acurrency = account.getCurrency();
		// Both dates pass through getCSTToDate before comparison, so all entries are compared on
		// the same basis.
		Date abookdate = MonDateUtils.getCSTToDate(account.getBookDate());
		for(Map.Entry<String, AccountBalanceMode> entry : accountMap.entrySet()){
			AccountBalanceMode mode = entry.getValue();
			Long mbankaccount = mode.getBankAccount();
			Long mcurrency = mode.getCurrency();
			Date mbookdate = MonDateUtils.getCSTToDate(mode.getBookDate());
			if(mbankaccount.equals(abankaccount) && mcurrency.equals(acurrency)){
				if(mbookdate.compareTo(abookdate)<0 && (bookdate==null || mbookdate.compareTo(bookdate)>0) ){
					daybalance = mode.getAmount();
					bookdate = mbookdate;
				}
			}
		}
		return daybalance;
	}
	
	/**
	 * Afterwards accountMap is null, so the map has to be supplied or reloaded before this object
	 * is used again.
	 */
	public void close(){
		this.bankJournals = null;
		this.accountMap = null;
		this.accountLst=null;
	}
}
