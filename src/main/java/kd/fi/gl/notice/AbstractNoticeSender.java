/*
 * Base for notice senders: send delegates to the subclass's excuteSend and rethrows any exception
 * unchanged.
 */
package kd.fi.gl.notice;

import java.util.List;

/**
 * 通知单预置抽象类
 */
public abstract class AbstractNoticeSender implements INoticeSender {
	@Override
	public int send(List<Long> voucherIds) {
		try {
			return excuteSend(voucherIds);
		} catch (Exception e) {
			throw e;
		}
	}

	public abstract int excuteSend(List<Long> voucherIds);
}
