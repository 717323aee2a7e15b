// Stand-in for gomobile's Java runtime go.Seq, which is generated beside a binding and served by
// no registry. It holds only the members that api.Api calls, and loads the native library gojni.
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    /** A Java object that stands for an object on the Go side, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    // Java proxies for Go objects, by refnum, kept reachable while the Go side refers to them
    private static final Map<Integer, Object> goRefs = new HashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    // calling this forces the class, and with it the native library, to load
    public static void touch() {}

    public static synchronized void trackGoRef(int refnum, Object proxy) {
        goRefs.put(refnum, proxy);
    }

    public static synchronized void incGoRef(int refnum, Object proxy) {
        goRefs.put(refnum, proxy);
    }
}
