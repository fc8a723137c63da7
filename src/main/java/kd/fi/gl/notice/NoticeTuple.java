/*
 * Pairs the send and receive notices of one voucher entry, as batchGetNoticesByVoucherIds builds
 * them; a side without a notice stays null.
 */
package kd.fi.gl.notice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同一凭证分录的一对通知单：发送方和接收方，任一方都可能缺失
 */
public class NoticeTuple {

	private DynamicObject sendNotice;

	private DynamicObject receiveNotice;

	public DynamicObject getSendNotice() {
		return sendNotice;
	}

	public void setSendNotice(DynamicObject sendNotice) {
		this.sendNotice = sendNotice;
	}

	public DynamicObject getReceiveNotice() {
		return receiveNotice;
	}

	public void setReceiveNotice(DynamicObject receiveNotice) {
		this.receiveNotice = receiveNotice;
	}
}
