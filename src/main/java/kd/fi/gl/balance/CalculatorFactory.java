/*
 * Lazily creates and caches one shared balance calculator and one shared cash-flow calculator,
 * each loaded by class name through reflection, so callers get an ICalculator without a
 * compile-time link to the implementing classes.
 */
package kd.fi.gl.balance;

import kd.fi.gl.exception.BOSException;

public class CalculatorFactory {
    /**
     * Each field stays null until its create method first succeeds; later calls return that same
     * instance.
     */
    private static ICalculator balCalculator;
    private static ICalculator cashflowCalculator;

    private CalculatorFactory(){
        throw new IllegalStateException("Factory class");
    }

    public static ICalculator createBalanceCalculator(){
        if (balCalculator == null) {
            try {
                balCalculator = (ICalculator) Class
                        .forName("kd.fi.gl.balcal.BalanceCalculator").newInstance();
            } catch (Exception ex) {
                // A load, instantiation or cast failure is rethrown as BOSException before the
                // field is assigned, so the field stays null and the next call tries again.
                throw new BOSException(ex);
            }
        }
        return balCalculator;
    }

    public static ICalculator createCashflowCalculator(){
        if (cashflowCalculator == null) {
            try {
                cashflowCalculator = (ICalculator) Class
                        .forName("kd.fi.gl.balcal.CashflowCalculator").newInstance();
            } catch (Exception ex) {
                throw new BOSException(ex);
            }
        }
        return cashflowCalculator;
    }


}
