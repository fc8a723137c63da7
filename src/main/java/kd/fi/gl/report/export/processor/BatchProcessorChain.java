/*
 * Streams a dataset through ordered batch transformers for report export. The constructor links
 * each transformer to the next and gives each a back-reference, through which it can reach the
 * shared context and the export option. The converter receives the context with every row, so
 * initContext and registerRowMeta must fill it before feed is called.
 */
package kd.fi.gl.report.export.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.fi.bd.model.Context;
import kd.fi.gl.constant.GLParam;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 处理链：数据集的每一行经转换器转换后，依次流经各批量转换器；各转换器通过共享的上下文取数。
 */
public class BatchProcessorChain<I, O> {

    private final ExportOption exportOption;
    private final IDatasetRowTypeConverter<I> converter;
    private final List<AbstractBatchTransformer<?, ?>> processors;
    private final Context context = new Context();
    private boolean finalDataSetFlag;

    private BatchProcessorChain(Builder<I, O> builder) {
        this.exportOption = builder.exportOption;
        this.converter = builder.converter;
        this.processors = builder.processors;
        // Links follow list order, so processor i's output feeds processor i+1. The casts are
        // unchecked, so matching types depends on the order of appends in the builder.
        for (int i = 0; i < processors.size(); i++) {
            processors.get(i).setOwnedChain(this);
            if (i > 0) {
                ((AbstractBatchTransformer<?, Object>) processors.get(i - 1)).setNext((AbstractBatchTransformer<Object, ?>) processors.get(i));
            }
        }
    }

    public static class Builder<I, O> {
        private final ExportOption exportOption;
        private final IDatasetRowTypeConverter<I> converter;
        private final List<AbstractBatchTransformer<?, ?>> processors = new ArrayList<>(4);

        public Builder(ExportOption exportOption, IDatasetRowTypeConverter<I> converter, AbstractBatchTransformer<I, ?> first) {
            this.exportOption = exportOption;
            this.converter = converter;
            processors.add(first);
        }

        /** The appended processor takes the output of the one before it; its output is the chain's. */
        public <R> Builder<I, R> appendLast(AbstractBatchTransformer<?, R> processor) {
            // The appended processor's input type is not checked against the previous output, so a
            // mismatch shows only at run time, when items pass.
            processors.add(processor);
            return (Builder<I, R>) this;
        }

        public BatchProcessorChain<I, O> build() {
            return new BatchProcessorChain<>(this);
        }
    }

    /**
     * 初始化上下文：过滤条件、科目名称字段、各组织的账簿信息、是否按科目方向显示余额、期间、凭证字及核算维度字段
     */
    public void initContext(FilterInfo filterInfo, Set<Long> orgIds, String accountNameField, Map<String, Map> orgAccountbookMap) {
        context.put(ContextKey.FILTER_INFO, filterInfo);
        context.put(ContextKey.ACCOUNT_NAME_FIELD, accountNameField);
        // Each entry goes in under its own key, so org keys share the context's key space with the
        // ContextKey constants.
        orgAccountbookMap.forEach(context::put);
        Map<Long, Boolean> orgAccountdcMap = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Read per org, and false when the parameter is not set.
            orgAccountdcMap.put(orgId, SystemParamHelper.getBooleanParam(GLParam.SHOW_ACCOUNT_DC, orgId, Boolean.FALSE));
        }
        context.put(ContextKey.ORG_ACCOUNTDC_MAP, orgAccountdcMap);
        context.put(ContextKey.PERIOD_MAP, SubsidiaryReportDatasetBuilder.buildPeriodMap(filterInfo));
        context.put(ContextKey.VOUCHERTYPE_MAP, SubsidiaryReportDatasetBuilder.buildVoucherTypeMap());
        // Names of the flex filter items, in the filter's order.
        context.put(ContextKey.FLEX_FIELD_NAMES,
                filterInfo.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList()));
    }

    public Object getContextProp(String key) {
        return context.query(key);
    }

    public Context getContext() {
        return context;
    }

    public ExportOption getExportOption() {
        return exportOption;
    }

    /**
     * Only stored here; the chain's own code does not act on it.
     */
    public void setFinalDataSetFlag(boolean finalDataSetFlag) {
        this.finalDataSetFlag = finalDataSetFlag;
    }

    public boolean isFinalDataSetFlag() {
        return finalDataSetFlag;
    }

    public List<AbstractBatchTransformer<?, ?>> getProcessors() {
        return processors;
    }

    public void registerRowMeta(RowMeta rowMeta) {
        context.put(ContextKey.ROW_META, rowMeta);
    }

    /**
     * 逐行转换后送入第一个转换器，数据集结束时通知处理链
     */
    public void feed(DataSet dataSet) {
        // The first processor must take the converter's output type; the cast is unchecked.
        AbstractBatchTransformer<I, ?> first = (AbstractBatchTransformer<I, ?>) processors.get(0);
        try {
            for (Row row : dataSet) {
                first.accept(converter.convertTo(context, row));
            }
            // Ending the input flushes the last partial batch, or an empty one, through every
            // transformer in order.
            first.fireFinished();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new GLException(GLErrorCode.common, GLUtil.printError(e));
        }
    }
}
