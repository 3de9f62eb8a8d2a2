/*
 * Starts SimpleAxisServerX and SimpleJMSListener each in a JVM of its own, with this test's
 * classpath. It connects to the kill port each is expected to listen on, then requires the process
 * to end with status 0 within 30 seconds. The server case first waits until the Version service
 * answers over HTTP. The listener case needs the broker running in this JVM, and it checks the
 * merged output for the listener's stop message, which shows that the cleanup ran before the exit.
 */
package com.ibm.mq.ma0r.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.axis.transport.http.SimpleAxisServerX;
import com.ibm.axis.transport.wmq.SimpleJMSListener;
import com.ibm.mq.jms.StandInQueueManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * Both programs run in a process of their own, since their kill ports end the program.
 */
public class KillmeTest {

    @Test
    public void httpServerAnswersAndItsKillPortEndsIt() throws Exception {
        int port;
        // A free port is found by binding port 0 and closing the socket again, then handed to the
        // server on its command line.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = startJava(SimpleAxisServerX.class, "-p", String.valueOf(port));
        URL version = new URL("http://localhost:" + port + "/axis/services/Version?method=getVersion");

        String answer = null;
        // Polls up to 300 times, 100 ms apart, about 30 seconds, until the server in the other
        // process answers.
        for (int i = 0; answer == null && i < 300; i++) {
            try (InputStream in = version.openStream()) {
                answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException notYetListening) {
                Thread.sleep(100);
            }
        }
        assertTrue(answer, answer.contains("Apache Axis version"));

        assertKilled(server, 9976);
    }

    @Test
    public void listenerKillPortRunsCleanup() throws Exception {
        // The child JVM reaches this broker on port 1414.
        BrokerService broker = StandInQueueManager.start();
        try {
            Process listener = startJava(SimpleJMSListener.class, "-a", "-u", "wmq:SOAP.KILLME.TEST");

            String output = assertKilled(listener, 9973);

            // The stop message proves that the kill port ran the listener's cleanup before ending
            // the program.
            assertTrue(output, output.contains("Stopping Axis JMS listener..."));
        } finally {
            broker.stop();
        }
    }

    private static Process startJava(Class<?> program, String... args) throws IOException {
        // Four fixed entries, the java binary, -cp, the classpath and the main class name, are
        // followed by the program's arguments.
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = program.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error is merged into standard output, so the returned output holds both
        // streams.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Connects to the kill port once it listens, and returns the output of the program it ended. */
    private static String assertKilled(Process program, int killPort) throws Exception {
        for (int i = 0; ; i++) {
            // Opening the connection alone is what ends the program; nothing is sent on it.
            try (Socket kill = new Socket("localhost", killPort)) {
                break;
            } catch (IOException notYetListening) {
                // Gives up after 300 failed attempts, about 30 seconds.
                assertTrue("kill port " + killPort + " never listened", i < 300);
                Thread.sleep(100);
            }
        }
        // waitFor returns false if the process is still alive after 30 seconds.
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        // Read only after the process has ended, so the output is complete.
        return new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
