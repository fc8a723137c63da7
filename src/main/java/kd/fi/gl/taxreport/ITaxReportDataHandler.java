package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.gl.util.TaxReportParam;

/**
 * Builds the rows of a parent organization's tax report from its child organizations.
 */
public interface ITaxReportDataHandler {

    /**
     * Each inner list holds the amounts of one report row.
     */
    List<List<BigDecimal>> handle(TaxReportParam param);
}
