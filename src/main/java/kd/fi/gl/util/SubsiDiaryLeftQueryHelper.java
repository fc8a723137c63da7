/*
 * Builds the left-hand tree of a subsidiary ledger report from ledger balance data and its
 * assistant accounting (flex) values. getLeftSet runs query, which takes the report filter's flex
 * items and joins one assistant-value dataset per item onto the balance rows, giving one distinct
 * row per value combination. When a show type is given, the flat result is turned into a tree:
 * grouped base data (customer, supplier, material) uses group standards through
 * buildMulTreeEntrySet, and other data uses its own parent hierarchy through buildTreeEntrySet.
 * createMulTreeValue then writes the tree rows into the treeentryentity entry. entityId,
 * treeAlias, standardId and orgViewId are instance state, so the setters and readers must run on
 * one instance in that order.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 明细分录树形结构
 */
public class SubsiDiaryLeftQueryHelper {


    //辅助核算单据体标识
    private static final String entryKey = "entryentity";
    //分组标准列
    private static final String groupStandard = "groupstandard";

    //核算项目列
    private static final String FIELD_NAME = "fieldname";
    //展现形式列
    private static final String showType = "showtype";
    //辅助核算树名
    private static final String treeName = "treename";
    //树形结构实体
    private static final String treeEntryKey = "treeentryentity";
    //辅助项目基础资料实体与文本实体
    private static final String assistBd = "gl_assist_bd";
    private static final String assistTxt = "gl_assist_txt";
    /**
     * Column in the assistant value tables that holds the flex field name a value belongs to.
     */
    private static final String assType = "asstype";
    /**
     * Assistant accounting type entity, looked up by its flexfield to find how a flex item's
     * values are sourced.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";
    /**
     * Report filter captured by query and read by both dataset builders.
     */
    private FilterInfo filterInfo;
    /**
     * Flex column names in the order they were joined, cleared at the start of each build and used
     * for the final groupBy and orderBy.
     */
    private List<String> typeList = new ArrayList<>();
    /**
     * Group standard id; set from the entry or from the param map, and used by queryGroupDetail to
     * pick the group tree.
     */
    private long standardId = 0;
    /**
     * Name of the flex column whose values become tree nodes.
     */
    private String treeAlias;
    /**
     * Base data entity of the tree column, such as a bd_ entity id or the assistant data detail
     * entity.
     */
    private String entityId;
    /**
     * Organisation view passed to the plain tree builder; filled only by setOrgViewId.
     */
    private String orgViewId = null;



    /**
     * Stores the filter first because both builders read it from the field rather than from a
     * parameter.
     */
    private DataSet query(ReportQueryParam param,String hyperFormId,boolean isNullable) throws Throwable {
        this.filterInfo = param.getFilter();
        DataSet result = null;
        // isNullable chooses whether a balance row must have every flex value (inner joins) or may
        // lack some (outer joins).
        if(isNullable){
            result = dealWithNullableAssgrp(hyperFormId);
        }else{
            result = dealWithNonNullAssgrp(hyperFormId);
        }
        return result;
    }

    /**
     * Every flex item must match: successive value sets are inner-joined on the assistant group
     * id, so a group missing any one flex value drops out.
     */
    private DataSet dealWithNonNullAssgrp(String hyperFormId) {
        typeList.clear();
        String balanceSel = "assgrp.id assid";
        // Each balance row carries its assistant group id as assid; the set is copied below so the
        // original can still be joined later.
        DataSet balanceData = SubsiDiaryHelper.getBalance(filterInfo, balanceSel,null);
        Set<Long> hgSet = new HashSet<>();
        for (Row row : balanceData.copy()) {
            long assId = row.getLong("assid");
            hgSet.add(assId);
        }
        DataSet result = null;
        Map<String, List<String>> entityNameFlexsMap = new HashMap<>();
        // Only the account balance form collects per-entity flex lists for acctBalanceHyper.
        boolean isOnlyQueryeAssist = isOnlyQueryeAssist(hyperFormId);
        List<FilterItemInfo> fItemInfos = filterInfo.getFlexFilterItems();
        for (FilterItemInfo itemInfo : fItemInfos) {
            String propName = itemInfo.getPropName();
            // A null entity id means the flex type is neither base data (valuetype 1) nor
            // assistant data (2), so its values are read from the text table.
            String entityId = fillAssistTypeName(propName);
            String entityName = assistBd;
            if (entityId == null) {
                entityName = assistTxt;
            }
            if (isOnlyQueryeAssist) {
                if (entityNameFlexsMap.get(entityName) == null) {
                    List<String> flexs = new ArrayList<>();
                    flexs.add(propName);
                    entityNameFlexsMap.put(entityName, flexs);
                } else {
                    List<String> flexs = entityNameFlexsMap.get(entityName);
                    flexs.add(propName);
                }
            }
            // Rows are limited to the current flex field, then either to the chosen values or to
            // non-zero values when nothing was chosen.
            QFilter typeFilter = new QFilter(assType, "=", propName);
            if (StringUtils.isNotBlank(itemInfo.getValue()) && itemInfo.getValue() instanceof HashSet && ((HashSet) itemInfo.getValue()).size() > 0) {
                HashSet<Object> assVals = (HashSet) itemInfo.getValue();
                typeFilter.and("assval", "in", assVals);
            } else {
                // The text table stores values as strings, so zero is compared as "0"; the base
                // data table compares numerically.
                if (assistTxt.equals(entityName)) {
                    typeFilter.and("assval", "!=", "0");
                } else {
                    typeFilter.and("assval", "!=", 0);
                }
            }
            // With 1000 or more group ids the in-list is skipped and the later join to the balance
            // data does the restricting instead.
            if (hgSet.size() < 1000) {
                typeFilter.and(new QFilter("hg", "in", hgSet));
            }
            // The value column is aliased to the flex field name, so each flex item adds one
            // column named after itself.
            String selectFields = "hg id, assval " + propName;
            DataSet assSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields, typeFilter.toArray(), null);
            // typeList still holds only earlier flex names here, so the join keeps those from the
            // left and takes id plus the new column from the right; with items A, B the result
            // becomes A, id, B.
            result = result == null ? assSet : result.join(assSet, JoinType.INNER).on("id", "id").select(typeList.toArray(new String[typeList.size()]), new String[]{"id", propName}).finish();
            typeList.add(propName);
        }
        if (isOnlyQueryeAssist) {
            result = SubsiDiaryHelper.acctBalanceHyper(result, entityNameFlexsMap);
        }
        if (result==null){
            return result;
        }
        List<String> fileds = SubsiDiaryHelper.getSetField(result);
        // Joining on id = assid keeps only groups present in the filtered balance data.
        result = result.join(balanceData, JoinType.INNER).on("id", "assid").select(fileds.toArray(new String[0])).finish();
        // Grouping on all flex columns collapses repeated balance rows into one row per value
        // combination, then the rows are sorted by those columns.
        result = result.groupBy(typeList.toArray(new String[0])).finish();
        result = result.orderBy(typeList.toArray(new String[typeList.size()]));
        return result;
    }

    /**
     * Like dealWithNonNullAssgrp, but join types depend on which flex items carry value filters,
     * so groups missing an unfiltered flex value are kept with a null in that column.
     */
    private DataSet dealWithNullableAssgrp(String hyperFormId) {
        typeList.clear();
        String balanceSel = "assgrp.id assid";
        DataSet balanceData = SubsiDiaryHelper.getBalance(filterInfo, balanceSel,null);
        Set<Long> hgSet = new HashSet<>();
        for (Row row : balanceData.copy()) {
            long assId = row.getLong("assid");
            hgSet.add(assId);
        }
        DataSet result = null;
        Map<String, List<String>> entityNameFlexsMap = new HashMap<>();
        boolean isOnlyQueryeAssist = isOnlyQueryeAssist(hyperFormId);
        List<FilterItemInfo> fItemInfos = filterInfo.getFlexFilterItems();
        // i tells the first dataset apart; preFilter records whether any earlier item was
        // filtered, curFilter whether this one is, and hasFilter whether any item was.
        int i = 0;
        boolean preFilter = false;
        boolean curFilter = false;
        boolean hasFilter = false;
        for (FilterItemInfo itemInfo : fItemInfos) {
            String propName = itemInfo.getPropName();
            String entityId = fillAssistTypeName(propName);
            String entityName = assistBd;
            if (entityId == null) {
                entityName = assistTxt;
            }
            if (isOnlyQueryeAssist) {
                if (entityNameFlexsMap.get(entityName) == null) {
                    List<String> flexs = new ArrayList<>();
                    flexs.add(propName);
                    entityNameFlexsMap.put(entityName, flexs);
                } else {
                    List<String> flexs = entityNameFlexsMap.get(entityName);
                    flexs.add(propName);
                }
            }
            QFilter typeFilter = new QFilter(assType, "=", propName);
            if (StringUtils.isNotBlank(itemInfo.getValue()) && itemInfo.getValue() instanceof HashSet && ((HashSet) itemInfo.getValue()).size() > 0) {
                HashSet<Object> assVals = (HashSet) itemInfo.getValue();
                typeFilter.and("assval", "in", assVals);
                curFilter = true;
                hasFilter = true;
            } else {
                if (assistTxt.equals(entityName)) {
                    typeFilter.and("assval", "!=", "0");
                } else {
                    typeFilter.and("assval", "!=", 0);
                }
                curFilter = false;
            }
            if (hgSet.size() < 1000) {
                typeFilter.and(new QFilter("hg", "in", hgSet));
            }
            // Later sets alias their group id as id1 so both sides' ids survive the outer join and
            // can be merged by getSel.
            String selectFields = i == 0 ? "hg id, assval " + propName : "hg id1, assval " + propName;
            DataSet assSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields, typeFilter.toArray(), null);
            if (result == null) {
                result = assSet;
            } else {
                List<String> selField = SubsiDiaryHelper.getSetField(result);
                List<String> newField = getSel(selField, propName);
                // A filtered side must match, an unfiltered side may be missing: both filtered
                // gives INNER, only earlier ones LEFT, only this one RIGHT, neither FULL. For A
                // unfiltered then B filtered, preFilter false and curFilter true give RIGHT.
                JoinType joinType = preFilter && curFilter ? JoinType.INNER : preFilter ? JoinType.LEFT : curFilter ? JoinType.RIGHT : JoinType.FULL;
                // After the join the second select drops both raw ids and rebuilds a single id
                // from id or id1, since either may be null on an outer join.
                result = result.join(assSet, joinType).on("id", "id1").select(selField.toArray(new String[0]), new String[]{"id1", propName}).finish().select(newField.toArray(new String[0]));
            }
            typeList.add(propName);
            // Once any earlier item was filtered, preFilter stays true for all later items.
            preFilter = curFilter || preFilter;
            i++;
        }
        if (isOnlyQueryeAssist) {
            result = SubsiDiaryHelper.acctBalanceHyper(result, entityNameFlexsMap);
        }
        if (result==null){
            return result;
        }
        List<String> fileds = SubsiDiaryHelper.getSetField(result);
        // With any value filter the balance rows must match; with none, a LEFT join keeps balance
        // rows that have no assistant values.
        JoinType type = hasFilter ? JoinType.INNER : JoinType.LEFT;
        result = balanceData.join(result, type).on("assid", "id").select(fileds.toArray(new String[0])).finish();
        result = result.groupBy(typeList.toArray(new String[0])).finish();
        result = result.orderBy(typeList.toArray(new String[typeList.size()]));
        return result;
    }

    /**
     * Builds the select list after an outer join: the previous columns minus id, the new flex
     * column, then an id taken from id1 when id is null. For [A, id] and B it returns [A, B, case
     * ... end id].
     */
    private static List<String> getSel(List<String> sel,String assType){
        List<String> result = new ArrayList<>(10);
        for (String field :sel) {
            if(!field.equalsIgnoreCase("id")){
                result.add(field);
            }
        }
        result.add(assType);
        result.add("case when id is null then id1 else id end id");
        return result;
    }

    /**
     * True only for the account balance report form.
     */
    private boolean isOnlyQueryeAssist(String hyperFormId) {
        return "gl_rpt_accountbalance".equals(hyperFormId);
    }

    /**
     * Returns the base data entity of a flex field: valuesource for valuetype 1, the assistant
     * data detail entity for 2, otherwise null.
     */
    private String fillAssistTypeName(String propName) {
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        DynamicObject assistType = QueryServiceHelper.queryOne(ASSIST_TYPE, "name,valuesource,valuetype", new QFilter[]{qFilter});
        String valType = assistType.getString("valuetype");
        String entityId = null;
        switch (valType) {
            case "1":
                entityId = assistType.getString("valuesource");//基础资料
                break;
            case "2":
                entityId = "bos_assistantdata_detail";//辅助资料
                break;
            case "":
                break;
        }
        return entityId;
    }

    /**
     * Returns the column aliases of a dataset in order, or an empty list for null, so callers can
     * add and remove names freely.
     */
    private List<String> getFieldsByDs(DataSet dataSet) {
        List<String> fieldNames = new ArrayList<>();
        if (dataSet != null) {
            Field[] fields = dataSet.getRowMeta().getFields();
            for (Field field : fields) {
                fieldNames.add(field.getAlias());
            }
        }
        return fieldNames;
    }

    /**
     * 创建基础资料字段
     *
     * @param id           id
     * @param key          标识
     * @param baseEntityId 基础资料实体标识
     * @return 基础资料字段
     */
    public BasedataField createBaseDataField(String id, String key, String baseEntityId) {
        // Builds only the field's metadata object with id, key and referenced entity; nothing is
        // registered on a form here.
        BasedataField basedataField = new BasedataField();
        basedataField.setId(id);
        basedataField.setKey(key);
        basedataField.setBaseEntityId(baseEntityId);
        return basedataField;
    }

    /**
     * 创建文本字段
     *
     * @param id  id
     * @param key 标识
     * @return 文本字段
     */
    public TextField createTextField(String id, String key) {
        // Builds a text field's metadata with just id and key.
        TextField field = new TextField();
        field.setId(id);
        field.setKey(key);
        return field;
    }

    /**
     * 创建分录EntryFieldAp
     *
     * @return entryFieldAp
     */
    public EntryFieldAp createEntryFieldAp(String id, String key, String name) {
        // Marks the column to fire update events, so value changes reach the form's change
        // handlers.
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(id);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * 获得分录下的辅助查询属性值
     *
     * @param model 单据模型
     * @return map 辅助查询属性值
     */
    public Map<String, Object> getEntryGroupVal(IDataModel model) {
        // Scans every row of the assistant entry; rows whose show type is "1" are skipped, and
        // each later qualifying row overwrites the map keys of earlier ones, so the last one wins.
        Map<String, Object> map = new HashMap<>();
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            String showVal = (String) model.getValue(showType, i);
            if(!"1".equals(showVal)) {
                DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME, i);
                if (fieldNameDyn != null) {
                    String valuetype = fieldNameDyn.getString("valuetype");//辅助资料类型
                    DynamicObject valueSourceDyn = null;
                    // For base data types the entity id is the value source's id, and it is also
                    // written to the instance field entityId.
                    if ("1".equals(valuetype)) {
                        valueSourceDyn = fieldNameDyn.getDynamicObject("valuesource");
                        entityId = valueSourceDyn.get("id").toString();
                        // Only customer, supplier and material carry a group standard; for them
                        // the row's groupstandard value is parsed to a long and kept both in
                        // standardId and in the map.
                        if (getGroupAssistKey().contains(valueSourceDyn.get("id"))) {
                            String groupVal = (String) model.getValue(groupStandard, i);
                            standardId = Long.parseLong(groupVal);
                            map.put("standardId", standardId);
                        }
                    } else if ("2".equals(valuetype)) { //辅助资料
                        valueSourceDyn = fieldNameDyn.getDynamicObject("assistanttype");
                        entityId = "bos_assistantdata_detail";
                    }
                    map.put("entityId", entityId);
                    map.put("showType", showVal);
                    // treeAlias is the flex field name, which matches the column alias given to
                    // that flex item in query.
                    map.put("treeAlias", fieldNameDyn.getString("flexfield"));
                }
            }
        }
        return map;
    }

    /**
     * Returns null unless the dataset exists and entityId is a grouped type; otherwise it builds a
     * tree whose nodes are groups under standardId with the assistant values as leaves.
     */
    private DataSet buildMulTreeEntrySet(DataSet assistSet) {
        if (assistSet != null && entityId != null) {
            if (getGroupAssistKey().contains(entityId)) {
                Set<Long> groupIds = new HashSet<>();
                Map<Long, Long> pidToLeafIdMap = new HashMap<>();
                // Null tree values are collected as 0, so a node id 0 may be part of the lookup.
                Set<Long> ids = getFieldVal(assistSet, treeAlias);
                // Replaces the group id column with the base data id plus its name and number.
                assistSet = queryTreeName(assistSet, ids);
                DataSet groupSet = queryGroupDetail(ids);
                Iterator<Row> rows = groupSet.copy().iterator();
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // Column 0 is the group pid selected first in queryGroupDetail; each member id
                    // is mapped to its group id.
                    long groupId = row.getLong(0);
                    long id = row.getLong("id");
                    groupIds.add(groupId);
                    pidToLeafIdMap.put(id, groupId);
                }
                DataSet detailAssistSet = getIdToPidDetail(assistSet, groupSet);
                // Group entity ids are formed by appending "group", so bd_customer becomes
                // bd_customergroup.
                String groupEntityId = entityId + "group";
                Map<Long, Integer> levelMap = new HashMap<>();
                Map<Long, String> longNumberMap = new HashMap<>();
                Map<Long, Map<Long, Long>> leafIdToMap = new HashMap<>();
                Map<Long, Long> relationMap = new HashMap<>();
                Map<String, Long> indexMap = new HashMap<>();
                // indexMap holds a running counter starting at 1 that the helper advances while it
                // fills the maps.
                indexMap.put("index", 1L);
                SubsiDiaryHelper.getMulTreeLeafIdToMap(leafIdToMap, pidToLeafIdMap, groupIds, groupEntityId, new HashSet<>(), levelMap, longNumberMap, relationMap, indexMap, new HashSet<>());
                DataSet parentSet = null;
                // Without any group nodes the detail rows are returned alone, with no parent rows.
                if (!leafIdToMap.isEmpty()) {
                    List<String> parentFieldList = treeFields();
                    DataSet relationSet = SubsiDiaryHelper.buildTreeByMap(relationMap);
                    parentSet = SubsiDiaryHelper.createMulTreeMapSet(leafIdToMap, groupEntityId, parentFieldList, levelMap, longNumberMap, relationMap, relationSet);
                    List<String> assistRelatList = getFieldsByDs(detailAssistSet);
                    assistRelatList.remove("pid");
                    //用树形结构关联数据集，得到父树的PID
                    DataSet detailSet = detailAssistSet.join(relationSet, JoinType.LEFT).on("pid", "id").select(assistRelatList.toArray(new String[0]), new String[]{"pid"}).finish();
                    parentFieldList.add(treeName);
                    parentFieldList.add("treenumber");
                    parentFieldList.remove("leafid");
                    List<String> otherAssistList = getFieldsByDs(assistSet);
                    otherAssistList.remove("id");
                    otherAssistList.remove(treeName);
                    otherAssistList.remove("treenumber");
                    // A RIGHT join keeps every group node, filled with the other assistant columns
                    // of the leaves under it.
                    parentSet = assistSet.join(parentSet, JoinType.RIGHT).on(treeAlias, "leafid").select(otherAssistList.toArray(new String[0]), parentFieldList.toArray(new String[0])).finish();
                    List<String> allList = getFieldsByDs(detailSet);
                    // Grouping on the detail columns makes parent rows line up with the detail
                    // rows for the union and removes duplicates.
                    parentSet = parentSet.groupBy(allList.toArray(new String[0])).finish();
                    otherAssistList.clear();
                    otherAssistList.addAll(allList);
                    otherAssistList.removeAll(getMulTreeFields());
                    // Parent and detail rows are merged and sorted by all columns.
                    detailAssistSet = parentSet.union(detailSet).orderBy(allList.toArray(new String[0]));
                }
                return detailAssistSet;
            }
        }
        return null;
    }

    /**
     * A fresh list on each call, since callers add and remove entries.
     */
    public List<String> treeFields() {
        List<String> list = new ArrayList<>();
        list.add("pid");
        list.add("id");
        list.add("leafid");
        list.add("isgroupnode");
        list.add("level");
        list.add("longnumber");
        return list;
    }

    /**
     * Left-joins each tree value to its base data row, dropping the old id and adding that
     * entity's id, name as treename and number as treenumber; unmatched rows get nulls.
     */
    public DataSet queryTreeName(DataSet assistSet, Set<Long> ids) {
        List<String> assistList = getFieldsByDs(assistSet);
        assistList.removeIf(x -> x.equals("id"));
        QFilter fassistNameIds = new QFilter("id", "in", ids);
        DataSet assistNameSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, "id,name treename,number treenumber", new QFilter[]{fassistNameIds}, null);
        assistSet = assistSet.join(assistNameSet, JoinType.LEFT).on(treeAlias, "id").select(assistList.toArray(new String[0]), new String[]{"id", treeName, "treenumber"}).finish();
        return assistSet;
    }

    /**
     * Derives the member field by cutting the first three characters of entityId, so bd_customer
     * gives customer and the detail entity bd_customergroupdetail; only memberships under the
     * current standardId are returned.
     */
    public DataSet queryGroupDetail(Set<Long> ids) {
        String groupKey = entityId.substring(3);
        QFilter fid = new QFilter(groupKey, "in", ids);
        QFilter fgroup = new QFilter("standard", "=", standardId);
        String sel = "group pid, group.level level,group.longnumber longnumber,group.number treenumber," + groupKey + " id";
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId + "groupdetail", sel, new QFilter[]{fid, fgroup}, null);
    }

    /**
     * Gives each row its group's pid and longnumber; rows are marked as non-group nodes.
     */
    public DataSet getIdToPidDetail(DataSet assistSet, DataSet groupSet) {
        //组内关联
        List<String> assistList = getFieldsByDs(assistSet);
        DataSet detailAssistSet = assistSet.copy().join(groupSet, JoinType.LEFT).on("id", "id").select(assistList.toArray(new String[0]), new String[]{"pid", "level", "longnumber"}).finish();
        //构建树形结构所需字段，在组节点的列
        detailAssistSet = detailAssistSet.addField("0", "isgroupnode");
        assistList.clear();
        assistList.addAll(getFieldsByDs(detailAssistSet));
        assistList.removeIf(x -> x.equals("level"));
        // A member sits one level below its group, so its level is the group level plus one, or 1
        // when it has no group.
        assistList.add("case when level=null then 1 else level+1 end as level");
        detailAssistSet = detailAssistSet.select(assistList.toArray(new String[0]));
        return detailAssistSet;
    }

    /**
     * Reads the column named by treeAlias from each row; null values are collected as 0.
     */
    public Set<Long> getFieldVal(DataSet assistSet, String alias) {
        Set<Long> ids = new HashSet<>();
        for (Row row : assistSet.copy()) {
            if (row.get(treeAlias) != null) {
                long id = row.getLong(treeAlias);
                ids.add(id);
            } else {
                ids.add(0L);
            }
        }
        return ids;
    }

    /**
     * Adds a constant indexfield of 1 as a counter seed, rewrites the index columns through
     * comparePreRrowVal, then drops the counter.
     */
    public DataSet add_DataSetIndex(DataSet dataSet, List<String> otherAssistList, List<String> indexFieldList) {
        DataSet resultSet = dataSet.addField("1", "indexfield");
        List<String> allList = getFieldsByDs(resultSet);
        List<String> indexList = comparePreRrowVal(allList, indexFieldList, otherAssistList, "indexfield");
        resultSet = resultSet.select(indexList.toArray(new String[0]));
        resultSet = resultSet.removeFields("indexfield");
        return resultSet;
    }

    /**
     * Builds select expressions that compare each row with the previous one on every other
     * assistant column. With others A, B the condition is "case when cast(PreRowValue(A) as
     * long)==A and cast(PreRowValue(B) as long)==B"; substring(5) cuts the leading " and ".
     */
    public List<String> comparePreRrowVal(List<String> allList, List<String> indexList, List<String> otherAssistList, String sumField) {
        List<String> resultList = new ArrayList<>();
        // When either list is empty the result is an empty list.
        if (!otherAssistList.isEmpty() && !indexList.isEmpty()) {
            resultList.addAll(allList);
            StringBuilder selBuf = new StringBuilder();
            for (String otherAssistField : otherAssistList) {
                selBuf = selBuf.append(" and case when cast(PreRowValue(").append(otherAssistField).append(")").append(" as long)==").append(otherAssistField);
            }
            String sel = selBuf.substring(5);
            for (String indexField : indexList) {
                resultList.remove(indexField);
                // Each index field gets "_" plus the counter appended, or "_" plus counter+1 when
                // the row differs from the one before.
                resultList.add(sel + " then " + indexField + "+'_'+" + sumField + " else " + indexField + "+'_'+(" + sumField + "+1) end as " + indexField);
            }
            resultList.remove(sumField);
            resultList.add(sel + " then " + sumField + " else " + sumField + "+1 end as " + sumField);
        }
        return resultList;
    }

    /**
     * Tree columns that createMulTreeValue leaves out when building its block key; unlike
     * treeFields it has treename and no leafid.
     */
    public List<String> getMulTreeFields() {
        List<String> mulTeeFieldList = new ArrayList<>();
        mulTeeFieldList.add("pid");
        mulTeeFieldList.add("id");
        mulTeeFieldList.add("isgroupnode");
        mulTeeFieldList.add("level");
        mulTeeFieldList.add("treename");
        mulTeeFieldList.add("longnumber");
        return mulTeeFieldList;
    }

    /**
     * 构建树形结构的分录值
     *
     * @param assistSet 当前没特殊字段的数据集
     * @return 树表结构的数据集
     */
    private DataSet buildTreeEntrySet(DataSet assistSet) {
        // Builds a tree from the entity's own parent hierarchy; returns null when the dataset is
        // null or no row has a tree value.
        if (assistSet != null) {
            Set<Long> ids = new HashSet<>();
            Map<Long, Long> idToPidMap = new HashMap<>();
            for (Row row : assistSet.copy()) {
                if (row.getLong(treeAlias) == null) continue;
                long id = row.getLong(treeAlias);
                ids.add(id);
                // Each id starts out mapped to itself; the helpers fill the parent links, levels
                // and long numbers.
                idToPidMap.put(id, id);
            }
            if (ids.isEmpty()) return null;
            Set<Long> noLeafIds = new HashSet<>();
            Map<Long, Integer> levelMap = new HashMap<>();
            Map<Long, String> longNumberMap = new HashMap<>();
            Map<Long, Map<Long, Long>> leafIdToMap = new HashMap<>();
            Map<Long, Long> relationMap = new HashMap<>();
            Map<String, Long> indexMap = new HashMap<>();
            indexMap.put("index", 1L);
            Set<Long> pids = new HashSet<>();
            // orgViewId must already be set by setOrgViewId, as getLeftSet does just before this
            // call.
            SubsiDiaryHelper.getTreeLeafIdToMap(leafIdToMap, idToPidMap, ids, entityId, noLeafIds, levelMap, longNumberMap, relationMap, indexMap, pids, orgViewId);
            SubsiDiaryHelper.getDetailOrParent(pids, leafIdToMap, relationMap, indexMap);
            List<String> listField = new ArrayList<>();
            listField.add(treeAlias);
            listField.addAll(treeFields());
            DataSet treeSet = SubsiDiaryHelper.createTreeMapSet(leafIdToMap, listField, noLeafIds, levelMap, longNumberMap, relationMap);
            listField.clear();
            listField.addAll(getFieldsByDs(treeSet));
            listField.remove("leafid");
            List<String> assistList = getFieldsByDs(assistSet);
            assistList.remove(treeAlias);
            // Each row's tree value column is replaced by its tree node fields, matched through
            // leafid.
            assistSet = assistSet.join(treeSet, JoinType.LEFT).on(treeAlias, "leafid").select(assistList.toArray(new String[0]), listField.toArray(new String[0])).finish();
            assistList.addAll(listField);
            // Grouping on every column removes duplicate rows from the join before sorting on the
            // non-tree columns.
            assistSet = assistSet.groupBy(assistList.toArray(new String[0])).finish();
            assistList.removeAll(listField);
            assistSet = assistSet.orderBy(assistList.toArray(new String[0]));
            return assistSet;
        }
        return null;
    }


    private List<String> getGroupAssistKey() {
        // Base data entities that have group standards and therefore take the group tree path.
        return Arrays.asList("bd_customer", "bd_supplier", "bd_material");
    }

    /**
     * 获得树形结构数据集 为treeentryentity分录填充数据
     *
     * @return 树型结构dataset
     */
    public DataSet getLeftSet(ReportQueryParam param, Map<String, Object> paramMap,boolean isNullable) throws Throwable {
        // A null show type skips tree building and returns the flat query result.
        String showType = (String) paramMap.get("showType");
        // A missing form id becomes an empty string, which is not the account balance form.
        String hyperFormId = paramMap.get("hyperFormId") == null ? "" : paramMap.get("hyperFormId").toString();
        DataSet ds = query(param,hyperFormId,isNullable);
        if (showType != null) {
            entityId = (String) paramMap.get("entityId");
            treeAlias = (String) paramMap.get("treeAlias");
            // A standard id in the map chooses the group-standard tree; without one, the entity's
            // own hierarchy is used.
            if (paramMap.get("standardId") != null) {
                standardId = Long.parseLong(paramMap.get("standardId").toString());
                ds = buildMulTreeEntrySet(ds);
            } else {
                setOrgViewId();
                ds = buildTreeEntrySet(ds);
            }
            // The tree builders return null when there is nothing to build, and that null is
            // passed straight to the caller.
            if(ds == null){
                return null;
            }
            List<String> fieldList = getFieldsByDs(ds);
            fieldList.remove("pid");
            fieldList.remove("id");
            // Null parents become 0 and null ids become -1, so every tree row has numeric id and
            // pid values for the entry.
            fieldList.add("case when pid=null then 0 else pid end as pid");
            fieldList.add("case when id=null then -1 else id end as id");
            ds = ds.select(fieldList.toArray(new String[0]));
        }
        return ds;
    }

    /**
     * Finds the flex type of treeAlias and passes its value type, source entity number and flex
     * field to the helper that resolves the organisation view.
     */
    private void setOrgViewId() {
        QFilter filter = new QFilter("flexfield", "=", treeAlias);
        DynamicObject assisType = QueryServiceHelper.queryOne(ASSIST_TYPE, "valuesource.number number,flexfield,valuetype", new QFilter[]{filter});
        String valuetype = assisType.getString("valuetype");
        String entityName = assisType.getString("number");
        String flexField = assisType.getString("flexfield");
        orgViewId = SubsiDiaryHelper.getOrgViewId(valuetype, entityName, flexField);
    }

    /*
     * 给treeentryentity分录赋值
     * */
    public void createMulTreeValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model, Map<String, String> keyMap, IFormView view) {
        // Rows are split into blocks by the values of their non-tree columns; every block change
        // raises blockOffset by 10,000,000, so group node ids in one block do not clash with the
        // same groups in another.
        String preAssistVal = "";
        int blockOffset = 0;
        List<String> otherAssistList = getFieldsByDs(ds);
        List<String> mulTreeFieldList = getMulTreeFields();
        otherAssistList.removeAll(mulTreeFieldList);
        if (treeAlias != null) {
            otherAssistList.remove(treeAlias);
        }
        otherAssistList.remove("treenumber");
        // One value array is filled per row in the order of the setter's fields.
        Object[] rowValues = new Object[vs.getFields().size()];
        Set<Long> idSet = new HashSet<>();
        for (Row row : ds) {
            StringBuilder curAssistValBuf = new StringBuilder();
            for (String assistField : otherAssistList) {
                curAssistValBuf = curAssistValBuf.append(row.get(assistField));
            }
            int i = 0;
            // Consecutive rows with the same key stay in one block. The first row starts the
            // 10,000,000 offset unless its key is empty; with no other columns the offset stays 0.
            if (!preAssistVal.equals(curAssistValBuf.toString())) {
                blockOffset = 10000000 + blockOffset;
            }
            preAssistVal = curAssistValBuf.toString();
            for (String field : vs.getFields()) {
                if ("pid".equals(field)) {//上级节点
                    Long pid = row.getLong("pid");
                    // Parents above 0 are group nodes and get the block offset; 0 and negative
                    // values stay as roots. pid is unboxed, so it must not be null, which
                    // getLeftSet ensures.
                    if (pid > 0) {
                        rowValues[i] = blockOffset + pid;
                    } else {
                        rowValues[i] = pid;
                    }
                } else if ("id".equals(field)) {
                    if (row.getBoolean("isgroupnode") != null && row.getBoolean("isgroupnode")) {
                        // A group node id seen again in this block leaves the whole row out: i is
                        // reset to 0 so addRow is skipped.
                        if (!idSet.add(row.getLong("id") + blockOffset)) {
                            i = 0;
                            break;
                        }
                        rowValues[i] = row.getLong("id") + blockOffset;
                    } else {
                        rowValues[i] = row.getLong("id");
                    }
                } else if (field.equals(treeName)) {
                    rowValues[i] = row.get(treeName);
                } else {
                    // Other setter fields are read through keyMap, which maps an entry field name
                    // to its dataset column.
                    rowValues[i] = row.get(keyMap.get(field));
                }
                i++;
            }
            if (i != 0) {
                vs.addRow(rowValues);
            }
        }
        // Rows are created in one batch, then initialisation ends and only the tree entry is
        // refreshed on the view.
        model.batchCreateNewEntryRow(treeEntryKey, vs);
        model.endInit();
        view.updateView(treeEntryKey);
    }

}
