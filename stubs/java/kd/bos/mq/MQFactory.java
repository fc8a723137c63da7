// Stand-in for the platform's message queues: a publisher records each message with its region and queue for
// the launcher and tests.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();
    private static final List<Object[]> PUBLISHED = new ArrayList<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                synchronized (PUBLISHED) {
                    PUBLISHED.add(new Object[] { region, queue, message });
                }
            }

            @Override
            public void close() {
            }
        };
    }

    /** The messages published so far: region, queue, message. */
    public static List<Object[]> getPublished() {
        synchronized (PUBLISHED) {
            return new ArrayList<>(PUBLISHED);
        }
    }

    public static void clear() {
        synchronized (PUBLISHED) {
            PUBLISHED.clear();
        }
    }
}
