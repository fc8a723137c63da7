/*
 * Turns assgrp dimension selections into flex field to value sets, built from expression entry
 * rows or from a JSON object of flex field to value. The same AssgrpValues objects are reachable
 * both by flex field and by assgrp number. From them the class derives hgids in two ways: getHgIds
 * saves every value combination as a new assist record, and getHgIdSet queries existing hgids that
 * match all dimensions. Both results are computed lazily on first access and then cached.
 */
package kd.fi.gl.autotrans;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.MasterBaseDataUtils;

public class FinalProcessAssgrp {
	
	/**
	 * Field of each expression entry row that holds the assgrp type object read below.
	 */
	private static final String Key_Assgrp = "fieldname";

	/**
	 * key = flexfield, value = AssgrpValues
	 */
	private Map<String, AssgrpValues> flex2values;

	/**
	 * key = number, value = AssgrpValues
	 */
	private Map<String, AssgrpValues> number2values;
	
	private Set<Long> hgIds;
	
	private DataSet hgIdSet;
	
	/**
	 * Holds the selected values of one dimension: master or primary ids for base data, raw strings
	 * for text; the flag decides LONG or STRING flex typing and which assist table is queried.
	 */
	public static class AssgrpValues{
		private Set<Object> values;
		private Boolean isBaseData;
		private List<String> baseDataNumbers;
		public AssgrpValues(Set<Object> values, Boolean isBaseData, List<String> baseDataNumbers) {
			this.values = values;
			this.isBaseData = isBaseData;
			this.baseDataNumbers = baseDataNumbers;
		}
		public Set<Object> getValues() {
			if(values == null) {
				values = new HashSet<>(0);
			}
			return values;
		}
		public void setValues(Set<Object> values) {
			this.values = values;
		}
		public List<String> getBaseDataNumbers() {
			return baseDataNumbers;
		}
		public void setBaseDataNumbers(List<String> baseDataNumbers) {
			this.baseDataNumbers = baseDataNumbers;
		}
		public Boolean getIsBaseData() {
			return isBaseData;
		}
		public void setIsBaseData(Boolean isBaseData) {
			this.isBaseData = isBaseData;
		}
		
	}
	
	/**
	 * Returns null for a null or empty collection, so callers must check before using the result.
	 */
	public static FinalProcessAssgrp create(DynamicObjectCollection expEntries) {
		if(expEntries == null || expEntries.isEmpty()) {
			return null;
		}
		Map<String, AssgrpValues> flex2values = new HashMap<>(expEntries.size());
		Map<String, AssgrpValues> number2values = new HashMap<>(expEntries.size());
		for(DynamicObject row:expEntries) {
			DynamicObject assgrp = row.getDynamicObject(Key_Assgrp);
			String valueType = assgrp.getString("valuetype");
			String entity = null;
			Set<Object> values = null;
			// Stays true when a text-typed row has blank txtval, leaving values null; getValues
			// then reports an empty set.
			Boolean isBaseData = true;
			Tuple2<Set<Object>, List<String>> baseDataVal2Num = new Tuple2<Set<Object>, List<String>>(null, null);
			// Value type "1" resolves ids against the entity named by the type's value source; "2"
			// uses the assistant data detail entity.
			if("1".equals(valueType)) {
				entity = assgrp.getString("valuesource.number");
				baseDataVal2Num = getBaseDataVal2Num(entity ,row);
				values = baseDataVal2Num.t1;
			}else if("2".equals(valueType)) {
				entity = "bos_assistantdata_detail";
				baseDataVal2Num = getBaseDataVal2Num(entity ,row);
				values = baseDataVal2Num.t1;
			}else {
				//txtstring填写、无选值
				String txtVal = row.getString("txtval");
				// Text values are split on semicolons and deduplicated, e.g. "a;b;a" yields {a,
				// b}.
				if(StringUtils.isNotBlank(txtVal)) {
					isBaseData = false;
					String[] split = txtVal.split(";");
					values = Stream.of(split).collect(Collectors.toSet());
				}
			}
			AssgrpValues assgrpValues = new AssgrpValues(values, isBaseData, baseDataVal2Num.t2);
			// The same instance is stored under both keys; a later row with the same flex field or
			// number overwrites the earlier one.
			flex2values.put(assgrp.getString("flexfield"), assgrpValues);
			number2values.put(assgrp.getString("number"), assgrpValues);
		}
		return new FinalProcessAssgrp(flex2values,number2values);
	}
        	
	/**
	 * create from assgrp json string, eg:{"1956411265556145152":"C04","367333":300002}
	 *
	 */
	public static FinalProcessAssgrp create(String assgrpJsonVal){
		// Blank input returns null; otherwise every key must be a flex field, and keys not found
		// in bd_asstacttype are dropped.
		if(StringUtils.isNotBlank(assgrpJsonVal)){
			JSONObject valueJson = JSONObject.parseObject(assgrpJsonVal);
			Set<String> flexs =  valueJson.keySet();
			DynamicObjectCollection  flexDyns = QueryServiceHelper.query("bd_asstacttype", "flexfield, valuetype, number", new QFilter("flexfield", "in", flexs).toArray());
			// Value type "3" marks a text dimension; every other type is treated as base data.
			Map<String, Boolean> flex2isBaseData = flexDyns.stream().collect(Collectors.toMap(x -> x.getString("flexfield"), x-> !"3".equals(x.getString("valuetype"))));
			Map<String, AssgrpValues> flex2values = flex2isBaseData.entrySet().stream().collect(Collectors.toMap(x -> x.getKey(), x -> 
					{
						// Base data values are read as Long, text values are kept as the raw JSON
						// value, and each dimension gets a one-element set.
						Object value = x.getValue() ? valueJson.getLong(x.getKey()) : valueJson.get(x.getKey());
						Set<Object> values = Stream.of(value).collect(Collectors.toSet());
						return new AssgrpValues(values, x.getValue(), null);
					}));
			// Collectors.toMap throws IllegalStateException if two queried types share the same
			// number or flex field.
			Map<String, AssgrpValues> number2values = flexDyns.stream().collect(Collectors.toMap(x -> x.getString("number"), x -> flex2values.get(x.getString("flexfield"))));
			return new FinalProcessAssgrp(flex2values,number2values);
		}
		return null;
	}
	
	/**
	 * 获取基础资料的值对应的number、主键
	 * @param entity
	 * @param row 
	 * @return 元组，key=Tuple<value的主键集合， 对应的number集合>
	 */
	private static Tuple2<Set<Object>, List<String>> getBaseDataVal2Num(String entity, DynamicObject row) {
		// 获取基础资料的number
		DynamicObjectCollection values = row.getDynamicObjectCollection("value");
		// Primary ids come from the row's multi-value collection; they are then loaded to get
		// numbers, and the entity's master id is used when it has one, else the primary key.
		Set<Long> ids = new HashSet<>(values.size());
		for (DynamicObject value : values) {
			ids.add(value.getLong("fbasedataid_id"));
		}
		QFilter filter = new QFilter("id", "in", ids);
		String masterIDField = MasterBaseDataUtils.getMasterIdField(entity);
		String selectField = "number" +(!StringUtils.isEmpty(masterIDField) ? ", " + masterIDField: "");
		Map<Object, DynamicObject> valueDyns = BusinessDataServiceHelper.loadFromCache(entity, selectField, filter.toArray());
		List<String> baseDataNumbers = valueDyns.values().stream().map(v -> v.getString("number")).collect(Collectors.toList());
		Set<Object> masterIDs = valueDyns.values().stream().map(dyo -> !StringUtils.isEmpty(masterIDField)?dyo.get(masterIDField):dyo.getPkValue()).collect(Collectors.toSet());
		return new Tuple2<>(masterIDs, baseDataNumbers);
	}
	
	private FinalProcessAssgrp(Map<String, AssgrpValues> flex2values, Map<String, AssgrpValues> number2values) {
		this.flex2values = flex2values;
		this.number2values = number2values;
	}

	public Map<String, AssgrpValues> getFlex2values() {
		return flex2values;
	}

	public void setFlex2values(Map<String, AssgrpValues> flex2values) {
		this.flex2values = flex2values;
	}

	public Map<String, AssgrpValues> getNumber2values() {
		return number2values;
	}

	public void setNumber2values(Map<String, AssgrpValues> number2values) {
		this.number2values = number2values;
	}
	
	/**
	 * hgIds via new record
	 * @return
	 */
	public Set<Long> getHgIds(){
		// Computed once; replacing flex2values afterwards does not recompute the cached ids.
		if(hgIds == null) {
			parseToHgIds();
		}
		return hgIds;
	}
	
	public DataSet getHgIdSet() {
		// Stays null when every dimension is skipped, in which case the query is rerun on every
		// call.
		if (hgIdSet == null) {
			parseToHgIdSet();
		}
		return hgIdSet;
	}
	
	/**
	 * 根据辅助核算编码，获取辅助核算值
	 * @param number
	 * @return
	 */
	public AssgrpValues getValuesByAssgrpNumber(String number){
		// Blank or unknown numbers give null.
		AssgrpValues result = null;
		if (StringUtils.isNotBlank(number)) {
			for (Map.Entry<String, AssgrpValues> entry : getNumber2values().entrySet()) {
				if (number.equals(entry.getKey())) {
					result = entry.getValue();
					break;
				}
			}
		}

		return result;
	}

	/**
	 * get from new record
	 */
	private void parseToHgIds() {
		// Builds the Cartesian product of all dimensions' values, e.g. A {1,2} and B {x} give
		// [A1,Bx] and [A2,Bx], and each combination is saved as one assist record.
		FlexEntireData flexEntireData = new FlexEntireData();
		Map<String, AssgrpValues> flex2values = this.getFlex2values();
		List<List<FlexData>> listEntireData = new ArrayList<>();
		for (Entry<String, AssgrpValues> assgrpEntry : flex2values.entrySet()) {
			String flex = assgrpEntry.getKey();
			AssgrpValues assgrpValues = assgrpEntry.getValue();
			Boolean isBaseData = assgrpValues.getIsBaseData();
			Set<Object> values = assgrpValues.getValues();
			// The first dimension seeds one single-element list per value.
			if(listEntireData.isEmpty()) {
				for(Object v : values) {
					List<FlexData> flexDatas = new ArrayList<>();
					FlexData flexData = flexEntireData.new FlexData(flex, v);
					if(isBaseData) {
						flexData.setDbType(FlexFieldDataType.LONG);
					}else {
						flexData.setDbType(FlexFieldDataType.STRING);
					}
					flexDatas.add(flexData);
					listEntireData.add(flexDatas);
				}
			}else {
				List<List<FlexData>> tempListEntireData = new ArrayList<>();
				for(Object v : values) {
					for(List<FlexData> flexDatas : listEntireData) {
						FlexData flexData = flexEntireData.new FlexData(flex, v);
						if(isBaseData) {
							flexData.setDbType(FlexFieldDataType.LONG);
						}else {
							flexData.setDbType(FlexFieldDataType.STRING);
						}
						List<FlexData> tmpflexDatas = new ArrayList<>();
						tmpflexDatas.addAll(flexDatas);
						tmpflexDatas.add(flexData);
						tempListEntireData.add(tmpflexDatas);
					}
				}
				// A dimension with no values leaves the combinations unchanged instead of wiping
				// them out.
				if(!tempListEntireData.isEmpty()) {
					listEntireData.clear();
					listEntireData.addAll(tempListEntireData);
				}
			}
		}
		MainEntityType mainEntity = new MainEntityType();
		mainEntity.setAlias("T_GL_ASSIST");
		mainEntity.setDBRouteKey("gl");
		this.hgIds = new HashSet<>(listEntireData.size());
		for (List<FlexData> flexDatas : listEntireData) {
			FlexEntireData newEntireData = new FlexEntireData();
			newEntireData.setFlexDatas(flexDatas);
			// Each save returns the hgid for that combination, and the returned ids are collected
			// as a set.
			long hgId = FlexService.saveFlexData(mainEntity, newEntireData);
			hgIds.add(hgId);
		}
	}
	
	/**
	 * query hgIds matching all flex values
	 */
	private void parseToHgIdSet() {
		// Dimensions with no values, or with a lone base-data 0, impose no filter.
		for (Entry<String, AssgrpValues> entry : this.flex2values.entrySet()) {
			String flex = entry.getKey();
			AssgrpValues assgrpValues = entry.getValue();
			if (assgrpValues == null) {
				continue;
			}
			Set<Object> values = assgrpValues.getValues();
			if (values == null || values.isEmpty()) {
				continue;
			}
			if (assgrpValues.isBaseData && values.size() == 1 && (Long.valueOf(0).equals(values.iterator().next()))) {
				// 默认值是基础资料并且维度值是0
				continue;
			}
			DataSet hgDataSet = getHgDataSet(flex, values, assgrpValues.isBaseData);
			if (hgIdSet == null) {
				hgIdSet = hgDataSet;
			} else {
				// The inner join on hg keeps only hgids present for every dimension processed so
				// far.
				hgIdSet = hgIdSet.join(hgDataSet, JoinType.INNER).on("hg", "hg").select(new String[] { "hg" })
						.finish();
			}
		}
	}
	
	/**
	 * 
	 * @param flexField
	 * @param values
	 * @param isBaseData baseagent中，0表示空值，使用基础资料计算hgid时，需要将0过滤掉
	 * @return
	 */
	private DataSet getHgDataSet(String flexField, Set<Object> values,boolean isBaseData) {
	    // Text dimensions are looked up in gl_assist_txt, base data in gl_assist_bd, with 0
	    // filtered out because it marks an empty base-data value.
	    QFilter flexFilter = new QFilter("asstype", "=",flexField);
	    QFilter valueFilter = new QFilter("assval", "in", values);
	    String entity = "gl_assist_txt";
	    if (isBaseData) {
		valueFilter = valueFilter.and(new QFilter("assval", "!=", 0));
		entity = "gl_assist_bd";
	    }
	    return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getHgDataSet", entity, "hg",
		    new QFilter[] { flexFilter, valueFilter }, null);
	}
		
}
