/*
 * Parses an HTTP Range header value such as "bytes=0-499, 500-, -200" into inclusive byte ranges
 * measured against a known resource size. Each range keeps its first byte, last byte and the total
 * size. parseRangeHeader splits the header on commas and reads each spec as a full, open-ended or
 * suffix range. It clamps or drops ranges that run past the end and throws on malformed specs.
 * length() then gives the number of bytes each range covers.
 */
package dalveza.portfolio.util;

import java.util.ArrayList;
import java.util.List;

public class ByteRange {

    private long first;
    long last;
    long total;

    public ByteRange(long firstByteIndex, long lastByteIndex, long totalBytes) {
        first = firstByteIndex;
        last = lastByteIndex;
        total = totalBytes;
    }

    public long first() {
        return first;
    }

    public long last() {
        return last;
    }

    public long total() {
        return total;
    }

    /**
     * Both ends are inclusive, so first 0 and last 499 give 1 + 499 = 500 bytes.
     */
    public long length() {
        return 1 + (last - first);
    }

    private static void throwInvalidRangesSpecifier(String spec) throws Exception {
        throw new Exception("invalid ranges specifier " + spec);
    }

    public static ByteRange[] parseRangeHeader(String header, long totalBytes) throws Exception {
        // A zero or negative size returns an empty array before the header is looked at, so no
        // header text causes an exception in that case.
        if (totalBytes <= 0) {
            return new ByteRange[0];
        }
        List<ByteRange> result = new ArrayList<>();
        //let's only support bytes
        String kPrefix = "bytes=";
        // Only the bytes unit is accepted; any other unit, or a missing prefix, is rejected.
        if (!header.startsWith(kPrefix)) {
            throw new Exception("not a byte range");
        }
        header = header.substring(kPrefix.length()).trim();
        int pos;
        // Each pass takes one comma-separated spec off the front of header, and the last spec sets
        // header to empty so the loop ends. Example: "bytes=0-499, 500-" with total 1000 yields
        // 0..499 and 500..999.
        while (header.length() > 0) {
            pos = header.indexOf(',');
            String spec = header;
            if (pos != -1) {
                spec = header.substring(0, pos).trim();
                header = header.substring(pos + 1).trim();
            } else {
                header = "";
            }
            pos = spec.indexOf('-');
            if (pos == -1) {
                throwInvalidRangesSpecifier(spec);
            }
            String firstText = spec.substring(0, pos);
            String lastText = spec.substring(pos + 1);
            // These are the defaults for an omitted side: the start of the resource and its last
            // byte. Non-numeric text makes Long.parseLong throw NumberFormatException rather than
            // the invalid-spec exception.
            long firstByte = 0;
            long lastByte = totalBytes - 1;
            if (firstText.length() > 0) {
                firstByte = Long.parseLong(firstText);
                if (firstByte < 0) {
                    throwInvalidRangesSpecifier(spec);
                }
            }
            if (lastText.length() > 0) {
                lastByte = Long.parseLong(lastText);
                if (lastByte < 0) {
                    throwInvalidRangesSpecifier(spec);
                }
            }
            if (firstText.length() > 0 && lastText.length() > 0) {
                // presence of first and last byte position
                if (firstByte > lastByte) {
                    throwInvalidRangesSpecifier(spec);
                }
                // A range starting at or past the end is dropped without error. An end past the
                // resource is clamped, so "900-2000" with total 1000 becomes 900..999.
                if (firstByte < totalBytes) {
                    lastByte = lastByte < totalBytes ? lastByte : totalBytes - 1;
                    result.add(new ByteRange(firstByte, lastByte, totalBytes));
                }
            } else if (firstText.length() > 0) {
                // presence of first byte position and absence of last byte position
                if (firstByte < totalBytes) {
                    result.add(new ByteRange(firstByte, lastByte, totalBytes));
                }
            } else if (lastText.length() > 0) {
                // absence of first byte position and presence of last byte position
                // last bytes syntax
                firstByte = totalBytes - lastByte;
                // The suffix form counts back from the end: "-200" with total 1000 starts at 800.
                // A suffix longer than the resource is floored at 0, so the whole resource is
                // returned.
                if (firstByte < 0) {
                    firstByte = 0;
                }
                result.add(new ByteRange(firstByte, totalBytes - 1, totalBytes));
            } else {
                // A bare "-" has neither position and is rejected.
                throwInvalidRangesSpecifier(spec);
            }
        }
        return result.toArray(new ByteRange[0]);
    }
}
