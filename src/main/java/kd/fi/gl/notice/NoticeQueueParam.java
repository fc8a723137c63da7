package kd.fi.gl.notice;

import java.util.Set;

/**
 * A message of the notice queue: what happened (e.g. "designate_cf") and to which vouchers.
 */
public class NoticeQueueParam {

	private final String type;
	private final Set<Long> voucherIds;

	public NoticeQueueParam(String type, Set<Long> voucherIds) {
		this.type = type;
		this.voucherIds = voucherIds;
	}

	public String getType() {
		return type;
	}

	public Set<Long> getVoucherIds() {
		return voucherIds;
	}
}
