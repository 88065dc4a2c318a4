/*
 * Pairs one parsed media box with the resource it was read from. The box can be written out whole
 * or as a byte range, and the resource closed afterwards.
 */
package dalveza.portfolio.util;

import com.coremedia.iso.boxes.Box;

import java.io.Closeable;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;

/**
 * One top-level box of a video being streamed; byte ranges are counted from its start.
 */
public class DataBlob {

	private Box box;
	private Closeable source;

	public DataBlob(Box box, Closeable source) {
		this.box = box;
		this.source = source;
	}

	public long byteSize() {
		return box.getSize();
	}

	public void write(OutputStream os) throws IOException {
		box.getBox(Channels.newChannel(os));
	}

	/**
	 * Writes the bytes from..to (both included) of this blob.
	 */
	public void write(OutputStream os, final long from, final long to) throws IOException {
		box.getBox(Channels.newChannel(new FilterOutputStream(os) {
			long position = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Trace for from=100, to=199: a 64-byte chunk at position 64 writes its bytes 36
				// to 63. The chunk at 128 writes all 64, and the one at 192 writes 8, giving 100
				// bytes in all.
				long first = Math.max(from, position);
				long last = Math.min(to + 1, position + len);
				if (first < last)
					out.write(b, off + (int) (first - position), (int) (last - first));
				position += len;
			}
		}));
	}

	public void close() throws IOException {
		source.close();
	}
}
