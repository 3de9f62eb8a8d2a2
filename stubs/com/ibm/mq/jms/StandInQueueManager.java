package com.ibm.mq.jms;

import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for a WebSphere MQ queue manager: a non-persistent ActiveMQ broker on localhost port
 * 1414. One broker serves any queue manager name.
 */
public class StandInQueueManager {

    public static BrokerService start() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:" + MQConnectionFactory.PORT);
        broker.start();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        start().waitUntilStopped();
    }
}
