package kd.tmc.mon.common.builder;

import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Evaluates a boolean formula such as {@code debitamount > 10000 && org.name == 'HQ'} on a bill.
 * Each field path of the property map that the formula uses is bound to the bill's value at that
 * path; a formula that gives no boolean yields the default value.
 */
public class FormulaGetHandle implements IGetValueHandle<Boolean> {

    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).silent(false).create();

    private final JexlScript script;
    private final Boolean defaultValue;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, Boolean defaultValue) {
        this.script = ENGINE.createScript(formula);
        this.defaultValue = defaultValue;
    }

    @Override
    public Boolean GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject bill, Object option) {
        MapContext context = new MapContext();
        for (List<String> variable : script.getVariables()) {
            String path = String.join(".", variable);
            if (fldProperties.containsKey(path)) {
                context.set(path, bill.get(path));
            }
        }
        Object result = script.execute(context);
        return result instanceof Boolean ? (Boolean) result : defaultValue;
    }
}
