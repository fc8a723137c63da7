/*
 * Runs each check service listed in ReciprocalDataRepairEnum with one shared report query
 * parameter and collects the class names of checks that return rows. It saves a single failed
 * result listing them, and the return value tells whether all checks came back empty.
 */
package kd.fi.gl.checktools;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;

public class ReciprocalCheckTask implements FIDataCheckTask {
    @Override
    public boolean execute() {
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        // Setting org, booktype and accounttable to 0 gives every service the same filter. The one
        // queryParam object is reused for each enum value.
        filter.addFilterItem("org", 0);
        filter.addFilterItem("booktype", 0);
        filter.addFilterItem("accounttable", 0);
        queryParam.setFilter(filter);
        boolean isPass = true;
        StringBuilder builder = new StringBuilder();

        // Every enum value is queried, even after an earlier one fails, so the message lists all
        // failing checks.
        for (ReciprocalDataRepairEnum repairEnum : ReciprocalDataRepairEnum.values()) {
            IDataCheckAndRepairService checkAndRepairService = repairEnum.getRepairObj();
            try (DataSet dataSet = checkAndRepairService.queryCheckDataSet(queryParam)) {
                if (!dataSet.isEmpty()) {
                    isPass = false;
                    // Each name is followed by a comma, so two failing checks A and B give the
                    // text "A,B,".
                    builder.append(repairEnum.getClassName()).append(",");
                }
            }
        }

        if (!isPass) {
            FIDataCheckUtil.saveResult("gl", "gl", false,
                    String.format(ResManager.loadKDString("往来账出现问题，问题类型有:%s",
                            "ReciprocalCheckTask_0", "fi-gl-common"), builder.toString()),
                    "kd.fi.gl.checktools.ReciprocalCheckTask");
        }
        // True when no service returned rows, including when the enum has no values.
        return isPass;
    }
}
