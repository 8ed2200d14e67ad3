// Stand-in for the authentication proxy API interface.
package proxy;

public interface ProxyApiInterface {
}
