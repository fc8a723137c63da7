/*
 * Contract for one check type: it queries the rows it flags, shapes the report's columns around
 * them, and repairs either the chosen ids or everything matching the report's filter.
 */
package kd.fi.gl.reciprocal.datarepair.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 往来数据检查修复接口：检查返回问题数据，修复返回提示信息（null或空串表示成功）
 */
public interface IDataCheckAndRepairService {

    String repairSelected(String checkType, List<Long> ids);

    String repairByCondition(ReportQueryParam param);

    DataSet queryCheckDataSet(ReportQueryParam param);

    List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns);
}
