/*
 * Carries four id sets through plain getters and setters; each setter stores the set it receives,
 * and a field stays null until its setter is called.
 */
package kd.tmc.mon.business.balance;

import java.util.Set;

/**
 * The org, account and currency ids found in a balance DataSet, collected before the name joins.
 */
public class CapitalDataPojo {
    private Set<Long> orgIds;
    /**
     * Cash and bank account ids are kept in separate sets.
     */
    private Set<Long> cashAcctIds;
    private Set<Long> bankAcctIds;
    private Set<Long> currencyIds;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getCashAcctIds() {
        return cashAcctIds;
    }

    public void setCashAcctIds(Set<Long> cashAcctIds) {
        this.cashAcctIds = cashAcctIds;
    }

    public Set<Long> getBankAcctIds() {
        return bankAcctIds;
    }

    public void setBankAcctIds(Set<Long> bankAcctIds) {
        this.bankAcctIds = bankAcctIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }
}
