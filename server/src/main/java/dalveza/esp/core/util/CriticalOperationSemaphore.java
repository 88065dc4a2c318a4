/*
 * Keeps one process-wide count of operations in progress, raised by enter and lowered by leave
 * through atomic updates, so concurrent threads do not lose changes.
 */
package dalveza.esp.core.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the service operations in progress. Each operation calls enter() before its
 * transaction and leave() after it; SystemManager.cleanDatabase leaves while it runs, so the
 * clean itself is not counted.
 */
public class CriticalOperationSemaphore {
    private static CriticalOperationSemaphore instance = new CriticalOperationSemaphore();

    private AtomicInteger operations = new AtomicInteger(0);

    public static CriticalOperationSemaphore getInstance() {
        return instance;
    }

    /**
     * Every enter needs exactly one leave, or the count stays off.
     */
    public void enter() {
        operations.incrementAndGet();
    }

    public void leave() {
        operations.decrementAndGet();
    }
}
