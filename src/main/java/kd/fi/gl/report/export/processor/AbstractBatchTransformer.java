/*
 * Buffers items into batches and hands each batch to the subclass's process. The results are
 * pushed one by one into the next transformer, so a chain streams data in stages. fireFinished
 * drains the rest and then cascades down the chain.
 */
package kd.fi.gl.report.export.processor;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量转换器：按批次缓存输入，整批交给 process，输出传给处理链中的下一个转换器。
 * A full batch is processed only when the next item arrives, so the batch processed at the end of
 * the input is known to be the last one.
 */
public abstract class AbstractBatchTransformer<I, O> {

    private final int batchSize;
    private final List<I> batch;
    private BatchProcessorChain<?, ?> ownedChain;
    private AbstractBatchTransformer<O, ?> next;
    private I lastItemOfPreBatch;
    private boolean lastBatchFlag;

    protected AbstractBatchTransformer(int batchSize) {
        this.batchSize = batchSize;
        this.batch = new ArrayList<>(batchSize);
    }

    protected abstract List<O> process(List<I> batch);

    public void accept(I item) throws Exception {
        // Flushing before the add means a full batch waits for one more item: with batchSize 2 and
        // items a, b, c, adding c processes [a, b].
        if (batch.size() >= batchSize) {
            flush();
        }
        batch.add(item);
    }

    private void flush() throws Exception {
        // Set before process runs, so during process it holds the last item of the batch being
        // processed, or null for an empty batch.
        lastItemOfPreBatch = batch.isEmpty() ? null : batch.get(batch.size() - 1);
        List<O> output = process(new ArrayList<>(batch));
        batch.clear();
        if (next != null && output != null) {
            for (O item : output) {
                next.accept(item);
            }
        }
    }

    /**
     * 输入结束：剩余数据作为最后一批处理（无数据时也处理空批次），再通知下一个转换器
     */
    public void fireFinished() throws Exception {
        // Set before the final flush so process can tell it is handling the last batch. The
        // downstream transformer is told only after this stage's output has reached it.
        lastBatchFlag = true;
        flush();
        if (next != null) {
            next.fireFinished();
        }
    }

    public void reset() {
        batch.clear();
        lastItemOfPreBatch = null;
        lastBatchFlag = false;
    }

    public BatchProcessorChain<?, ?> getOwnedChain() {
        return ownedChain;
    }

    void setOwnedChain(BatchProcessorChain<?, ?> ownedChain) {
        this.ownedChain = ownedChain;
    }

    void setNext(AbstractBatchTransformer<O, ?> next) {
        this.next = next;
    }

    public I getLastItemOfPreBatch() {
        return lastItemOfPreBatch;
    }

    public boolean isLastBatchFlag() {
        return lastBatchFlag;
    }
}
