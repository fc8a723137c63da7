package kd.fi.gl.finalprocessing.amort.amortstyle;

import kd.fi.gl.finalprocess.info.AmountInfo;

/**
 * The amounts of an amortization scheme that depend on its style.
 */
public interface IAmortInfoGetter {

    boolean isLastPeriod();

    AmountInfo calAmountForTotal();

    AmountInfo calAmountForNow();
}
