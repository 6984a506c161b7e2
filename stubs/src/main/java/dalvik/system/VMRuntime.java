/*
 * Compile-time stand-in for the firmware's dalvik.system.VMRuntime: only the members that the
 * library uses, the firmware's garbage collection pause among them. It precedes android-all when
 * compiling; at run time the platform's class is used.
 */
package dalvik.system;

public final class VMRuntime {

    private static final VMRuntime THE_ONE = new VMRuntime();

    private long mGcDisabledUntil;

    public static VMRuntime getRuntime() {
        return THE_ONE;
    }

    /** Holds off garbage collection for the given milliseconds. */
    public synchronized void disableGcInRange(int range) {
        mGcDisabledUntil = System.currentTimeMillis() + range;
    }

    /** Lets garbage collection run again, at once if {@code collect}. */
    public synchronized void restoreGc(boolean collect) {
        mGcDisabledUntil = 0;
        if (collect) {
            System.gc();
        }
    }
}
