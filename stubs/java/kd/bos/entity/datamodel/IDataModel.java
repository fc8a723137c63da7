package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

// Stand-in for the platform's form data model.
public interface IDataModel {

    DynamicObject getDataEntity();

    int getEntryRowCount(String entryKey);

    Object getValue(String key, int row);
}
