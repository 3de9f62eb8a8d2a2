package com.ibm.mq.jms;

/**
 * Stand-in for WebSphere MQ's queue connection factory: see MQConnectionFactory.
 */
public class MQQueueConnectionFactory extends MQConnectionFactory {
}
