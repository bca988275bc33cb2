// Stand-in for the host platform's condition, stored as JSON such as
// {"expression": "debitamount > 10000"}: an expression over mon_bankjournal's field paths.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The formula to evaluate on a bill of that entity; blank when the condition is empty. */
    public String buildFullFormula(MainEntityType entityType) {
        return expression == null ? "" : expression.trim();
    }
}
