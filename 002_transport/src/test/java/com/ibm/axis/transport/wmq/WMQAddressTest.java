/*
 * Checks how WMQAddress parses wmq: URIs and writes them back with getWmqURI. That covers a full
 * URI with every attribute, the default filled in for a short one, and the error message for each
 * kind of malformed input.
 */
package com.ibm.axis.transport.wmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WMQAddressTest {

    @Test
    public void fullUriIsWrittenBackAsParsed() throws Exception {
        WMQAddress address = new WMQAddress();
        // The clientConnection value is quoted because it contains parentheses.
        address.setWmqURI("wmq:SOAP.REQUEST@QMGR1?replyToQueue=SOAP.REPLY,connectQueueManager=QMGR2,timeout=30,"
                + "clientChannel=SYSTEM.DEF.SVRCONN,clientTransport=tcp,clientConnection='mqhost(1414)'");

        // The write-back matches the input except that the quotes around clientConnection's value
        // are gone.
        assertEquals("wmq:SOAP.REQUEST@QMGR1?replyToQueue=SOAP.REPLY,connectQueueManager=QMGR2,timeout=30,"
                + "clientChannel=SYSTEM.DEF.SVRCONN,clientTransport=tcp,clientConnection=mqhost(1414)",
                address.getWmqURI());
    }

    @Test
    public void shortQueueAndManagerNamesAreParsed() throws Exception {
        WMQAddress address = new WMQAddress();
        address.setWmqURI("wmq:Q@QM");

        // With no replyToQueue given, the written-back URI carries the default
        // MQSOAP.RESPONSE.QUEUE.
        assertEquals("wmq:Q@QM?replyToQueue=MQSOAP.RESPONSE.QUEUE", address.getWmqURI());
    }

    @Test
    public void malformedUrisAreRejected() {
        assertRejected("mq:SOAP.REQUEST", "Invalid URL Prefix");
        assertRejected("wmq:@QMGR1", "No request queue specified");
        assertRejected("wmq:SOAP.REQUEST@@", "No request queue manager specified");
        // A trailing @ with nothing after it is reported as a missing token, while @@ counts as an
        // empty queue manager name.
        assertRejected("wmq:SOAP.REQUEST@", "Missing token");
        assertRejected("wmq:SOAP.REQUEST?colour=red", "Invalid attribute name 'colour'");
        assertRejected("wmq:SOAP.REQUEST?timeout=soon", "Invalid timeout value 'soon'");
        // A client attribute given without the others is rejected; the expected text keeps the
        // exception message's spelling.
        assertRejected("wmq:SOAP.REQUEST?clientChannel=SYSTEM.DEF.SVRCONN", "cannot be defined seperately");
    }

    private static void assertRejected(String uri, String message) {
        try {
            new WMQAddress().setWmqURI(uri);
            fail("accepted " + uri);
        } catch (WMQAddressException e) {
            // Only a fragment of the message has to match, and the full message is shown when it
            // does not.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
