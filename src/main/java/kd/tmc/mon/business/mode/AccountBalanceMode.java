/*
 * Mutable holder for one account's balance figures on a book date, with four methods relating
 * previous-day balance, current balance, debits and credits. Debits are added and credits
 * subtracted, so getCalAmount and getCalDayBalance undo each other. With dayBalance 100, debit 30
 * and credit 10, getCalAmount gives 120; with amount 120, getCalDayBalance gives back 100. The
 * overloads that take another mode apply that mode's debit and credit to this mode's balance.
 */
package kd.tmc.mon.business.mode;

import java.math.BigDecimal;
import java.util.Date;

public class AccountBalanceMode {
    /**
     * Numeric fields start at zero rather than null, so the arithmetic below works on a fresh
     * instance unless a setter stores null.
     */
    private Long id = 0L;
    private Long orgId = 0L;
    private Long acctGroupId = 0L;
    private Long bankAccount = 0L;
    private Long currency = 0L;
    private Integer dayTradeNum = 0;
    private BigDecimal dayTradeAmount = BigDecimal.ZERO;
    private BigDecimal creditAmount = BigDecimal.ZERO;
    private BigDecimal debitAmount = BigDecimal.ZERO;
    private BigDecimal dayBalance = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Defaults to the moment of construction, not a book date from data.
     */
    private Date bookDate = new Date();

    private boolean isSubAccount = false;

    public boolean isSubAccount() {
        return isSubAccount;
    }

    public void setSubAccount(boolean subAccount) {
        isSubAccount = subAccount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAcctGroupId() {
        return acctGroupId;
    }

    public void setAcctGroupId(Long acctGroupId) {
        this.acctGroupId = acctGroupId;
    }

    public Long getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(Long bankAccount) {
        this.bankAccount = bankAccount;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Integer getDayTradeNum() {
        return dayTradeNum;
    }

    public void setDayTradeNum(Integer dayTradeNum) {
        this.dayTradeNum = dayTradeNum;
    }

    public BigDecimal getDayTradeAmount() {
        return dayTradeAmount;
    }

    public void setDayTradeAmount(BigDecimal dayTradeAmount) {
        this.dayTradeAmount = dayTradeAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getDayBalance() {
        return dayBalance;
    }

    public void setDayBalance(BigDecimal dayBalance) {
        this.dayBalance = dayBalance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    /**
     * 实时余额 =  上日余额+ 收款-付款
     */
    public BigDecimal getCalAmount(){
        return dayBalance.add(debitAmount).subtract(creditAmount);
    }
    /**
     * 实时余额 =  当前余额+ 传入收款-传入付款
     */
    public BigDecimal getCalAmount(AccountBalanceMode mode){
        // Starts from this mode's amount, not its dayBalance; for example amount 120 with the
        // other mode's debit 5 and credit 15 gives 110.
        return amount.add(mode.debitAmount).subtract(mode.creditAmount);
    }
    /**
     * 上日余额 =  实时余额- 收款+付款
     */
    public BigDecimal getCalDayBalance(){
        return amount.subtract(debitAmount).add(creditAmount);
    }
    /**
     * 上日余额+ 传入收款-传入付款
     */
    public BigDecimal getCalDayBalance(AccountBalanceMode mode){
        // Same arithmetic as getCalAmount(mode) but starting from dayBalance.
        return dayBalance.add(mode.debitAmount).subtract(mode.creditAmount);
    }

    @Override
    public String toString() {
        // Includes only date, account, currency, credit, debit and day balance.
        return "AccountBalanceMode [" +
                "bookDate:" + bookDate + "," +
                "bankAccount:"+ bankAccount + "," +
                "currency:" + currency + "," +
                "creditAmount:" + creditAmount + "," +
                "debitAmount:" + debitAmount +"," +
                "dayBalance:" + dayBalance ;
    }
}
