package com.ibm.axis.transport.wmq;

/**
 * Constants for JMS Transport extensions.
 */
public class WMQConstants {

    /**
     * The queue destination type.
     */
    public static String MC_JMS_QUEUE = "queue";

    /**
     *  The topic destination type.
     */
    public static String MC_JMS_TOPIC = "topic";

    /**
     * Queue name property.
     */
    public static String MC_JMS_QUEUE_NAME = "transport.jms.queue";

    /**
     * Factory name property.
     */
    public static String MC_JMS_FACTORY_NAME = "transport.jms.factory";

    /**
     * Whether to use queue or topic.
     */
    public static String MC_JMS_QUEUE_MODE = "transport.jms.queue_mode";

    /**
     * Set as the transport name on each request's MessageContext in SimpleJMSListener.
     */
    public static String TRANSPORT_NAME = "wmq";

}
