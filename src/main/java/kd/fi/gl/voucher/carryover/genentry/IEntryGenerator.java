package kd.fi.gl.voucher.carryover.genentry;

import java.util.Map;

import kd.fi.bd.rate.IRateCalculator;
import kd.fi.gl.common.VoucherInfo;

/**
 * Appends the entries of one scheme row to a voucher being generated.
 */
public interface IEntryGenerator {

    /**
     * Returns the generator that generateEntry is then called on, set up from paramMap.
     */
    IEntryGenerator build(Map<String, Object> paramMap);

    void generateEntry(VoucherInfo voucherInfo);

    IRateCalculator getRateCalculator();
}
