/*
 * Exposes static native entry points for calls, assets and starting or stopping a session. The
 * static initializer binds them to the native side when the class loads, and touch forces that
 * load. proxyProtector wraps a Protector held by the native side under a reference number tracked
 * through Seq.
 */
package api;

import go.Seq;

public abstract class Api {
    private Api() {} // uninstantiable
    
    // calling this forces the class, and with it the native side, to initialize
    public static void touch() {}
    
    private static native void _init();
    
    static {
        // Seq is touched first so that it is initialized before _init is called.
        Seq.touch();
        _init();
    }

    public static native String api(String m, String args);

    public static native byte[] asset(String path);

    public static native byte[] mustAsset(String path);

    public static native void restoreAsset(String dir, String path);

    public static native void restoreAssets(String dir, String prefix);

    /**
     * ToyVpnService passes a descriptor it has already detached, so the native side is its only
     * owner.
     */
    public static native void start(String config, long fd, Protector protector);

    public static native void stop();
    public static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        /**
         * Registers this proxy with Seq under refnum on construction; incRefnum adds a reference
         * and returns the same number.
         */
        public proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        @Override
        public native void protectFD(long fd);
    }
    
}
