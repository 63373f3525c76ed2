/* Host platform stand-in: an open tunnel network handler and the implementation that carries it. */
package org.renranex.dbeaver.model.net;

public class DBWTunnel implements DBWNetworkHandler {

    private final Object implementation;

    public DBWTunnel(Object implementation) {
        this.implementation = implementation;
    }

    public Object getImplementation() {
        return implementation;
    }
}
