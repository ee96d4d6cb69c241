/*
 * Evaluates an expression string with the EvalEx library and reports the outcome as the string
 * "true" or "false".
 */
package abbi.io.abbisdk;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;

public class ExpressionEvaluator {
    public static String evaluate(String Expression) {
        String evalResult = "false";

        try {
            if (Expression.isEmpty()) {
                WalkMeLogger.logVerbose("Expression is empty, return true");
                return "true";
            }

            try {
                Expression jsEvaluator = new Expression(Expression);
                BigDecimal result = jsEvaluator.eval();
                // The result is truncated toward zero and counts as true only when it is at least
                // 1: 2.7 gives "true", while 0.9 and -1 give "false".
                String outcome = result.toBigInteger().intValue() < 1 ? "false" : "true";
                WalkMeLogger.logWarning("JS Eval Result : [exp : [" + Expression + " , res : " + outcome + "]");
                evalResult = outcome;
            } catch (Exception ex) {
                WalkMeLogger.logError("Failed to evalJS : " + ex.getLocalizedMessage());
            }

            return "" + evalResult;
        } catch (Exception ex) {
            WalkMeLogger.logException(ex);
            WalkMeLogger.logError("===ERR evalJS " + Expression + " , " + ex.getLocalizedMessage());
            return "true";
        }
    }
}
