// Stand-in for the implementation of the authentication proxy API.
package proxyimpl;

import proxy.ProxyApiInterface;

public class ProxyApiImpl implements ProxyApiInterface {
}
