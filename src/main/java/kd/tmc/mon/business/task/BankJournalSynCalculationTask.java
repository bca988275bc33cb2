package kd.tmc.mon.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class BankJournalSynCalculationTask extends AbstractTask {

    private Log		logger	= LogFactory.getLog(SynDataFacade.class);

    /**
     * Logs a start message under the SynDataFacade category, then resyncs every org, account and
     * date (all three ranges null).
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("删除开始同步出纳银行日记账");
        Long[] orgIds = null;
        Long[] accountIds = null;
        Date beginDate = null;
        SynDataFacade.synBanJournalData(orgIds, accountIds, beginDate);
    }
}
