/*
 * Drives SimpleJMSListener directly over JMS. The listener reads SOAP.LISTENER.TEST, and call
 * sends each request from the test's own session with a temporary reply queue, then waits for the
 * answer. The cases check that text requests get text replies and bytes requests get UTF-8 bytes
 * replies. Each reply must carry the request's message ID as its correlation ID. A body that is
 * not XML still gets a fault reply, and a reply refused as persistent still arrives
 * non-persistent. The connection and session are opened once for all tests and closed after the
 * listener stops, with the broker last.
 */
package com.ibm.axis.transport.wmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.jms.StandInQueueManager;

import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.MutableBrokerFilter;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleJMSListenerTest {

    /** A getVersion request; the body's namespace names Axis's Version service. */
    static final String GET_VERSION = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "%s<soapenv:Body><ns1:getVersion xmlns:ns1=\"Version\"/></soapenv:Body></soapenv:Envelope>";

    private static BrokerService broker;
    private static SimpleJMSListener listener = new SimpleJMSListener();
    private static QueueConnection connection;
    private static QueueSession session;

    @BeforeClass
    public static void startListener() throws Exception {
        broker = StandInQueueManager.start();
        WMQAddress address = new WMQAddress();
        address.setWmqURI("wmq:SOAP.LISTENER.TEST");
        listener.setWmqAddress(address);
        listener.start();
        // Connects straight to port 1414, where StandInQueueManager's broker listens, with no WMQ
        // addressing involved.
        connection = new ActiveMQConnectionFactory("tcp://localhost:1414").createQueueConnection();
        // Without start the connection delivers nothing, and every receive in call would time out.
        connection.start();
        // Non-transacted with automatic acknowledgement, so each send goes out at once and each
        // received reply needs no commit.
        session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void stopListener() throws Exception {
        listener.stop();
        connection.close();
        broker.stop();
    }

    @Test
    public void textRequestGetsCorrelatedTextReply() throws Exception {
        // Formatting with an empty string leaves the request without a header.
        Message reply = call(session.createTextMessage(String.format(GET_VERSION, "")));

        assertTrue(((TextMessage) reply).getText().contains("Apache Axis version"));
    }

    @Test
    public void bytesRequestGetsUtf8BytesReply() throws Exception {
        // Header elements named with two-byte characters, so that the listener's 4096-byte read
        // buffer ends inside one of them: bytes decoded apart would not parse.
        String header = "<soapenv:Header xmlns:h=\"urn:h1\">"
                + ("<h:" + "\u00fc".repeat(500) + "/>").repeat(5) + "</soapenv:Header>";
        // Each header element is 3 + 1000 + 2 = 1005 bytes in UTF-8, so the five take 5025 bytes
        // and the request runs well past 4096.
        String request = String.format(GET_VERSION, header);
        BytesMessage message = session.createBytesMessage();
        message.writeBytes(request.getBytes(StandardCharsets.UTF_8));

        BytesMessage reply = (BytesMessage) call(message);

        // The received reply is already readable; getBodyLength sizes the array so one readBytes
        // takes the whole body.
        byte[] body = new byte[(int) reply.getBodyLength()];
        reply.readBytes(body);
        assertTrue(new String(body, StandardCharsets.UTF_8).contains("Apache Axis version"));
    }

    @Test
    public void requestThatIsNotXmlGetsFaultReply() throws Exception {
        // A body that is not XML still gets a reply, and it comes back as a text message holding a
        // SOAP fault.
        Message reply = call(session.createTextMessage("not a SOAP request"));

        assertTrue(((TextMessage) reply).getText().contains("<soapenv:Fault>"));
    }

    @Test
    public void replyRefusedAsPersistentIsSentNonPersistent() throws Exception {
        // Like an MQ temporary dynamic queue, the temporary reply queue refuses persistent messages.
        MutableBrokerFilter top = (MutableBrokerFilter) broker.getBroker();
        Broker next = top.getNext();
        top.setNext(new BrokerFilter(next) {
            @Override
            public void send(ProducerBrokerExchange exchange, org.apache.activemq.command.Message message) throws Exception {
                // Only persistent messages to temporary destinations are refused, so the request
                // to the named queue still goes through and only the reply is affected.
                if (message.isPersistent() && message.getDestination().isTemporary()) {
                    throw new JMSException("Persistent messages are not allowed on " + message.getDestination());
                }
                super.send(exchange, message);
            }
        });
        try {
            Message reply = call(session.createTextMessage(String.format(GET_VERSION, "")));

            // A persistent reply would have been refused, so receiving one at all shows it was
            // sent non-persistent.
            assertEquals(DeliveryMode.NON_PERSISTENT, reply.getJMSDeliveryMode());
        } finally {
            // Restores the original chain so that later tests send through an unfiltered broker.
            top.setNext(next);
        }
    }

    private static Message call(Message request) throws Exception {
        // A fresh temporary queue per call keeps replies from different calls apart.
        Queue replyQueue = session.createTemporaryQueue();
        request.setJMSReplyTo(replyQueue);
        session.createSender(session.createQueue("SOAP.LISTENER.TEST")).send(request);

        Message reply = session.createReceiver(replyQueue).receive(10000);

        // send sets the request's message ID, and the listener must copy it into the reply's
        // correlation ID.
        assertEquals(request.getJMSMessageID(), reply.getJMSCorrelationID());
        return reply;
    }
}
