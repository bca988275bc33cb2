/*
 * Splits bank journal work into pages of 100 and runs each page as a task on a shared pool of five
 * threads, then blocks until every page has finished. batchUpdate works from journal ids: for Sub
 * it reads the existing monitoring journals, and otherwise it reads the cashier journals, converts
 * and saves them, and refreshes their bill values. batchAdd takes cashier journal objects and
 * always takes the convert-and-save path. Both pass each page's account records to the same
 * calculator, which can receive calls from up to five threads at once. waitForPages joins the
 * tasks and turns any failure into one exception.
 */
package kd.tmc.mon.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.tmc.mon.business.calbalance.AbstractCalBalance;
import kd.tmc.mon.business.mode.AccountBalanceMode;
import kd.tmc.mon.common.enums.CalculationsEnum;

public class BatchUpdateBankJournal {
    /** The logger. */
    private static final Log logger = LogFactory.getLog(BatchUpdateBankJournal.class);
    // 日记账更新线程池
    private static final ThreadPool threadPoolJournal = ThreadPools.newFixedThreadPool("BatchUpdateBankJournal", 5);
    
    public static void batchUpdate(AbstractCalBalance calBalance, List<Long> ids, CalculationsEnum calEnum) {
        int pageSize = 100;
        int totalSize = ids.size();
        // Ceiling division, so a partial last page still gets a task: 250 ids give 2 full pages
        // plus 1, so 3 pages. An empty list gives 0 pages, so nothing is submitted and
        // waitForPages returns at once.
        int totalPage = totalSize % pageSize == 0 ? totalSize / pageSize : totalSize / pageSize + 1;
        List<Future<Boolean>> lst = new ArrayList<>(totalPage);
        int beginIndex = 0;
        // Several page tasks add to and read this list concurrently, so it uses a copy-on-write
        // list rather than a plain ArrayList.
        List<DynamicObject> monJournalAll = new CopyOnWriteArrayList<>();
        for (int i = 0; i < totalPage; i++) {
            // Every page but the last ends 100 further on, and the last ends at totalSize: with
            // 250 ids the ranges are [0,100), [100,200) and [200,250).
            int endIndex = (i < totalPage - 1) ? beginIndex + pageSize : totalSize;
            if (totalSize < pageSize) {
                endIndex = totalSize;
            }
            // The slice is a view over the caller's list that tasks read after submission. The
            // caller must not add to or remove from ids until this method returns, which it does
            // only after every task ends.
            List<Long> rangeIds = ids.subList(beginIndex, endIndex);
            QFilter casfilter = new QFilter("id", "in", rangeIds);
            // Both filters are built for each page, but a task uses only one of them: monfilter
            // for Sub and casfilter otherwise.
            QFilter monfilter = new QFilter("bankjournalid", "in", rangeIds);
            Future<Boolean> future = threadPoolJournal.submit(() -> {
                List<DynamicObject> fetchAll = null;
                List<AccountBalanceMode> accountLst = null;
                if (CalculationsEnum.Sub == calEnum) {
                    // Subtraction only reads the monitoring journals linked to these ids and saves
                    // nothing, so their amounts can be taken back out of the balances.
                    fetchAll = BankJournalHelper.monFetch(monfilter);
                } else {
                    fetchAll = BankJournalHelper.casFetch(casfilter);
                    Map<Long, DynamicObject> monJournals = BankJournalHelper.convertor(fetchAll);
                    DynamicObject[] journals = monJournals.values().toArray(new DynamicObject[0]);
                    SaveServiceHelper.save(journals);
                    // The page's own saved journals join the shared list before updateBillValue
                    // runs, so that call sees them together with pages already done.
                    monJournalAll.addAll(monJournals.values());
                    BankJournalHelper.updateBillValue(monJournals, monJournalAll);
                }
                accountLst = BankJournalHelper.journalToAccounts(fetchAll);
                calBalance.updataAccountMap(accountLst, calEnum);
                return Boolean.TRUE;
            });
            beginIndex = endIndex;
            lst.add(future);
        }
        // A failed page is logged and the other pages still finish. The first failure then
        // reaches the caller, so no balances from a partial run are saved.
        waitForPages(lst);
    }
    
    public static void batchAdd(AbstractCalBalance calBalance, List<DynamicObject> journalLst, CalculationsEnum calEnum) {
        int pageSize = 100;
        int totalSize = journalLst.size();
        int totalPage = totalSize % pageSize == 0 ? totalSize / pageSize : totalSize / pageSize + 1;
        List<Future<Boolean>> lst = new ArrayList<>(totalPage);
        int beginIndex = 0;
        // Seeded with every existing monitoring journal, so updateBillValue also sees rows saved
        // before this call.
        List<DynamicObject> monJournalAll = new CopyOnWriteArrayList<>(BankJournalHelper.monFetchAll());
        for (int i = 0; i < totalPage; i++) {
            int endIndex = (i < totalPage - 1) ? beginIndex + pageSize : totalSize;
            if (totalSize < pageSize) {
                endIndex = totalSize;
            }
            List<DynamicObject> casJournal = journalLst.subList(beginIndex, endIndex);
            Future<Boolean> future = threadPoolJournal.submit(() -> {
                Map<Long, DynamicObject> monJournals = BankJournalHelper.convertor(casJournal);
                DynamicObject[] journals = monJournals.values().toArray(new DynamicObject[0]);
                SaveServiceHelper.save(journals);
                monJournalAll.addAll(monJournals.values());
                BankJournalHelper.updateBillValue(monJournals, monJournalAll);
                List<AccountBalanceMode> accountLst = BankJournalHelper.journalToAccounts(casJournal);
                calBalance.updataAccountMap(accountLst, calEnum);
                return Boolean.TRUE;
            });
            beginIndex = endIndex;
            lst.add(future);
        }
        waitForPages(lst);
    }

    /**
     * Waits on the futures in submission order and keeps waiting after a failure, so every page
     * has ended before anything is thrown. Only the first exception is kept, wrapped in an
     * IllegalStateException. The others are logged without detail.
     */
    private static void waitForPages(List<Future<Boolean>> pages) {
        Exception failure = null;
        for (Future<Boolean> future : pages) {
            try {
                future.get();
            } catch (Exception e) {
                logger.info("日记账余额更新错误");
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null) {
            throw new IllegalStateException("日记账余额更新错误", failure);
        }
    }
}
