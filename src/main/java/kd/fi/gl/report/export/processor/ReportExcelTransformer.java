/*
 * Streams report rows into one xlsx workbook that persists, with its current sheet and row count,
 * across the datasets of a chain. process appends each batch and creates a sheet on first use.
 * reset drops the sheet when splitting by org, so the next batch opens a new sheet. fireFinished
 * writes the workbook only after the final dataset.
 */
package kd.fi.gl.report.export.processor;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.constant.ContextKey;

/**
 * 将数据行写入 Excel：报表列表的可见列为表头，按组织分页时每个组织一个工作表，最后一个数据集结束时写出文件，
 * 文件位置与数据行数放入上下文。
 */
public class ReportExcelTransformer extends AbstractBatchTransformer<Row, Void> {

    private final List<ReportColumn> columns;
    private SXSSFWorkbook workbook;
    private Sheet sheet;
    private int totalCount;

    public ReportExcelTransformer(ReportList reportList, int batchSize) {
        super(batchSize);
        // Keeps only ReportColumn entries whose hide flag is not TRUE, so a null flag counts as
        // visible; list position i is the cell index of both header and data.
        this.columns = reportList.getColumns().stream().filter(c -> c instanceof ReportColumn).map(c -> (ReportColumn) c)
                .filter(c -> !Boolean.TRUE.equals(c.getHide())).collect(Collectors.toList());
    }

    @Override
    public void reset() {
        super.reset();
        // Without the org split the sheet is kept, so every org's rows continue on one sheet below
        // a single header.
        if (sheet != null && getOwnedChain().getExportOption().isSplitByOrg()) {
            sheet = null;
        }
    }

    @Override
    protected List<Void> process(List<Row> batch) {
        if (sheet == null) {
            createSheet();
        }
        // Field positions come from the row meta stored in the chain context; a column whose field
        // key is absent there gets an empty cell.
        RowMeta rowMeta = (RowMeta) getOwnedChain().getContextProp(ContextKey.ROW_META);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (Row row : batch) {
            // Rows 0 and 1 hold the org caption and the header, so the first data row is 2.
            org.apache.poi.ss.usermodel.Row excelRow = sheet.createRow(sheet.getLastRowNum() + 1);
            for (int i = 0; i < columns.size(); i++) {
                int index = rowMeta.getFieldIndex(columns.get(i).getFieldKey());
                Object value = index < 0 ? null : row.get(index);
                Cell cell = excelRow.createCell(i);
                // Only BigDecimal and Double become numeric cells; other numbers such as Long fall
                // through to toString and are written as text.
                if (value instanceof BigDecimal || value instanceof Double) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    cell.setCellValue(dateFormat.format((Date) value));
                } else if (value != null) {
                    cell.setCellValue(value.toString());
                }
            }
            totalCount++;
        }
        return null;
    }

    private void createSheet() {
        ExportOption option = getOwnedChain().getExportOption();
        if (workbook == null) {
            // Created once and reused for every sheet; 1000 is the number of rows the streaming
            // workbook keeps in memory before flushing older ones to temporary storage.
            workbook = new SXSSFWorkbook(1000);
        }
        sheet = option.isSplitByOrg() ? workbook.createSheet(option.getOrgName()) : workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue(option.getConditionOrgName());
        org.apache.poi.ss.usermodel.Row header = sheet.createRow(1);
        for (int i = 0; i < columns.size(); i++) {
            header.createCell(i).setCellValue(columns.get(i).getCaption().toString());
        }
    }

    /**
     * 每个组织结束时反馈进度；最后一个数据集结束时写出文件
     */
    @Override
    public void fireFinished() throws Exception {
        super.fireFinished();
        ExportOption option = getOwnedChain().getExportOption();
        // Progress is reported at the end of every dataset, before the final-dataset check.
        option.getExportProgress().feedbackProgress(100, 100);
        if (!getOwnedChain().isFinalDataSetFlag()) {
            return;
        }
        // If no batch was ever processed, the workbook is still null; creating a sheet here gives
        // a file with only the caption and header.
        if (workbook == null) {
            createSheet();
        }
        Path file = Files.createTempFile("subsidiary", ".xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            workbook.write(out);
        } finally {
            workbook.close();
        }
        // The context gets the local path of the temporary file and the data row count over all
        // sheets.
        getOwnedChain().getContext().put(ContextKey.DOWNLOAD_URL, file.toString());
        getOwnedChain().getContext().put(ContextKey.TOTAL_COUNT, totalCount);
    }
}
