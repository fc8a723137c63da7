package kd.fi.gl.flex;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The values of an assist group as kept in gl_assist.assvals: JSON of flex field to value.
 */
public class FlexValueJson {

	private final Map<String, Object> values;

	public FlexValueJson(String assvalsJson) {
		this.values = StringUtils.isBlank(assvalsJson) ? Collections.emptyMap() : JSON.parseObject(assvalsJson);
	}

	/** The value of the flex field, or null when the group has none. */
	public Object getValue(String flexField) {
		return values.get(flexField);
	}
}
