// Stand-in for the Play services API exception: the failure a sign-in task carries.
package api;

public class ApiCallException extends Exception {
    public ApiCallException(String message) {
        super(message);
    }
}
