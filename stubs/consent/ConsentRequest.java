// Stand-in for the consent service's update request: an empty request built by its Builder.
package consent;

public class ConsentRequest {

    public static class Builder {
        public ConsentRequest build() {
            return new ConsentRequest();
        }
    }
}
