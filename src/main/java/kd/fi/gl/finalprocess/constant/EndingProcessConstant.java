/*
 * Subclasses name a scheme entity, the entries holding its accounts, and each entry's account
 * field.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.Set;

/**
 * 期末处理方案实体：实体标识、存放科目的分录及其科目字段
 */
public abstract class EndingProcessConstant {

    public abstract String getEntityKey();

    public abstract Set<String> getAccountEntryKeySet();

    public abstract String getAccountColumnKey(String entryKey);
}
