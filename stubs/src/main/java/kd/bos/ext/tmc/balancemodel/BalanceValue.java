// Stand-in for the cashier's balance model value: one org, account and currency's balance figures.
package kd.bos.ext.tmc.balancemodel;

import java.math.BigDecimal;
import java.util.Date;

public class BalanceValue {
    private Long orgId;
    private String type;
    private Long accountId;
    private Long currencyId;
    private Date startDate;
    private BigDecimal monthStart = BigDecimal.ZERO;
    private BigDecimal revenueAmount = BigDecimal.ZERO;
    private BigDecimal payAmount = BigDecimal.ZERO;
    private Long periodId;
    private String periodName;
    private BigDecimal yearStart = BigDecimal.ZERO;
    private BigDecimal yearRecAmount = BigDecimal.ZERO;
    private BigDecimal yearPayAmount = BigDecimal.ZERO;

    public BalanceValue(Long orgId, String type, Long accountId, Long currencyId, Date startDate) {
        this.orgId = orgId;
        this.type = type;
        this.accountId = accountId;
        this.currencyId = currencyId;
        this.startDate = startDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getType() {
        return type;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public BigDecimal getMonthStart() {
        return monthStart;
    }

    public void setMonthStart(BigDecimal monthStart) {
        this.monthStart = monthStart;
    }

    public BigDecimal getRevenueAmount() {
        return revenueAmount;
    }

    public void setRevenueAmount(BigDecimal revenueAmount) {
        this.revenueAmount = revenueAmount;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getPeriodName() {
        return periodName;
    }

    public BigDecimal getYearStart() {
        return yearStart;
    }

    public void setYearStart(BigDecimal yearStart) {
        this.yearStart = yearStart;
    }

    public BigDecimal getYearRecAmount() {
        return yearRecAmount;
    }

    public void setYearRecAmount(BigDecimal yearRecAmount) {
        this.yearRecAmount = yearRecAmount;
    }

    public BigDecimal getYearPayAmount() {
        return yearPayAmount;
    }

    public void setYearPayAmount(BigDecimal yearPayAmount) {
        this.yearPayAmount = yearPayAmount;
    }
}
