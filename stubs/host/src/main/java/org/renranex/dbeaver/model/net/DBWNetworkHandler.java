/* Host platform stand-in: a network handler (tunnel, proxy) opened for a connection. */
package org.renranex.dbeaver.model.net;

public interface DBWNetworkHandler {
}
