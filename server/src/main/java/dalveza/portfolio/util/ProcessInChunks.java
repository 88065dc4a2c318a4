/*
 * Abstract driver that feeds an iterator's items to handleItem and flushes each full chunk through
 * processChunk, leaving subclasses to hold the chunk's state between those two calls.
 */
package dalveza.portfolio.util;

import java.util.Iterator;

/**
 * Hands items one by one to handleItem and calls processChunk after every chunkSize items,
 * and once more for a last partial chunk.
 */
public abstract class ProcessInChunks<T> {

	private int chunkSize;

	public ProcessInChunks(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public abstract void handleItem(T item) throws DamEspException;

	public abstract void processChunk() throws DamEspException;

	public void process(Iterator<T> iter) throws DamEspException {
		int count = 0;
		while (iter.hasNext()) {
			handleItem(iter.next());
			// With chunkSize 3 and 7 items, processChunk runs after items 3 and 6 and once more
			// for item 7. A chunkSize of 0 or less never matches, so everything goes to one final
			// call.
			if (++count == chunkSize) {
				processChunk();
				count = 0;
			}
		}
		// an empty last chunk is not processed
		if (count > 0)
			processChunk();
	}
}
