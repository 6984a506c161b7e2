/*
 * Compile-time stand-in for the firmware's android.os.PowerManager: only the members that the
 * library uses, the firmware's CPU frequency locker among them. It precedes android-all when
 * compiling; at run time the platform's class is used, and HtcCpuCtrl comes from here.
 */
package android.os;

public final class PowerManager {

    /** Holds the CPU at a minimum frequency while acquired, up to a timeout. */
    public static final class HtcCpuCtrl {
        private final int mLevel;
        private final int mFrequency;
        private final String mTag;
        private long mHeldUntil;

        HtcCpuCtrl(int level, int frequency, String tag) {
            mLevel = level;
            mFrequency = frequency;
            mTag = tag;
        }

        public synchronized void acquire(int timeout) {
            mHeldUntil = SystemClock.uptimeMillis() + timeout;
        }

        public synchronized boolean isHeld() {
            return SystemClock.uptimeMillis() < mHeldUntil;
        }

        public synchronized void release() {
            mHeldUntil = 0;
        }

        @Override
        public String toString() {
            return "HtcCpuCtrl{" + mTag + " level=" + mLevel + " freq=" + mFrequency + "}";
        }
    }

    public HtcCpuCtrl newHtcCpuCtrl(int level, int frequency, String tag) {
        return new HtcCpuCtrl(level, frequency, tag);
    }
}
