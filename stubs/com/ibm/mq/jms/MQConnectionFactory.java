package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stand-in for WebSphere MQ's JMS connection factory, which cannot be had here. It hands on to
 * ActiveMQ: client mode (transport type 1) connects to the stand-in queue manager on the host
 * name given, port 1414; bindings mode (type 0, the default) needs a local queue manager's native
 * library, which no machine here has, so it fails as MQ's own classes do without it.
 */
public class MQConnectionFactory extends ActiveMQConnectionFactory {

    /** MQ's default listener port, where the stand-in queue manager listens. */
    public static final int PORT = 1414;

    private String queueManager;
    private int transportType = 0;
    private String hostName = "localhost";
    private String channel;

    public void setQueueManager(String queueManager) {
        this.queueManager = queueManager;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public QueueConnection createQueueConnection() throws JMSException {
        if (transportType != 1) {
            throw new UnsatisfiedLinkError("no native library for a bindings connection to queue manager '" + queueManager + "'");
        }
        setBrokerURL("tcp://" + hostName + ":" + PORT);
        return super.createQueueConnection();
    }
}
