// Stand-in for the platform's form data model: keeps the entry rows created on it, by entry key, and whether
// its initialisation has ended.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {

    private final Map<String, List<Map<String, Object>>> entries = new HashMap<>();
    private boolean initEnded;

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        List<Map<String, Object>> rows = entries.computeIfAbsent(entryKey, k -> new ArrayList<>());
        for (Object[] values : setter.getRows()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                row.put(setter.getFields().get(i), values[i]);
            }
            rows.add(row);
        }
    }

    public void endInit() {
        initEnded = true;
    }

    public boolean isInitEnded() {
        return initEnded;
    }

    public List<Map<String, Object>> getEntryRows(String entryKey) {
        return entries.getOrDefault(entryKey, new ArrayList<>());
    }

    /**
     * Always null in this stub, unlike the platform's model, which returns the data entity the
     * form is bound to.
     */
    @Override
    public DynamicObject getDataEntity() {
        return null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryRows(entryKey).size();
    }

    /** The value of the field on the row of whichever entry has that field. */
    @Override
    public Object getValue(String key, int row) {
        for (List<Map<String, Object>> rows : entries.values()) {
            if (row < rows.size() && rows.get(row).containsKey(key)) {
                return rows.get(row).get(key);
            }
        }
        return null;
    }
}
