/*
 * Evaluates a formula string with a JEval Evaluator and returns its boolean result, or false when
 * evaluation throws.
 */
package com.minofen.streaming.utils;

import net.sourceforge.jeval.Evaluator;

public class SecurityUtils {

    public static boolean getFormulaBooleanValue(String formula){

        boolean result = false;
        try {
            // A new Evaluator is built on each call, so no evaluator state is shared between
            // formulas.
            Evaluator jevalEvaluator = new Evaluator();
            result = jevalEvaluator.getBooleanResult(formula);
        }catch (Exception e){
            e.printStackTrace();
        }

        return result ;
    }

}
