/*
 * Receives SOAP requests from a WebSphere MQ queue through JMS, runs each through an Axis engine
 * and sends the answer to the request's reply queue. main parses flags into a WMQAddress, hands it
 * to the listener through setWmqAddress, and runs the listener on a daemon thread whose run calls
 * start. start opens a connection from the shared MQJMSConnectionFactory and registers the
 * listener, after which JMS calls onMessage for each request. onMessage passes the body to
 * processRequest and sends back a reply of the same message type. stop undoes start and can be
 * reached either from the Killme cleanup or after input on standard input.
 */
package com.ibm.axis.transport.wmq;

import com.ibm.mq.jms.MQDestination;
import com.ibm.mq.ma0r.util.KillCleanup;
import com.ibm.mq.ma0r.util.Killme;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;

/**
 * Simple demonstration of use of Axis with JMS and MQ.
 * <p>
 * Listens on a request queue, passes each request to the Axis engine and sends the response
 * to the JMSReplyTo queue of the request.
 * <p>
 * Example parameters:
 *<pre>
 * -u wmq:"MQA.SOAP.StockQuoteAxis,connectQueueManager=MQA" -c webApps/samples/WEB-INF/ -f server-config.wsdd
 *</pre>
 */

public final class SimpleJMSListener  implements MessageListener, Runnable {

    private static final String DEFAULT_QUEUE_MANAGER = "";

    /**
     * Besides naming the default request queue, main compares against this value to tell whether a
     * queue was supplied.
     */
    private static final String DEFAULT_QUEUE_NAME = "SOAP.javaDemos.server.StockQuoteAxis";

    private AxisEngine axisEngine = new AxisServer();

    private MQJMSConnectionFactory connectionFactory = new MQJMSConnectionFactory();

    private WMQAddress wmqAddress = null;

    /**
     * Keeps a second start call from opening another connection; stop clears it so start can run
     * again.
     */
    private boolean  started = false;

    private QueueConnection connection = null;
    private QueueSession session = null;

    private QueueReceiver receiver = null;

    private String targetService = null;

    /**
     * Passed with byteStream to WMQUtils.readUTFString for each BytesMessage; both buffers are
     * reused across messages.
     */
    private byte readBuffer[] = new byte[4096];

    private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    /**
     * Start a JMS Listener to demo Axis.  Takes parameters for tool as below.
     */
    public static void main(String[] args) {

        try {
            System.out.println("\nStarting Axis JMS listener.\n");

            String wmqUri = null;
            String axisConfigDirectory = ".";
            String  axisConfigFileName = null;

            boolean automatedStop = false;

            WMQAddress address = new WMQAddress();
            address.setRequestQueueName(DEFAULT_QUEUE_NAME);
            address.setConnectQueueManager(DEFAULT_QUEUE_MANAGER);

            final SimpleJMSListener listener = new SimpleJMSListener();

            // Each value flag consumes the following argument through i++, so a value flag given
            // last throws ArrayIndexOutOfBoundsException, which main's catch reports before
            // exiting with status 1.
            for (int i=0; i<args.length; i++) {
            	String arg = args[i];
                if (arg.equals("-u")) {
                	i++;
                    wmqUri = args[i];
                    // Parsing can throw WMQAddressException for a malformed URI, which ends
                    // startup through the catch below.
                    address.setWmqURI(wmqUri);
                } else if (arg.equals("-c")) {
                	i++;
                	axisConfigDirectory = args[i];
                } else if (arg.equals("-f")) {
                	i++;
                	axisConfigFileName = args[i];
                	// The engine is built from the directory known at this point, so -c only takes
                	// effect when it comes before -f.
                	listener.setAxisEngine(new AxisServer(new FileProvider(axisConfigDirectory, axisConfigFileName)));
                } else if (arg.equals("-s")) {
                	i++;
                	listener.targetService = args[i];
                } else if (arg.equals("-a")) {
                    automatedStop = true;
                } else {
                	System.out.println("Ignoring unknown flag: " + arg + " Syntax:\n");
                	System.out.println("java com.ibm.axis.transport.wmq.SimpleJMSListener [-u wmqUri] [-c configDirectory] [-f configFileName] [-a]\n");
                	System.out.println("  -u wmqUri\n  -c for Axis config directory\n  -f for Axis config file name\n  -s targetService to set target service\n  -a for automated stop (when used with IVT suite)");
                    System.out.println("  Axis config directory defaults to current directory");
                }
            }

            // The request queue name is still the demo default when no -u was given or the URI
            // gave no queue part. In that case the automated stop is switched on.
            if (address.getRequestQueueName().equals(DEFAULT_QUEUE_NAME)) {
                automatedStop = true;
            }

            System.out.println("Parameters: -u " + wmqUri
                    + " -c " + axisConfigDirectory
                    + " -f " + axisConfigFileName
                    + " -s " + listener.targetService
                    + " -a " + automatedStop
                    );
            // Must run before the thread starts: start reads the request queue from this address,
            // and this call copies the queue manager and client settings into the connection
            // factory.
            listener.setWmqAddress(address);

            Thread th = new Thread(listener);
            // As a daemon the listener thread does not keep the JVM alive; the main thread decides
            // when the process ends.
            th.setDaemon(true);
            th.start();

            if (automatedStop) {
                // The cleanup stops the listener; the later stop at the end of main is then
                // harmless because stop skips resources it has already closed and set to null.
                new Killme(9973 , new KillCleanup() {
                    public void cleanup() {
                        System.out.println("\nStopping Axis JMS listener...");
                        listener.stop();
                    }
                });
            } else {
                System.out.println("\n**********************************************************");
                System.out.println("*  Hit Enter to stop the listener and close this window  *");
                System.out.println("**********************************************************\n");
            }
            // Blocks until one byte of input or end of stream arrives, in both the automated and
            // the interactive case.
            System.in.read();

            System.out.println("Stopping listener...");
            listener.stop();

        } catch (Exception e) {
            // Avoid throwing out of main, since this may close window
            printErr("Exception: " + e.toString() );
            System.exit(1);

        }
        System.exit(0);

    }


    /**
     * Start a new  thread to listen  for Axis requests over a JMS Queue
     * <p>
     * Calls start()
     */
    public void run() {
        try {
            // A failure here is only logged, so main keeps waiting on input while no messages are
            // received.
            start();
        } catch (Exception e) {
            printErr("Exception in run: " + e.toString() );
            printErr(e);
        }
    }


    /**
     * Create the JMS callback.
     */

    public void start() throws JMSException {

        if (!started) {
            connection = connectionFactory.createQueueConnection();

            connection.start();
            // The session is not transacted and uses AUTO_ACKNOWLEDGE, so no commit is done in
            // onMessage.
            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

            Queue queue = session.createQueue(getWmqAddress().getRequestQueueName());

            receiver = session.createReceiver(queue);
            // From here JMS delivers each request by calling onMessage on its own thread; started
            // is only set once all objects exist, so a failure above leaves it false.
            receiver.setMessageListener(this);
            started = true;
        }
    }

    /**
     * Remove the JMS callback and stop listening.
     */
    public void stop() {
        try {
            // Resources close in reverse order of creation: receiver, then session, then
            // connection; each is set to null so repeated calls do nothing.
            if (receiver != null) {
                receiver.setMessageListener(null);
                receiver.close();
                receiver = null;
            }
            if (session != null) {
                session.close();
                session = null;
            }
            if (connection != null) {
                connection.stop();
                connection.close();
                connection = null;
            }
        } catch (JMSException e) {
            printErr("Error stopping listener: " + e.toString());
        }
        // Reset even when closing failed, so a later start opens fresh resources.
        started = false;
    }

    /**
     * Asynchonous JMS callback responsible for handling incoming messages.
     * <p>
     * Invoke the Axis server to handle the request.  Send AxisFault back to client if there is a failure.
     */
    public void onMessage(Message inMessage) {
        try {
            Message         replyMessage = null;

            // The reply uses the same message type as the request: text in gives text out, bytes
            // in gives bytes out.
            if (inMessage instanceof TextMessage) {

                printOut("Received TextMessage");
                String requestMessageStr = ((TextMessage) inMessage).getText();

                // Allow Axis to process the message
                String responseMessageStr = processRequest(requestMessageStr);

                TextMessage msg = session.createTextMessage();
                msg.setText(responseMessageStr);
                replyMessage = msg;

            } else if (inMessage instanceof BytesMessage) {

                printOut("Received BytesMessage");

                String requestMessageStr = null;
                String responseMessageStr = null;

                try {
                    // Clears bytes left from the previous BytesMessage, since the stream is a
                    // field shared by every call.
                    byteStream.reset();
                    requestMessageStr = WMQUtils.readUTFString((BytesMessage)inMessage, readBuffer, byteStream);

                    // Allow Axis to process the message
                    responseMessageStr = processRequest(requestMessageStr);


                    BytesMessage msg =  session.createBytesMessage();
                    msg.writeBytes(WMQUtils.toUTFByteArray(responseMessageStr));

                    replyMessage = msg;

                } catch (UnsupportedEncodingException uee) {
                    printErr("Unexpected error encoding ByteMessage body");
                    printErr(uee);
                    // An encoding failure drops the request without sending any reply.
                    return;
                }
            } else {

                printErr("Recevied message in unexpected format" + inMessage.toString());
                return;

            }

            // Decide the destination of the reply
            Destination replyTo = inMessage.getJMSReplyTo();

            // With no JMSReplyTo the reply built above is simply discarded.
            if (replyTo == null) {
                printOut("No reply queue specified for message ID " + inMessage.getJMSMessageID());

                // Nowhere to send the reply

            } else if (replyTo instanceof Queue) {

                // When the request names a reply URI, it is copied onto the reply as its target
                // URI and also stops the target client from being changed below.
                String mqSOAPReplyURI = inMessage.getStringProperty("MQSOAP_reply_uri");

                // If reply address specified set within the SOAP message
                if (mqSOAPReplyURI != null) {
                    replyMessage.setStringProperty("MQSOAP_target_uri", mqSOAPReplyURI);

                }

                // Set correlation from original message, to support correlation on request or reply end
                replyMessage.setJMSCorrelationID(inMessage.getJMSMessageID());

                // The target client is only changed when the message ID has this exact length and
                // prefix and no reply URI was given.
                if (inMessage.getJMSMessageID().length() == 51
                        && inMessage.getJMSMessageID().startsWith("ID:")
                        && (mqSOAPReplyURI == null)) {
                    // Standard WMQ message ID: send the reply as a non-JMS MQ message (target client 1)
                    ((MQDestination) replyTo).setTargetClient(1);

                }

                // Send reply to the address given in JMSReplyTo
                QueueSender sender = session.createSender((Queue)replyTo);

                try {

                    // First try to send the reply with its default delivery mode
                    try {
                        // A failed send is retried once as non-persistent; if that retry also
                        // fails, the JMSException reaches the outer catch and no reply is sent.
                        sender.send(replyMessage);
                    } catch (JMSException e) {
                        // Retry the reply as non-persistent
                        printOut("Reply send failed -- try non-persistent");
                        sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                        sender.send(replyMessage);

                    }
                } finally {

                    // Runs after both success and failure; an error while closing the sender is
                    // ignored so it cannot hide the send result.
                    try {
                        sender.close();
                    } catch (JMSException ex)  {
                    }
                }
            } else {
                printErr("Reply destination was not a Queue: " + inMessage.toString());
            }

        } catch (JMSException e) {
            printErr("Caught unexpected exception while handling message: " + e.toString());
            printErr(e);

            // MQ JMS exceptions may carry the provider's own error as a linked exception, which is
            // logged as well.
            Exception linked = e.getLinkedException();
            if (linked != null) {
                printErr ("Linked exception: " + linked.toString() );
                printErr(linked);
            }
        } catch (Exception e) {
            printErr("Caught unexpected exception while handling message: " + e.toString());
            printErr(e);
        }
    }

    private String processRequest(String msgStr) throws Exception {

        String responseMessageStr = null;

        // A new MessageContext per request keeps state from one message out of the next while the
        // engine is shared.
        MessageContext msgContext = new MessageContext(this.getAxisEngine());

        msgContext.setRequestMessage(new org.apache.axis.Message(msgStr));
        msgContext.setTransportName(WMQConstants.TRANSPORT_NAME);

        if (targetService != null) {
            // Only set when -s was given, otherwise the engine picks the service from the request
            // itself.
            msgContext.setTargetService(targetService);
        }


        try {
            // Invoke the message
            this.getAxisEngine().invoke(msgContext);
        } catch (AxisFault e) {
            // An AxisFault becomes the response message, so the client receives a SOAP fault
            // instead of nothing.
            printOut("Fault: " + e);
            // Get the reply message to pass back to caller
            msgContext.setResponseMessage(new org.apache.axis.Message(e));
        }

        org.apache.axis.Message response = msgContext.getResponseMessage();

        // When the engine leaves no response, null is returned to onMessage as the reply body.
        if (response != null) {

            try {
                responseMessageStr = response.getSOAPPartAsString();
            } catch (AxisFault ex) {
                printErr(": Error constructing axis reply:" + ex.toString());
                // If the SOAP part cannot be serialised, the fault text itself is sent as the
                // reply body.
                responseMessageStr = ex.toString();
            }
        }

        return responseMessageStr;

    }

    private static void printErr(String msg) {
        System.err.println(SimpleJMSListener.class.getName() + ": " + msg);
    }

    private static void printErr(Exception e) {
        e.printStackTrace();
    }

    private static void printOut(String msg) {
        System.out.println(SimpleJMSListener.class.getName() + ": " + msg);
    }


    public AxisEngine getAxisEngine() {
        return axisEngine;
    }

    public void setAxisEngine(AxisEngine axisEngine) {
        this.axisEngine = axisEngine;
    }

    public WMQAddress getWmqAddress() {
        return wmqAddress;
    }

    public void setWmqAddress(WMQAddress wmqAddress) {
        this.wmqAddress = wmqAddress;
        // The queue manager is always copied, even when null, in which case the factory does not
        // name one.
        connectionFactory.setQueueManager(wmqAddress.getConnectQueueManager());

        // Client settings override the factory only when present, so its own defaults stay
        // otherwise.
        if (wmqAddress.getClientChannel() != null) {
            connectionFactory.setClientChannel(wmqAddress.getClientChannel());
        }
        if (wmqAddress.getClientTransport() != null) {
            connectionFactory.setClientTransport(wmqAddress.getClientTransport());
        }
        if (wmqAddress.getClientConnection() != null) {
            connectionFactory.setClientConnection(wmqAddress.getClientConnection());
        }

    }
}
