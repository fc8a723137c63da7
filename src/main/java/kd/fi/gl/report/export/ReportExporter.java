/*
 * Exports subsidiary ledger data one organization at a time through a single batch processor
 * chain. An org gets a dataset supplier only if it has an account book for the filter's book type
 * and that book's start period is not after the filter's end period. The chain holds a voucher
 * converter, a balance transformer and an Excel transformer, and its context is set up once. Then,
 * for each org, the export option and progress are updated, the processors are reset, and the
 * dataset is built and fed. The chain's context is returned; if no org qualifies, nothing is fed.
 */
package kd.fi.gl.report.export;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.export.convert.VoucherConverter;
import kd.fi.gl.report.export.processor.BalanceRowTransformer;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;

public class ReportExporter {

	private static final Log logger = LogFactory.getLog(ReportExporter.class);

	/**
	 * 按组织逐个导出明细账数据
	 */
	public static Context  exportSubsidiary(FilterInfo filterInfo, ReportList reportList,
	                                       Long[] orgIds,ExportOption exportOption) {
		long tick = System.currentTimeMillis();
		Set<Long> orgIdSet = Arrays.stream(orgIds).collect(Collectors.toSet());
		//先将各组织的账簿信息取出储存着
		Map<String, Map> orgAccountbookMap =  SubsidiaryReportDatasetBuilder.initOrgAccountbookMap(orgIdSet,filterInfo.getLong("booktype"));

		long parentOrg = AccSysUtil.getParentOrgByChildre(Arrays.asList(orgIds));
		String accountNameField = GLUtil.getAcctNameBySysParam(parentOrg);
		//两个条件：存在有效账簿，且账簿起始期不大于查询结束期
		Map<Long, Supplier<DataSet>> orgExportDataSetMap  = new LinkedHashMap<>(8);
		for(Long orgId:orgIds){
			AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgId, filterInfo.getLong("booktype"));

			if (null != accountBook && accountBook.getStartPeriodId() <= filterInfo.getLong("endperiod")) {
				// The supplier defers building the org's voucher dataset until its turn in the
				// loop, so datasets are built one at a time.
				Supplier<DataSet> dataSetSupplier = () -> SubsidiaryReportDatasetBuilder.buildVoucherSource(filterInfo, orgId,
						exportOption,
						accountNameField);
				orgExportDataSetMap.put(orgId, dataSetSupplier);
			}
		}

		//转换器链，处理
		BatchProcessorChain<SubsidiaryRow, Void> chain = new BatchProcessorChain.Builder<>(exportOption,
				new VoucherConverter(), new BalanceRowTransformer(1000))
				.appendLast(new ReportExcelTransformer(reportList, 1000)).build();
		chain.initContext(filterInfo, orgIdSet, accountNameField, orgAccountbookMap);
		logger.info("subsidiary_multiorg init chain context cost:{}ms", System.currentTimeMillis() - tick);


		//逐个组织、账簿
		int seq = 1;
		Map<Long, String> orgnameMap = (Map<Long, String>) chain.getContextProp(ContextKey.ORGNAME_MAP);
		Iterator<Map.Entry<Long, Supplier<DataSet>>> iterator = orgExportDataSetMap.entrySet().iterator();
		while (iterator.hasNext()) {
			long singleTick = System.currentTimeMillis();
			Map.Entry<Long, Supplier<DataSet>> next = iterator.next();
			Long orgId = next.getKey();
			exportOption.setOrgId(orgId);
			exportOption.setOrgName(orgnameMap.get(orgId));
			exportOption.setConditionOrgName(orgnameMap.get(orgId));
			// Without per-org splitting, the condition shows every org name from the context map
			// joined by semicolons; deleting the last char drops the trailing one, so A and B give
			// "A;B".
			if (!exportOption.isSplitByOrg()) {
				StringBuilder orgNameBuilder = new StringBuilder();
				orgnameMap.values().forEach(x -> orgNameBuilder.append(x).append(";"));
				orgNameBuilder.deleteCharAt(orgNameBuilder.length() - 1);
				exportOption.setConditionOrgName(orgNameBuilder.toString());
			}
			Map<String, Object> progressCusData = new HashMap<>(8);
			progressCusData.put("complete", 0);
			progressCusData.put("total", 100);
			progressCusData.put("orgName", exportOption.getOrgName());
			exportOption.getExportProgress().feedbackCustData(progressCusData);
			// Progress restarts at 0 of 100 for each org, with the org name sent as custom data.
			exportOption.getExportProgress().feedbackProgress(100, 0);

			//最后一个数据集时通知处理链
			if (seq == orgExportDataSetMap.size()) {
				chain.setFinalDataSetFlag(true);
			}
		   chain.getProcessors().forEach(processor->processor.reset());
			DataSet dataSet = next.getValue().get();
			logger.info("subsidiary_multiorg export init dataSet.orgId:{} cost:{}ms", orgId, System.currentTimeMillis() - singleTick);
			// The row meta comes from the dataset just built and is registered before any of its
			// rows are fed.
			chain.registerRowMeta(dataSet.getRowMeta());
			chain.feed(dataSet);
			logger.info("subsidiary_multiorg export feed finished.orgId:{} cost:{}ms", orgId, System.currentTimeMillis() - singleTick);
			seq++;
		}
		logger.info("subsidiary_multiorg export total cost:{}ms", System.currentTimeMillis() - tick);
		return chain.getContext();
	}
}
