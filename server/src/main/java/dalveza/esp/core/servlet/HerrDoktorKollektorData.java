/*
 * Times a call per thread: setEjbEnterTime stores the wall-clock start in a ThreadLocal, and
 * setEjbExitTime reads and removes it, then logs the difference.
 */
package dalveza.esp.core.servlet;

import dalveza.esp.core.util.CoreServiceLog;

/**
 * Per-thread timing of EJB calls: the session bean marks when a call enters and leaves, and the
 * time spent is logged at debug level.
 */
public class HerrDoktorKollektorData {
    private static ThreadLocal<Long> ejbEnterTime = new ThreadLocal<Long>();

    public static void setEjbEnterTime() {
        ejbEnterTime.set(Long.valueOf(System.currentTimeMillis()));
    }

    public static void setEjbExitTime() {
        Long enterTime = ejbEnterTime.get();
        // Removing the value before logging means an exit without a matching enter, or a second
        // exit, logs nothing.
        ejbEnterTime.remove();
        if (enterTime != null) {
            CoreServiceLog.debug("EJB time: " + (System.currentTimeMillis() - enterTime.longValue()) + " msecs.");
        }
    }
}
