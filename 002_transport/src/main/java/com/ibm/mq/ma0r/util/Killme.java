package com.ibm.mq.ma0r.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Kill port for automated stop.
 * <p>
 * Listens on the given port of the loopback interface from construction on. The first connection
 * to it runs the cleanup, if any, and ends the program with status 0. The listening thread is a
 * daemon, so it does not keep the program alive by itself.
 */
public class Killme implements Runnable {

    private final ServerSocket serverSocket;

    private final KillCleanup cleanup;

    public Killme(int port) {
        this(port, null);
    }

    public Killme(int port, KillCleanup cleanup) {
        this.cleanup = cleanup;
        try {
            serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on kill port " + port, e);
        }
        Thread th = new Thread(this, "Killme " + port);
        th.setDaemon(true);
        th.start();
    }

    public void run() {
        try {
            serverSocket.accept();
        } catch (IOException e) {
            return;
        }
        if (cleanup != null) {
            cleanup.cleanup();
        }
        System.exit(0);
    }

}
