/*
 * Pools Object[] row arrays per RowMeta in a thread-local map, so rows can reuse arrays rather
 * than allocate new ones. Each thread must call openStorage for a meta before useOne or recycleOne
 * for that meta, and the first openStorage per meta fixes its cap. useOne hands out a queued
 * array, and recycleOne nulls a row's values and queues its array back. The constructor registers
 * the instance as a closeable of the current ThreadContext.
 */
package kd.fi.gl.report.export;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.env.ThreadContext;
import kd.bos.dataentity.Tuple;

/**
 * 行对象缓存池，循环使用行数组以替换 new 操作，减少gc消耗。
 */
public class RecyclableRowStorage implements Closeable {

	//每个rowMeta对应一个缓存队列及其最大容量
	private static final ThreadLocal<Map<RowMeta, Tuple<Queue<Object[]>, Integer>>> storages = new ThreadLocal<>();

	//需要确保该对象必须创建在excel导出线程中，这样线程close时自动归还内存
	public RecyclableRowStorage() {
		ThreadContext.getCurrent().addCloseable(this);
	}

	public void openStorage(RowMeta rowMeta, int maxSize) {
		if (storages.get() == null) {
			storages.set(new HashMap<>(4));
			ThreadContext.getCurrent().addCloseable(new RecyclableRowStorage());
		}
		storages.get().computeIfAbsent(rowMeta, k -> new Tuple<>(new LinkedList<>(), maxSize));
	}


	public Object[] useOne(RowMeta rowMeta) {
		if (!storages.get().containsKey(rowMeta)) {
			throw new IllegalStateException("storage not open yet.");
		}
		Queue<Object[]> storage = storages.get().get(rowMeta).item1;
		if (storage.isEmpty()) {
			// An empty queue first gets a fresh array sized to the field count, so the poll below
			// never yields null.
			storage.offer(new Object[rowMeta.getFieldCount()]);
		}
		return storage.poll();
	}


	public void recycleOne(AbstractRow row) {
		if (!storages.get().containsKey(row.getRowMeta())) {
			throw new IllegalStateException("storage not open yet.");

		}
		Tuple<Queue<Object[]>, Integer> tuple = storages.get().get(row.getRowMeta());
		// Arrays are queued back only while the queue size is at most the cap.
		if (tuple.item1.size() <= tuple.item2) {
			//要回收对象，必须将原中的对象引用清空
			Arrays.fill(row.values(), null);
			tuple.item1.offer(row.values());
		}
	}

	@Override
	public void close() {
		// Clears only the calling thread's map, so it must run on the thread that opened the
		// storages. A thread that opened none has no map to clear.
		if (storages.get() != null) {
			storages.get().clear();
		}
	}



}
