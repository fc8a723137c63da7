// Stand-in for the platform's report list control: the columns the report shows, in order.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class ReportList {

    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
