// Stand-in for the connection callback types of the Play services client library.
package apiclient;

public final class Connections {
    private Connections() {
    }

    public interface ConnectionCallbacks {
    }

    public interface ConnectionFailedListener {
    }
}
