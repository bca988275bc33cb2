/*
 * Entry points that rebuild or adjust the monitoring bank journal and the account balances from
 * cashier journals. Full and ranged syncs clear the old data in a new transaction, load the
 * initialized accounts, then run batchUpdate with None. Adds and deletes of individual journals
 * apply Add or Sub through a diff or manual calculator. Init and deinit only load accounts and
 * save them. Each path ends with saveAccounts and then close on its calculator.
 */
package kd.tmc.mon.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.mon.business.calbalance.AbstractCalBalance;
import kd.tmc.mon.business.calbalance.DiffCalBalance;
import kd.tmc.mon.business.calbalance.InitCalBalance;
import kd.tmc.mon.business.calbalance.ManulaCalBalance;
import kd.tmc.mon.business.calbalance.SynCalBalance;
import kd.tmc.mon.common.enums.CalculationsEnum;

/**
 * <p>
 * 账户余额处理门面类
 */
public class SynDataFacade {
    /**
     * Each incremental method below works on a calculator of its own, so nested or concurrent
     * calls never share one.
     */
    private static Log logger = LogFactory.getLog(SynDataFacade.class);

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private SynDataFacade() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 全量同步银行账户余额和日记账
     */
    public static void allSynBanJournalData() {
    	// 声明提前载入银行账户
        SynCalBalance cal = new SynCalBalance();
        // The clearing runs in its own transaction scope, which ends before the accounts are
        // reloaded and the journals are rebuilt.
        try (TXHandle t1 = TX.requiresNew()) {
            // 清理账户资金表
            cal.clearAccountBalance();
            // 清理银行账户日记账
            BankJournalHelper.clearBankJournal();
        } 
        // Only accounts that have finished initialization are loaded as starting points.
        QFilter filter = new QFilter("isfinishinit", "=", Boolean.TRUE);
        // 获取出纳全部银行账户数据
        cal.getCasInitAccount(filter);
    	// 获取出纳日记账全部id
        List<Long> ids = BankJournalHelper.casFetch("id");
         // 批量更新
        updateHandle(cal, ids, CalculationsEnum.None);
    }
    
    /**
      * 方法功能说明：对账单同步数据指定过滤
     * 传入的值：组织范围，银行范围，指定日期范围 
     */
    public static void synBanJournalData(Long[] orgIds, Long[] accountIds,Date beginDate) {
    	// 如果为空，默认全部
    	if(orgIds == null && accountIds == null && beginDate == null) {
    		// Only when all three ranges are null does this fall back to the full sync.
    		allSynBanJournalData();
    		return;
    	}
    	
         // 声明提前载入银行账户
         SynCalBalance cal = new SynCalBalance();
         List<Long> ids = new ArrayList<Long>(); 
         // The ids are read inside the transaction and used after it has ended, so the list is
         // declared outside it.
         try (TXHandle t1 = TX.requiresNew()) {
        	// 组织过滤
        	QFilter fOrgIds = new QFilter("org", "in", orgIds);
        	// Balance rows are filtered on bankaccount, while the journal delete and the fetch
        	// below use accountbank for the same account ids.
        	QFilter fBankAccount = new QFilter("bankaccount", "in", accountIds);
        	QFilter fBeginDate = new QFilter("bookdate", ">=", beginDate);
            // 清理区间银行账户资金表
            cal.deleteAccountBalance(fOrgIds,fBankAccount,fBeginDate);
            // 清理区间银行账户日记账
        	QFilter fAccountbank = new QFilter("accountbank", "in", accountIds);
            BankJournalHelper.deleteBankJournal(fOrgIds, fAccountbank, fBeginDate); 
            // 区间内的出纳日记账id
            ids = BankJournalHelper.casFetch("id", fOrgIds, fAccountbank, fBeginDate);
        } 
         // Begin dates only: the opening balances stay as the kept rows hold them.
         cal.getCasInitAcc(new QFilter("isfinishinit", "=", Boolean.TRUE));
         updateHandle(cal, ids, CalculationsEnum.None);
    }

    /**
     * 生成日记账后,需要实时体现交易明细的借方/贷方、余额
     */
    public static void addBankJournal(List<DynamicObject> journalLst) {
        // Uses a diff calculator and batchAdd, so each page's new journals are saved and then
        // added into the balances.
        AbstractCalBalance cal = new DiffCalBalance();
        //批量更新
        BatchUpdateBankJournal.batchAdd(cal, journalLst, CalculationsEnum.Add);
        cal.saveAccounts();
        cal.close();
    }
    
    /**
     * 删除日记账中关联的记录，同步实时体现交易明细的借方/贷方、余额。
     */
    public static void deleteBankJournal(List<DynamicObject> journalLst) {
        // The balances are reversed before the rows are deleted, because Sub reads the monitoring
        // journals by bankjournalid. Deleting them first would leave nothing to subtract.
        AbstractCalBalance cal = new DiffCalBalance();
        // 日记账id
        List<Long> ids = journalLst.stream().map(value -> value.getLong("id")).collect(Collectors.toList());
       //批量更新
        updateHandle(cal, ids, CalculationsEnum.Sub);
        // 删除关联的银行日记账
        QFilter[] filters = new QFilter[]{
        		new QFilter("bankjournalid", "in", ids)
        };
        // Removes the monitoring journals derived from the given cashier journals.
        DeleteServiceHelper.delete("mon_bankjournal", filters);
    }
    
    /**
     *	日记账新增弹框在出纳界面选择单据时，点击确认按钮：
     *	操作内容：计算好影响日期到系统当前日期的余额和借贷方
     * 	生成明细数据
     */
    public static void addMonulaBankJournal(List<Long> ids) {
        AbstractCalBalance cal = new ManulaCalBalance();
        // 单据编号
        QFilter filter = new QFilter("id", "in", ids);
        //先把手工新增重复的日记账生成清除
        try (TXHandle tx = TX.requiresNew()) {
         	// Journals already generated for these ids are first reversed and deleted, so adding
         	// them again does not count their amounts twice.
         	deleteMonulaBankJournal(ids);
        }
        try (TXHandle tx = TX.requiresNew()) {
             // The cashier journals are read after the earlier cleanup, in a second new
             // transaction.
             List<DynamicObject> casJournalLst = BankJournalHelper.casFetch(filter);
             BatchUpdateBankJournal.batchAdd(cal, casJournalLst, CalculationsEnum.Add);
             cal.saveAccounts();
             cal.close();
         }
    }
    
    /**
     *	日记账删除在出纳 生成的记录时，其余额和借贷方需要实时体现始末状态
     * 	删除明细数据
     */
    public static void deleteMonulaBankJournal(List<Long> ids) {
        // Like deleteBankJournal, but it takes ids directly and uses the manual calculator.
        AbstractCalBalance cal = new ManulaCalBalance();
        updateHandle(cal, ids, CalculationsEnum.Sub);
        // 删除关联的银行日记账
        QFilter[] filters = new QFilter[]{
        		new QFilter("bankjournalid", "in", ids)
        };
        DeleteServiceHelper.delete("mon_bankjournal", filters);
    }
    
    /**
     * 初始化银行账户余额
     */
    public static void initAccountBalance(List<Long> ids) {
        // 声明提前载入银行账户
        InitCalBalance initCal = new InitCalBalance();
        // Only accounts that are both in ids and have finished initialization are loaded.
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("isfinishinit", "=", Boolean.TRUE));
        // 获取出纳银行账户数据
        initCal.getCasInitAccount(filter);
        // 批量更新
        initCal.saveAccounts();
        initCal.close();
    }

    /**
     * 反初始化银行账户余额
     */
    public static void deinitAccountBalance(List<Long> ids) {
        // 声明提前载入银行账户
        InitCalBalance initCal = new InitCalBalance();
        // Unlike initAccountBalance, there is no isfinishinit condition here, so every listed
        // account is loaded.
        QFilter filter = new QFilter("id", "in", ids);
        // 获取出纳银行账户数据
        initCal.getCasDeInitAccount(filter);
        // 批量更新
        initCal.saveAccounts();
        initCal.close();
    }

    /**
     * Shared tail of the id-based paths. saveAccounts runs only after batchUpdate has joined every
     * page, and the calculator is closed only after that.
     */
    private static void updateHandle(AbstractCalBalance cal, List<Long> ids, CalculationsEnum calEnum) {
        // 批量更新
        BatchUpdateBankJournal.batchUpdate(cal, ids, calEnum);
        // 把结果更新到银行账户里
        cal.saveAccounts();
        cal.close();
        logger.info("SynDataFacade-updateHandle");
    }
}
