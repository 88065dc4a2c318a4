/*
 * Schedules work items from several named sub-queues onto a limited number of run slots. Producers
 * add items, and worker threads block in getNext until a slot is free and some sub-queue offers an
 * item. Each worker must then call finalizeItem, or the slot stays taken. All state is guarded by
 * this object's monitor, and every change that could let a waiting worker proceed calls notifyAll.
 */
package dalveza.portfolio.util;

import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Named sub-queues of work items served in turn to a pool of threads. At most maxThreads items
 * run at once, and items of low-priority sub-queues take at most a set percent of them. An item
 * counts in its sub-queue's size from being added until it is finalized.
 */
public class MultiQueue {

	/**
	 * A unit of work. Items with the same hashId are queued once per sub-queue.
	 */
	public static abstract class QueueItem {
		private String subqueue;
		private boolean lowPriority;
		private long retryPeriod = 0;

		public abstract String type();

		public abstract void execute();

		public abstract String hashId();

		public String getSubqueue() {
			return subqueue;
		}

		/** Milliseconds after which the item asks to run again; 0 for never. */
		public long retryPeriod() {
			return retryPeriod;
		}

		public void setRetryPeriod(long retryPeriod) {
			this.retryPeriod = retryPeriod;
		}

		/** The item to queue for a retry. */
		public QueueItem retryItem() {
			return this;
		}

		/** Called when the item is put in a queue. */
		public void onAddToQueue() {
		}
	}

	/**
	 * Counts of items started and finished, with the time spent running them.
	 */
	public static class UtilizationStatistics {
		/**
		 * Start times keyed by item. An item finalized without a recorded start still adds to
		 * itemsFinalized, but not to totalTime.
		 */
		private Map<QueueItem, Long> started = new HashMap<QueueItem, Long>();
		public long itemsExecuted = 0;
		public long itemsFinalized = 0;
		public long totalTime = 0;

		public synchronized void onItemExecute(QueueItem item) {
			itemsExecuted++;
			started.put(item, Long.valueOf(System.currentTimeMillis()));
		}

		public synchronized void onItemFinalize(QueueItem item) {
			itemsFinalized++;
			Long start = started.remove(item);
			if (start != null)
				totalTime += System.currentTimeMillis() - start.longValue();
		}
	}

	private static class Subqueue {
		LinkedList<QueueItem> pending = new LinkedList<QueueItem>();
		/**
		 * Holds the hashIds of pending items only. Once an item is taken to run, another item with
		 * the same hashId can be queued again.
		 */
		Set<String> pendingIds = new HashSet<String>();
		List<QueueItem> running = new ArrayList<QueueItem>();
	}

	public UtilizationStatistics utilizationStatistics = new UtilizationStatistics();

	private LinkedHashMap<String, Subqueue> subqueues = new LinkedHashMap<String, Subqueue>();
	private int maxThreads;
	/**
	 * 100 lets low-priority items use every slot.
	 */
	private int maxLowPriorityThreadPercent = 100;
	private int executing = 0;
	private int lowPriorityExecuting = 0;
	/**
	 * Index of the sub-queue to try first. It may exceed the count after a sub-queue is removed,
	 * which the modulo in takeNext absorbs.
	 */
	private int nextSubqueue = 0;

	public MultiQueue(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public synchronized int getMaxThreads() {
		return maxThreads;
	}

	/**
	 * Lowering the limit does not stop running items; getNext waits until executing drops below
	 * the new value.
	 */
	public synchronized void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
		notifyAll();
	}

	public synchronized void setMaxLowPriorityThreadPercent_(int percent) {
		maxLowPriorityThreadPercent = percent;
		notifyAll();
	}

	/**
	 * @return false if the sub-queue already exists
	 */
	public synchronized boolean createSubqueue(String name) {
		if (subqueues.containsKey(name))
			return false;
		subqueues.put(name, new Subqueue());
		return true;
	}

	/**
	 * Drops the sub-queue and its waiting items. @return false if there was none
	 */
	public synchronized boolean destroySubqueue(String name) {
		// Items of this sub-queue that are still running can be finalized later; finalizeItem then
		// only updates the counters.
		return subqueues.remove(name) != null;
	}

	public synchronized int getNumberOfSubqueues() {
		return subqueues.size();
	}

	/**
	 * Appends the items, creating the sub-queue if needed.
	 * @return the number of items added; an item already waiting is not added again
	 */
	public synchronized int addToSubqueue(String name, Collection<QueueItem> items, boolean lowPriority) throws EspException {
		// A false return for an existing sub-queue is ignored, so the items are appended to it.
		createSubqueue(name);
		return add(name, items, lowPriority, false);
	}

	/**
	 * Puts the items at the head of an existing sub-queue.
	 */
	public synchronized int addToFrontOfSubqueue(String name, Collection<QueueItem> items, boolean lowPriority) throws EspException {
		if (!subqueues.containsKey(name))
			throw new EspException("no subqueue " + name);
		return add(name, items, lowPriority, true);
	}

	private int add(String name, Collection<QueueItem> items, boolean lowPriority, boolean atFront) {
		Subqueue q = subqueues.get(name);
		int added = 0;
		for (QueueItem item : items) {
			// Set.add returns false for an id that is already pending, so that item is skipped and
			// not counted.
			if (!q.pendingIds.add(item.hashId()))
				continue;
			item.subqueue = name;
			item.lowPriority = lowPriority;
			// Inserting at position added keeps the batch's own order at the head: pending [x]
			// plus front batch [a,b] gives [a,b,x].
			if (atFront)
				q.pending.add(added, item);
			else
				q.pending.add(item);
			item.onAddToQueue();
			added++;
		}
		if (added > 0)
			notifyAll();
		return added;
	}

	/**
	 * Waits for an item that may run now and takes it from its sub-queue.
	 */
	public synchronized QueueItem getNext() throws InterruptedException {
		for (;;) {
			// With every slot busy the sub-queues are not scanned at all. wait() releases the
			// monitor until an add, finalizeItem or a limit change calls notifyAll, and the loop
			// re-checks afterwards.
			if (executing < maxThreads) {
				QueueItem item = takeNext();
				if (item != null)
					return item;
			}
			wait();
		}
	}

	// sub-queues are served in turn
	private QueueItem takeNext() {
		String[] names = subqueues.keySet().toArray(new String[0]);
		// Example: 8 threads at 25 percent allow 2 low-priority items. 3 threads at 10 percent
		// compute 0, which is raised to 1 so the cap never shuts low-priority items out entirely.
		int maxLowPriority = Math.max(1, maxThreads * maxLowPriorityThreadPercent / 100);
		for (int i = 0; i < names.length; i++) {
			int index = (nextSubqueue + i) % names.length;
			Subqueue q = subqueues.get(names[index]);
			// Only the head item is checked. A low-priority head over its cap blocks its whole
			// sub-queue for this pass, even if normal items follow it.
			if (q.pending.isEmpty() || (q.pending.getFirst().lowPriority && lowPriorityExecuting >= maxLowPriority))
				continue;
			QueueItem item = q.pending.removeFirst();
			q.pendingIds.remove(item.hashId());
			q.running.add(item);
			executing++;
			if (item.lowPriority)
				lowPriorityExecuting++;
			// The next call starts after the sub-queue just served, giving each non-empty
			// sub-queue a turn in insertion order.
			nextSubqueue = index + 1;
			return item;
		}
		return null;
	}

	/**
	 * Marks an item taken by getNext as done.
	 */
	public synchronized void finalizeItem(String name, QueueItem item) {
		// The counters are released even when the sub-queue has been destroyed, so the slot is
		// freed either way.
		executing--;
		if (item.lowPriority)
			lowPriorityExecuting--;
		Subqueue q = subqueues.get(name);
		if (q != null)
			q.running.remove(item);
		notifyAll();
	}

	/**
	 * Items waiting or running in a sub-queue, of one type or (type null) of all.
	 */
	public synchronized long getSubqueueSize(String name, String type) {
		Subqueue q = subqueues.get(name);
		if (q == null)
			return 0;
		if (type == null)
			return q.pending.size() + q.running.size();
		long size = 0;
		for (QueueItem item : q.pending) {
			if (type.equals(item.type()))
				size++;
		}
		for (QueueItem item : q.running) {
			if (type.equals(item.type()))
				size++;
		}
		return size;
	}

	public synchronized long size() {
		long size = 0;
		for (Subqueue q : subqueues.values())
			size += q.pending.size() + q.running.size();
		return size;
	}
}
