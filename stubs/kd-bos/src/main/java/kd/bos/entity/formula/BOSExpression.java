// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public Set<String> getVars() {
        return FormulaEngine.getVars(expr);
    }
}
