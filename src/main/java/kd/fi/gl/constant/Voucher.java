package kd.fi.gl.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Field names of the voucher (gl_voucher).
 */
public class Voucher extends GLField {

    public static final String ENTITY = "gl_voucher";

    /** Whether any voucher of the orgs and book type lies in the period range and meets the extra filters. */
    public static boolean exists(long[] orgIds, long bookTypeId, long startPeriodId, long endPeriodId, QFilter[] extra) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(extra));
        filters.add(new QFilter("org", "in", Arrays.stream(orgIds).boxed().toArray()));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("period", ">=", startPeriodId));
        filters.add(new QFilter("period", "<=", endPeriodId));
        return QueryServiceHelper.exists(ENTITY, filters.toArray(new QFilter[0]));
    }
}
