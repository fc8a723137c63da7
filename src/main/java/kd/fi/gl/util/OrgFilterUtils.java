/*
 * Limits an F7 organization list to leaf organizations. When a leaf filter is requested, it
 * queries bos_org_structure for leaf orgs in the default view of a tree type, then adds an id "in"
 * filter to the list show parameter of the event.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织相关过滤方法
 */
public class OrgFilterUtils {
    /**
     * 将F7中的组织过滤为末级组织
     *
     * @param orgViewType 02-管理视图  01-行政视图  04-货主视图
     */
    public static void addOrgFilter(BeforeF7SelectEvent e, String basedataId, boolean isLeaf, String orgViewType) {
        // When isLeaf is false the list is left unfiltered.
        if (!isLeaf) {
            return;
        }
        // bos_org uses the view type from the caller, bos_adminorg always uses "01", and any other
        // basedata gets no filter.
        if ("bos_org".equals(basedataId)) {
            final List<Long> ids = getLeafOrgId(orgViewType);
            addFilter(e, new QFilter("id", "in", ids));
        } else if ("bos_adminorg".equals(basedataId)) {
            //默认取行政组织
            final List<Long> ids = getLeafOrgId("01");
            addFilter(e, new QFilter("id", "in", ids));
        }
    }

    private static List<Long> getLeafOrgId(String orgViewType) {
        List<Long> ids = new ArrayList<>();
        // The three conditions are combined, so only leaf orgs in the default view of that tree
        // type are returned.
        final QFilter fviewType = new QFilter("view.treetype", "=", orgViewType);
        final QFilter fisleaf = new QFilter("isleaf", "=", "1");
        final QFilter filterDefault = new QFilter("view.isdefault", "=", "1");
        // The try-with-resources block closes the DataSet even if reading a row fails.
        try (final DataSet ds = QueryServiceHelper.queryDataSet(OrgFilterUtils.class.getName() + ".getLeafOrgId", "bos_org_structure",
                "org", new QFilter[]{fviewType, fisleaf,filterDefault}, null)) {
            for (Row r : ds) {
                ids.add(r.getLong("org"));
            }
        }
        // If no rows match, the list is empty and the "in" filter gets an empty list.
        return ids;
    }

    private static void addFilter(BeforeF7SelectEvent e, QFilter filter) {
        // The show parameter must be a ListShowParameter; the filter is appended to its existing
        // filter list, so earlier filters still apply.
        final ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        final List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        qFilters.add(filter);
    }
}
