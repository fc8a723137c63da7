package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.gl.TestData;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.ReportExporter;
import kd.fi.gl.report.export.constant.ContextKey;

class ReportTest {

    private static final String[] COLUMNS = { "orgname", "accountnumber", "period", "desc", "debitlocal", "creditlocal", "dc", "endlocal" };

    @BeforeEach
    void setUp() throws Exception {
        TestData.reset();
        TestData.load("examples/subsidiary.sql");
    }

    private static FilterInfo filter(long start, long end) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 7L);
        filter.addFilterItem("startperiod", start);
        filter.addFilterItem("endperiod", end);
        filter.addFilterItem("currency", "basecurrency");
        return filter;
    }

    private static List<String> export(FilterInfo filter, Long[] orgs, ExportOption option, Context[] context) throws Exception {
        ReportList list = new ReportList();
        for (String key : COLUMNS) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new LocaleString(key));
            list.getColumns().add(column);
        }
        context[0] = ReportExporter.exportSubsidiary(filter, list, orgs, option);
        List<String> lines = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File((String) context[0].query(ContextKey.DOWNLOAD_URL)))) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (Cell cell : row) {
                        cells.add(cell.getCellType() == CellType.NUMERIC
                                ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString() : cell.getStringCellValue());
                    }
                    lines.add(String.join("|", cells));
                }
            }
        }
        return lines;
    }

    @Test
    void exportsTheSubsidiaryLedgerOfTwoOrgsInOneWorkbook() throws Exception {
        List<String> progress = new ArrayList<>();
        ExportOption option = new ExportOption();
        option.setExportProgress(new ExportOption.ExportProgress() {
            @Override
            public void feedbackCustData(Map<String, Object> custData) {
                progress.add(String.valueOf(custData.get("orgName")));
            }

            @Override
            public void feedbackProgress(int total, int complete) {
                progress.add(complete + "/" + total);
            }
        });
        Context[] context = new Context[1];
        List<String> lines = export(filter(2025001L, 2025002L), new Long[] { 100L, 200L }, option, context);
        assertEquals(36, context[0].query(ContextKey.TOTAL_COUNT));
        assertEquals(38, lines.size());
        assertEquals("Alpha;Beta", lines.get(0));
        // Alpha's cash: opening, running balance per voucher, period and year totals; the saved-only voucher is left out
        assertEquals(List.of("Alpha|1001|2025001|期初余额|0|0|1|200", "Alpha|1001|2025001|loan|100|0|1|300",
                "Alpha|1001|2025001|sale|0|40|1|260", "Alpha|1001|2025001|本期合计|100|40|1|260",
                "Alpha|1001|2025001|本年累计|100|40|1|260", "Alpha|1001|2025002|loan|50|0|1|310",
                "Alpha|1001|2025002|sale|0|70|1|240", "Alpha|1001|2025002|本期合计|50|70|1|240",
                "Alpha|1001|2025002|本年累计|150|110|1|240"), lines.subList(14, 23));
        // a credit balance on a credit account shows as a positive amount with direction -1
        assertEquals("Alpha|2202|2025002|本年累计|0|150|-1|150", lines.get(36));
        // Beta has no voucher in 2025002: the period still gets its total rows
        assertEquals("Beta|1001|2025002|本年累计|30|0|1|30", lines.get(7));
        assertEquals("|||本期总合计|290|290|1|200", lines.get(37));
        assertEquals(List.of("Beta", "0/100", "100/100", "Alpha", "0/100", "100/100"), progress);
    }
}
