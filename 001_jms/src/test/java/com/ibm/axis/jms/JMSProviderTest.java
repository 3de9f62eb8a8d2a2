/*
 * Runs end-to-end tests that post a SOAP getVersion request over HTTP to SimpleAxisServer's
 * JMSGateway service, configured by server-config.wsdd, and expect the answer that
 * SimpleJMSListener sends back through the broker's queues. Class setup starts the broker, then
 * the listener on SOAP.REQUEST, then the HTTP server, and teardown stops them in reverse. All
 * tests share these static servers, so noReplyInTimeIsFault restarts the listener it stops.
 * missingGlobalParameterIsFault skips HTTP and invokes its own AxisServer, built from an edited
 * copy of the same WSDD.
 */
package com.ibm.axis.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.axis.transport.wmq.SimpleJMSListener;
import com.ibm.axis.transport.wmq.WMQAddress;
import com.ibm.mq.jms.StandInQueueManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMSGateway service of the shipped server-config.wsdd on Axis's HTTP server, answered by
 * SimpleJMSListener through the stand-in queue manager.
 */
public class JMSProviderTest {

    /** A getVersion request; the body's namespace names the listener's Version service. */
    private static final String GET_VERSION = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body><ns1:getVersion xmlns:ns1=\"Version\"/></soapenv:Body></soapenv:Envelope>";

    /**
     * Returned by StandInQueueManager.start, which listens on localhost port 1414; it is stopped
     * last, after everything that uses it.
     */
    private static BrokerService broker;
    /**
     * Created once and reused: noReplyInTimeIsFault stops and restarts this same instance.
     */
    private static SimpleJMSListener listener = new SimpleJMSListener();
    private static SimpleAxisServer httpServer = new SimpleAxisServer();
    private static URL gateway;

    @BeforeClass
    public static void startServers() throws Exception {
        // The broker must run before the listener starts, so that the listener has something to
        // reach.
        broker = StandInQueueManager.start();
        WMQAddress address = new WMQAddress();
        address.setWmqURI("wmq:SOAP.REQUEST");
        listener.setWmqAddress(address);
        listener.start();
        // The base path is relative to the working directory, so the tests must run from the
        // directory that holds 001_jms; missingGlobalParameterIsFault reads the same file.
        httpServer.setMyConfig(new FileProvider("001_jms", "server-config.wsdd"));
        // Port 0 lets the system pick a free port, and the port actually bound is read back to
        // build the gateway URL.
        ServerSocket socket = new ServerSocket(0);
        httpServer.setServerSocket(socket);
        httpServer.start(true);
        gateway = new URL("http://localhost:" + socket.getLocalPort() + "/axis/services/JMSGateway");
    }

    @AfterClass
    public static void stopServers() throws Exception {
        httpServer.stop();
        listener.stop();
        broker.stop();
    }

    @Test
    public void requestsAreAnsweredThroughTheQueues() throws Throwable {
        // Each post expects HTTP 200 and a body carrying the Version service's answer.
        assertTrue(post(200).contains("Apache Axis version"));
        // The second request is sent on the queues cached for the service.
        assertTrue(post(200).contains("Apache Axis version"));
        // Another provider instance collected closes the shared connection; the next request
        // connects again.
        new JMSProvider().finalize();
        assertTrue(post(200).contains("Apache Axis version"));
    }

    @Test
    public void noReplyInTimeIsFault() throws Exception {
        // With the listener stopped, nothing reads the request queue, so the gateway waits out its
        // timeout and Axis returns the SOAP fault with HTTP status 500.
        listener.stop();
        try {
            assertTrue(post(500).contains("<faultstring>JMS timeout</faultstring>"));
            // The timed-out request's session, and with it its receiver, is closed.
            Destination responses = broker.getDestination(new ActiveMQQueue("SOAP.RESPONSE"));
            // The consumer's removal can reach the broker after the fault reply does, so this
            // polls up to 50 times, 100 ms apart, about 5 seconds in all.
            for (int i = 0; i < 50 && !responses.getConsumers().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(0, responses.getConsumers().size());
        } finally {
            // Restarted in finally, so the other tests still get replies even when an assertion
            // above fails.
            listener.start();
        }
    }

    @Test
    public void missingGlobalParameterIsFault() throws Exception {
        String wsdd = new String(Files.readAllBytes(Paths.get("001_jms", "server-config.wsdd")), StandardCharsets.UTF_8);
        // Renaming the parameter removes jndiUrl from the global configuration while the WSDD
        // stays valid XML.
        InputStream withoutUrl = new ByteArrayInputStream(wsdd.replace("name=\"jndiUrl\"", "name=\"other\"").getBytes(StandardCharsets.UTF_8));
        // The engine is invoked directly rather than over HTTP, so the AxisFault reaches the test
        // itself instead of arriving as a 500 response.
        AxisServer engine = new AxisServer(new FileProvider(withoutUrl));
        MessageContext msgContext = new MessageContext(engine);
        msgContext.setTargetService("JMSGateway");
        msgContext.setRequestMessage(new Message(GET_VERSION));
        // beenHere is static, so its value can survive from other tests in the same JVM; it is
        // cleared before this engine invokes the service.
        JMSProvider.beenHere = false;

        try {
            engine.invoke(msgContext);
            fail("invoked without jndiUrl");
        } catch (AxisFault e) {
            assertEquals("jndiUrl global parameter is missing", e.getFaultString());
        }
    }

    /**
     * Posts GET_VERSION, checks the status and returns the body. The body comes from the input
     * stream on 200 and from the error stream otherwise, because HttpURLConnection throws from
     * getInputStream on an error status.
     */
    private static String post(int status) throws Exception {
        HttpURLConnection http = (HttpURLConnection) gateway.openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        http.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = http.getOutputStream()) {
            out.write(GET_VERSION.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(status, http.getResponseCode());
        try (InputStream in = status == 200 ? http.getInputStream() : http.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
