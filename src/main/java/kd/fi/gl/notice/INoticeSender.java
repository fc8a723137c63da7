package kd.fi.gl.notice;

import java.util.List;

/**
 * 通知单预置接口：平台在凭证保存、删除等操作后以凭证ID调用
 */
public interface INoticeSender {

	/**
	 * @param voucherIds 凭证ID
	 * @return 保存的通知单数量
	 */
	int send(List<Long> voucherIds);
}
