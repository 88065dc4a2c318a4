/*
 * Converts a System.nanoTime() start into elapsed seconds as a double; for example, a difference
 * of 1,500,000,000 ns gives 1.5.
 */
package dalveza.esp.core.util;

public class TimeUtils {
    /**
     * @param nanoTime an earlier value of System.nanoTime()
     */
    public static double secondsSinceNanoTime(Long nanoTime) {
        return (System.nanoTime() - nanoTime.longValue()) / 1.0e9;
    }
}
