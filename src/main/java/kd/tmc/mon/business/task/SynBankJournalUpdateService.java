/*
 * Upgrade hook that, before the upgrade SQL runs, asks ThreadPools.executeOnce to run the full
 * resync of bank journals and account balances. The result it returns is always marked with the
 * "warning" level.
 */
package kd.tmc.mon.business.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

/**
 * 出纳-银行账户余额同步数据更新服务
 */
public class SynBankJournalUpdateService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(SynBankJournalUpdateService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            logger.info("开始同步出纳银行日记账");
            // The job key is this class's name, which is what executeOnce uses to run the full
            // sync under one name.
            ThreadPools.executeOnce(SynBankJournalUpdateService.class.getName(), new Runnable() {

                @Override
                public void run() {
                    SynDataFacade.allSynBanJournalData();
                }
            });
        } catch (Exception e) {
            // Only an exception that reaches this method marks the result as failed. Its message
            // becomes the error info, and it is logged twice.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }

}
