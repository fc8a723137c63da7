package kd.bos.launcher;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.assistitem.EntityRelationValueMapperFactory;
import kd.fi.gl.assistitem.IEntityRelationValueMapper;
import kd.fi.gl.notice.INoticeSender;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.producer.ReciprocalInitParam;
import kd.fi.gl.reciprocal.producer.ReciprocalInitProducer;
import kd.fi.gl.util.threads.Producer;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.taxreport.ITaxReportDataHandler;
import kd.fi.gl.util.TaxReportParam;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.ReportExporter;

// Stand-in for the platform's part in running the module: creates the database, loads the given SQL files,
// creates the named module class, calls it through the interface the platform uses for its kind, and prints
// what came back and the rows of the table named by show=<table>.
// Usage: <class> [name=value ...] [file.sql ...]
public class Launcher {

    public static void main(String[] args) throws Throwable {
        Map<String, String> opts = new HashMap<>();
        DB.reset();
        for (String arg : args) {
            if (arg.endsWith(".sql")) {
                try (Connection con = DB.getConnection(); InputStream in = new FileInputStream(arg)) {
                    DB.runScript(con, in);
                }
            } else if (arg.contains("=")) {
                opts.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        Class<?> cls = Class.forName(args[0]);
        Object target = Producer.class.isAssignableFrom(cls) ? producer(cls, opts)
                : cls == IEntityRelationValueMapper.class ? EntityRelationValueMapperFactory.getMapper(opts.get("entity"))
                : cls.getDeclaredConstructor().newInstance();
        System.out.println(run(target, opts));
        if (opts.containsKey("show")) {
            show(opts.get("show"));
        }
    }

    /** Calls the module class the way the platform does for its kind and returns what to print. */
    static String run(Object target, Map<String, String> opts) throws Throwable {
        if (target instanceof FIDataCheckTask) {
            StringBuilder out = new StringBuilder("execute: " + ((FIDataCheckTask) target).execute());
            for (String[] result : FIDataCheckUtil.getResults()) {
                out.append("\nresult: ").append(String.join(" | ", result));
            }
            return out.toString();
        }
        if (target instanceof Producer) {
            Producer p = (Producer) target;
            return "errors: " + p.start(4) + "\ntasks: " + p.getProduceTaskCnt() + ", items: "
                    + p.getConsumer().getTotalHandleItemCnt() + ", aborted: " + p.getConsumer().getIsAbort();
        }
        if (target instanceof IEntityRelationValueMapper) {
            return "getMappingValue: " + new TreeMap<>(((IEntityRelationValueMapper) target)
                    .getMappingValue(opts.get("value"), opts.get("entity")));
        }
        if (target instanceof INoticeSender) {
            List<Long> ids = new ArrayList<>();
            for (String id : opts.getOrDefault("vouchers", "").split(",")) {
                if (!id.isBlank()) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
            return "send: " + ((INoticeSender) target).send(ids);
        }
        if (target instanceof ICalculator) {
            ICalculator calc = (ICalculator) target;
            long org = Long.parseLong(opts.get("org"));
            long bookType = Long.parseLong(opts.get("booktype"));
            return "count: " + (opts.containsKey("period") ? calc.reCalculate(org, bookType, Long.parseLong(opts.get("period")))
                    : calc.calculate(org, bookType));
        }
        if (target instanceof IClosePeriodCheckPlugin) {
            Long period = Long.valueOf(opts.get("period"));
            DynamicObject p = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", period).toArray());
            CheckResult r = ((IClosePeriodCheckPlugin) target).execute(new CheckContext(Long.valueOf(opts.get("org")),
                    opts.get("booktype"), period, p == null ? null : p.getDate("begindate"), p == null ? null : p.getDate("enddate")));
            return "success: " + r.getIsSuccess() + "\nmessage: " + String.join(" ", r.getMessages());
        }
        if (target instanceof IDataCheckAndRepairService) {
            IDataCheckAndRepairService service = (IDataCheckAndRepairService) target;
            ReportQueryParam param = new ReportQueryParam();
            FilterInfo filter = new FilterInfo();
            for (String key : new String[] {"org", "booktype", "accounttable"}) {
                filter.addFilterItem(key, Long.parseLong(opts.getOrDefault(key, "0")));
            }
            filter.addFilterItem("checktype", opts.get("checktype"));
            param.setFilter(filter);
            String out = "check:" + rows(service.queryCheckDataSet(param));
            if ("true".equals(opts.get("repair"))) {
                out += "\nrepair: " + service.repairByCondition(param) + "\ncheck:" + rows(service.queryCheckDataSet(param));
            }
            return out;
        }
        if (target instanceof ITaxReportDataHandler) {
            StringBuilder out = new StringBuilder("rows:");
            for (List<BigDecimal> row : ((ITaxReportDataHandler) target).handle(taxReportParam(opts))) {
                out.append('\n').append(row);
            }
            return out.toString();
        }
        if (target instanceof ReportExporter) {
            FilterInfo filter = new FilterInfo();
            for (String key : new String[] { "booktype", "accounttable", "startperiod", "endperiod" }) {
                filter.addFilterItem(key, Long.valueOf(opts.getOrDefault(key, "0")));
            }
            filter.addFilterItem("currency", opts.getOrDefault("currency", "basecurrency"));
            ReportList list = new ReportList();
            for (String key : "orgname,accountnumber,accountname,period,desc,vouchernumber,debitlocal,creditlocal,dc,endlocal".split(",")) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(key);
                column.setCaption(new LocaleString(key));
                list.getColumns().add(column);
            }
            Long[] orgs = java.util.Arrays.stream(opts.get("orgs").split(",")).map(Long::valueOf).toArray(Long[]::new);
            kd.fi.bd.model.Context c = ReportExporter.exportSubsidiary(filter, list, orgs, new ExportOption());
            return "downloadUrl: " + c.query("downloadUrl") + "\ntotalCount: " + c.query("totalCount");
        }
        throw new IllegalArgumentException("no start for " + target.getClass().getName());
    }

    /** A producer on a bounded shared queue with its own task identifier and abort flag, as its framework builds it. */
    static Producer producer(Class<?> cls, Map<String, String> opts) throws Exception {
        Object[] args = { new LinkedBlockingQueue<>(16), cls.getSimpleName() + "_" + System.currentTimeMillis(), new AtomicBoolean() };
        if (cls == ReciprocalInitProducer.class) {
            return new ReciprocalInitProducer((BlockingQueue) args[0], (String) args[1], (AtomicBoolean) args[2], reciprocalInitParam(opts));
        }
        return (Producer) cls.getConstructor(BlockingQueue.class, String.class, AtomicBoolean.class).newInstance(args);
    }

    static String rows(DataSet rows) {
        StringBuilder out = new StringBuilder();
        for (Row row : rows) {
            out.append('\n');
            for (int i = 0; i < rows.getRowMeta().getFieldCount(); i++) {
                out.append(i == 0 ? "" : " ").append(rows.getRowMeta().getFieldAlias(i)).append('=').append(row.get(i));
            }
        }
        return out.toString();
    }

    /** The book of org=, booktype= and a success row per reconciliation account, ending init at period= (default: the start period). */
    static ReciprocalInitParam reciprocalInitParam(Map<String, String> opts) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(Long.parseLong(opts.get("org")), Long.parseLong(opts.get("booktype")));
        long period = Long.parseLong(opts.getOrDefault("period", String.valueOf(book.getStartPeriodId())));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountview", "id,masterid,number",
                new QFilter[] { new QFilter("accounttable", "=", book.getAccountTableId()), new QFilter("accheck", "=", "1") }, "number")) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("gl_reciprocalinit"));
            row.set("account", account);
            row.set("period", period);
            rows.add(row);
        }
        return new ReciprocalInitParam(book, rows);
    }

    /** org=, children=, period=, type= (income, assetentryentity or equityentryentity); the book is the org's. */
    static TaxReportParam taxReportParam(Map<String, String> opts) {
        TaxReportParam param = new TaxReportParam();
        param.setParentOrg(Long.valueOf(opts.get("org")));
        param.setChildOrgSet(Arrays.stream(opts.get("children").split(",")).map(Long::valueOf).collect(Collectors.toSet()));
        param.setPeriodId(Long.valueOf(opts.get("period")));
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "bookstype,accounttable",
                new QFilter("org", "=", param.getParentOrg()).toArray());
        param.setBookTypeId(book.getLong("bookstype"));
        param.setAccTableId(book.getLong("accounttable"));
        String type = opts.get("type");
        param.setType("income".equals(type) ? type : "balancesheet");
        param.setEntityType(type);
        String item = "assetentryentity".equals(type) ? "asset" : "equity";
        param.setSelectField(type + ".rowid rowid," + type + ".seq seq," + type + "." + item + " " + item);
        param.setOrderBys(type + ".seq");
        param.setAmtprecision(2);
        return param;
    }

    static void show(String table) throws Exception {
        try (Connection con = DB.getConnection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
            ResultSetMetaData md = rs.getMetaData();
            StringBuilder out = new StringBuilder(table + ":");
            while (rs.next()) {
                out.append('\n');
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    out.append(i == 1 ? "" : " ").append(md.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                }
            }
            System.out.println(out);
        }
    }
}
