package com.ibm.axis.transport.http;

import com.ibm.mq.ma0r.util.Killme;

import org.apache.axis.transport.http.SimpleAxisServer;

/**
 * Simple server with Mq KillMe ready.
 *
 * Main class which simply calls Axis's SimpleAxisServer main after starting the KillMe
 * listener.
 */
public class SimpleAxisServerX {

    /**
     * Start the server.  Usage is the same as the Apache AXIS SimpleAxisServer class.
     */
    public static void main(String[] args) {
        System.out.println("Starting standalone HTTP server for Axis");
        // Created before control passes to SimpleAxisServer.main, so it exists for the server's
        // whole run; args pass through unchanged.
        new Killme(9976);
        SimpleAxisServer.main(args);
    }

}
