package com.ibm.axis.transport.wmq;

import com.ibm.mq.jms.MQQueueConnectionFactory;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

/**
 * Attempt to encapsulate creation of WMQ JMS connections.
 * <p>
 * This will try and create a WMQ JMS server-mode (bindings) connection and fail over to a client-mode connection if
 * that fails.
 */
public final class MQJMSConnectionFactory {

    private static final String DEFAULT_CLIENT_TRANSPORT = "tcp";

    /**
     * Null leaves the queue manager unset on the factory; any other value is passed to it as
     * given.
     */
    private String queueManager =  null;

    private String clientChannel = "SYSTEM.DEF.SVRCONN";

    /**
     * Must not be null when the client fallback runs, because it is compared with equalsIgnoreCase
     * there.
     */
    private String clientTransport = DEFAULT_CLIENT_TRANSPORT;
    private String clientConnection =  "localhost";

    /**
     * Create a new queue connection.
     * <p>
     * This will first attempt to use bindings mode to return a locally connected queue manager.
     */
    public QueueConnection createQueueConnection()  throws JMSException{

        // One factory serves both attempts. Host, channel and transport are only set after
        // bindings mode fails, so a bindings connection never sees them.
        MQQueueConnectionFactory factory = new MQQueueConnectionFactory();

        // Use the named queue manager if one is specified
        if (queueManager != null) {
            factory.setQueueManager(queueManager);
        }

        QueueConnection connection = null;

        // First try a bindings connection
        try {
            // Only UnsatisfiedLinkError and NoClassDefFoundError lead to the client fallback. A
            // JMSException from the bindings attempt goes to the caller and client mode is not
            // tried.
            connection = factory.createQueueConnection();

            System.out.println("Using WebSphere MQ bindings connection");
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            // Bindings not available, fall back to client mode below
        }

        // Any transport other than "tcp" (any case) keeps the factory's own transport type; only
        // host and channel are changed.
        if (connection == null) {
            // Fall over to a client connection
            if (getClientTransport().equalsIgnoreCase("tcp")) {
                // 1 = client TCP/IP transport
                factory.setTransportType(1);
            }
            factory.setHostName(getClientConnection());
            factory.setChannel(getClientChannel());

            // A failure in client mode is thrown to the caller.
            connection = factory.createQueueConnection();
            System.out.println("Using WebSphere MQ client connection");
        }
        return connection;
    }

    public String getClientChannel() {
        return clientChannel;
    }

    public String getClientConnection() {
        return clientConnection;
    }

    public String getClientTransport() {
        return clientTransport;
    }

    public void setClientChannel(String clientChannel) {
        this.clientChannel = clientChannel;
    }

    public void setClientConnection(String clientConnection) {
        this.clientConnection = clientConnection;
    }

    public void setClientTransport(String clientTransport) {
        this.clientTransport = clientTransport;
    }

    public String getQueueManager() {
        return queueManager;
    }

    public void setQueueManager(String queueManager) {
        this.queueManager = queueManager;
    }

}
