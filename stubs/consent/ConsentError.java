// Stand-in for the consent service's error: code and message of a failed update or form (the
// stand-in never fails, so none is ever made).
package consent;

public interface ConsentError {
    int getCode();

    String getMessage();
}
