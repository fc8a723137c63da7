// Stand-in for the platform's formula engine: arithmetic formulas evaluated by the DataSet expression evaluator.
package kd.bos.formula;

import kd.bos.algo.Expr;

public class FormulaEngine {

    /** Evaluates a formula of numbers, + - * / and brackets (an optional leading '='); a name or a division by zero throws. */
    public static Object execExcelFormula(String formula) {
        String text = formula.trim();
        return Expr.parse(text.startsWith("=") ? text.substring(1) : text).eval(name -> {
            throw new IllegalArgumentException("Unknown name in formula: " + name);
        }, null);
    }
}
