package com.ibm.mq.jms;

/**
 * Stand-in for WebSphere MQ's JMS destination: it keeps the target client it is given (0 a JMS
 * client, 1 a non-JMS MQ application). The destinations ActiveMQ hands out are not of this type.
 */
public class MQDestination {

    private int targetClient = 0;

    public void setTargetClient(int targetClient) {
        this.targetClient = targetClient;
    }
}
