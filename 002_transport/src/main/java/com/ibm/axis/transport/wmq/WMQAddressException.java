package com.ibm.axis.transport.wmq;

/**
 * URL syntax error for WMQ URLs.
 *
 */
public class WMQAddressException extends Exception {

    /**
     * Constructs the exception with no description.
     */
   public WMQAddressException() {
        super();
    }

    /**
     * Constructs the exception using the specified String as the description.
     */
    public WMQAddressException(String msg) {
        // Thrown by WMQAddress for parse and validation failures; the message is the only detail
        // it carries.
        super(msg);
    }

}
