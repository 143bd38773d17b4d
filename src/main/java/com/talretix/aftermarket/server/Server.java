/*
 * An empty class whose no-argument constructor does nothing.
 */
package com.talretix.aftermarket.server;

public class Server {

    public Server() {
    }
}
