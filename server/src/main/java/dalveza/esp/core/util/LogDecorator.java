/*
 * Shared singleton whose only job here is to wipe the current thread's log4j MDC map.
 */
package dalveza.esp.core.util;

import org.apache.log4j.MDC;

/**
 * Per-thread details added to log lines, kept in the log4j MDC. A service call clears them when
 * it ends, so a pooled thread does not carry them into the next call.
 */
public class LogDecorator {
    private static LogDecorator instance = new LogDecorator();

    public static LogDecorator getInstance() {
        return instance;
    }

    public void clearDetailsForThread() {
        // Removes every MDC key for this thread, not only the keys this class set.
        MDC.clear();
    }
}
