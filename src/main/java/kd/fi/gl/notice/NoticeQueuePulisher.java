package kd.fi.gl.notice;

import kd.bos.db.tx.TX;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Publishes notice-queue messages, from which the notice senders build the vouchers' notices.
 */
public class NoticeQueuePulisher {

	private static final String REGION = "fi";
	private static final String QUEUE = "kd.fi.gl.notice";

	/** Publishes the message once the current transaction has committed, so only saved vouchers are announced. */
	public void pulishAfterTx(NoticeQueueParam param) {
		TX.addCommitListener(() -> pulish(param));
	}

	private static void pulish(NoticeQueueParam param) {
		MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
		try {
			publisher.publish(param);
		} finally {
			publisher.close();
		}
	}
}
