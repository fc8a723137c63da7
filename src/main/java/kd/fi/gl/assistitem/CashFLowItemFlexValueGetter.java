package kd.fi.gl.assistitem;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.FlexUtils;

/**
 * Derives the cash-flow assist group of an entry from its account's assist group: a cash-flow item with an
 * assist (isassist) names its assist type, and the account's value of that type becomes the cash-flow assist.
 */
public class CashFLowItemFlexValueGetter {

	/** The cash-flow assist group id for the item, or 0 when the item has no assist or the account no value for it. */
	public long getFromAccountFlexValueJson(FlexValueJson accountAssgrpValue, long cashflowItemId) {
		// An id of 0 means no cash-flow item, so nothing is loaded.
		if (cashflowItemId == 0L) {
			return 0L;
		}
		DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(cashflowItemId, "gl_cashflowitem");
		if (item == null || !item.getBoolean("isassist")) {
			return 0L;
		}
		String flexField = item.getString("assisttype.flexfield");
		// An assist type without a flex field gives 0. So does an account group with no value in
		// that field.
		Object value = flexField == null ? null : accountAssgrpValue.getValue(flexField);
		// The group holds only this one field and its value.
		return value == null ? 0L : FlexUtils.saveFlexData(Collections.singletonMap(flexField, value));
	}
}
