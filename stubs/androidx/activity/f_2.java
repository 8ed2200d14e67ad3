// Stand-in for the androidx.activity helper that NoOptionsClientFactory hands its options to: keeps
// the last object handed to it.
package androidx.activity;

public final class f_2 {
    public static Object last;

    private f_2() {
    }

    public static void a(Object value) {
        last = value;
    }
}
