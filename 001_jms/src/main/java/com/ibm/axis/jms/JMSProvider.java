package com.ibm.axis.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.deployment.wsdd.WSDDDeployment;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.providers.java.JavaProvider;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements a JMSProvider for the Axis engine.
 */

public class JMSProvider extends JavaProvider {

    protected static Log  log =
        LogFactory.getLog(JMSProvider.class.getName());                

    public static QueueConnection connection = null;
    public static Hashtable qTables = null;
    public static Context ctx = null;
    public static QueueConnectionFactory factory = null;
    public static boolean beenHere = false;
    public static int timeout = 5000;
    public boolean transacted = false ;

    /**
     * The main method.  All JMS messages come in here via Axis.
     * @input msgContext - The Axis message context
     * @input reqEnvelope - The Axis request Envelope
     * @input resEnvelope - The Axis response Envelope
     * @input obj - Not used
     * 
     **/

    public void processMessage(MessageContext msgContext,
		SOAPEnvelope reqEnvelope, SOAPEnvelope resEnvelope,
		Object obj ) 
        throws Exception
    {

	if (log.isDebugEnabled()) {
	      log.debug("Enter: JMSProvider.processMessage()" ) ;
	}
        Message outMsg = null;
        String reqEnv = null;
        QueueSession session = null;

        try {
            // Get the name of the service to be invoked from the Axis
            // message context

            String myServiceName = msgContext.getTargetService();

            // Get the Axis Engine
            AxisEngine engine = msgContext.getAxisEngine();

            EngineConfiguration engineConfig = engine.getConfig();

            // The engine configuration must be a FileProvider to reach the WSDD deployment; any
            // other type fails the cast, and the catch below reports that as an AxisFault.
            WSDDDeployment deployment =
                ((FileProvider) engineConfig).getDeployment();
            WSDDService[] wsddServices = deployment.getServices();

            // See if we've used this before, if not, setup for future use
            synchronized (JMSProvider.class) {
                // beenHere is static, so this setup runs once for the class and every later call
                // reuses the shared context, factory, connection and queue table.
                if (beenHere == false) {
		    // Get the global parameters from the axis configuration
		    // and set up the JNDI context, Queue Connection
		    // Factories, create a connection, and start the
		    // connection

                    Hashtable globalOptions = engineConfig.getGlobalOptions();
                    String icf = (String) globalOptions.get("jndiIcf");
		    if (icf == null) {
			throw new AxisFault( "jndiIcf global parameter is missing" ) ;
		    }
                    String url = (String) globalOptions.get("jndiUrl");
		    if (url == null) {
			throw new AxisFault( "jndiUrl global parameter is missing" ) ;
		    }
		    String timeoutStr = (String) globalOptions.get("jmsTimeout");
		    if ( timeoutStr != null ) {
			// The timeout is in milliseconds and is passed to receive(). A non-numeric value
			// throws NumberFormatException, which ends up as an AxisFault.
			timeout = Integer.parseInt( timeoutStr ) ;
		    }
                    String jmsQcf = (String) globalOptions.get("jmsQcf");
                    if (jmsQcf == null) {
			throw new AxisFault( "jmsQcf global parameter is missing" ) ;
		    }

                    ctx = initJNDI( icf, url ) ;
                    factory = getConnectionFactoryFromJNDI( ctx, jmsQcf ) ;
                    connection = factory.createQueueConnection();
                    // A JMS connection delivers nothing to receivers until it is started.
                    connection.start();

                    // Maps target service name to its cached Queues; 20 is only the initial
                    // capacity.
                    qTables = new Hashtable(20);

                    // This is set only after every step above succeeds, so a failed setup is
                    // attempted again in full on the next call.
                    beenHere = true;
                }

            }

            Queue reqQueue = null;
            Queue respQueue = null;

            Queues serviceQueues = 
                (Queues) qTables.get(myServiceName);

            if (serviceQueues == null) {

                String requestQueue = null;
                String responseQueue = null;

                synchronized (this) {
                    // Get the service parameters for this service from
                    // the axis configuration
                    for (int i = 0; i < wsddServices.length; i++) {
                        ServiceDesc servDesc =
                            wsddServices[i].getServiceDesc();
                        // Only the service whose name matches the target is read, and both queue
                        // parameters must be present on it.
                        if (servDesc.getName().equals(myServiceName)) {
                            requestQueue =
                                wsddServices[i]
				.getParameter("jmsReqQueue");
			    if (requestQueue == null) {
				throw new AxisFault(
"jmsReqQueue parameter does not exist in " + myServiceName
) ;
			    }
                            responseQueue =
                                wsddServices[i]
				.getParameter("jmsRespQueue");
			    if (responseQueue == null) {
				throw new AxisFault(
"jmsRespQueue parameter does not exist in " + myServiceName
) ;
			    }
                        }
                    }

		    // Now get the request and response queues from JNDI

                    reqQueue = getQueueFromJNDI( ctx, requestQueue) ;
                    respQueue = getQueueFromJNDI( ctx, responseQueue ) ;
                    // The timeout stored here is the global value at the time the service is first
                    // seen.
                    Queues myQueues =
                        new Queues( reqQueue, respQueue, timeout,
                                new java.util.Date().getTime() );

                    // Store the queues for the next round

                    qTables.put(myServiceName, myQueues ) ;

                }
            } else {
		// we've been here before, use the info we stored

                reqQueue = serviceQueues.getReqQueue();
                respQueue = serviceQueues.getRespQueue();
                // Writes the cached value back into the shared static timeout that receive() uses
                // below.
                timeout = serviceQueues.getTimeout();

            }

	    // Create a session, sender, and receiver objects for the message

            session =
                connection.createQueueSession( false,
			Session.AUTO_ACKNOWLEDGE ) ;

            // The session is non-transacted with auto acknowledge, so the send takes effect at
            // once and the reply is acknowledged when it is received.
            QueueSender queueSender =
                session.createSender(reqQueue);

            // Create and send the message

            reqEnv = msgContext.getRequestMessage().getSOAPPartAsString();
            TextMessage sMessage = session.createTextMessage();
            sMessage.setText( reqEnv ) ;
            // Tells the responder which queue to answer on.
            sMessage.setJMSReplyTo( respQueue ) ;

            // The provider assigns JMSMessageID during send, so the selector below can only be
            // built after this call.
            queueSender.send(sMessage);

	    // Create a receiver using the JMSMessageID of the sent
            // message as a correlationID filter

            String filter =
                "JMSCorrelationID = '" + sMessage.getJMSMessageID() + "'" ;
            // The selector picks only replies whose correlation ID equals this request's message
            // ID. For an ID of "ID:42" it reads JMSCorrelationID = 'ID:42', so callers sharing one
            // response queue each get their own reply.
            QueueReceiver queueReceiver =
                session.createReceiver( respQueue, filter) ;

	    // Now wait for a matching message on the response queue

            TextMessage rMessage =
                (TextMessage) queueReceiver.receive( timeout );

	    // If there is no response within the configured timeout
	    // interval, throw an exception.  Otherwise set the response
	    // data and pass it back to Axis

            if ( rMessage == null ) {
                    throw new AxisFault( "JMS timeout" );
            } else {

                // The whole reply text is taken as the SOAP response message.
                outMsg = new Message(rMessage.getText());
                outMsg.setMessageType("response");
                msgContext.setResponseMessage(outMsg);
                session.close();
                session = null ;
            } 

        } catch (Exception e) {

	    // Trap and rethrow any exceptions

            log.warn("Error caught in JMSProvider " + e);
            // Wraps any other exception, so callers always receive an AxisFault.
            if (!(e instanceof AxisFault))
                e = AxisFault.makeFault(e);
            throw (AxisFault) e;

        } finally {
            // Closing the session also closes its sender and receiver.
            try {
                if ( session != null ) {
                    session.close();
                }
            } catch( JMSException je ) {
                // Ignore
            }
        }

    }

    /**
     * Closes the shared static connection used by all instances; a failure to close is ignored.
     * The next call sets it up again.
     */
    protected void finalize() throws Throwable {
        try {
            if ( connection != null ) {
                beenHere = false;
                connection.close();
            }
        } catch( javax.jms.JMSException je ) {
            // Ignore
        }
    }

    public static QueueConnectionFactory getConnectionFactoryFromJNDI( Context ctx,
		String name )
		throws javax.jms.JMSException {

        QueueConnectionFactory factory = null;

        try {
            // The name is first tried as given and then with a "cn=" prefix, so "myQcf" is also
            // tried as "cn=myQcf". Only the second failure is linked to the thrown exception.
            factory = (QueueConnectionFactory) ctx.lookup( name ) ;
        } catch( Exception e ) {
            try {
                factory = (QueueConnectionFactory)
			ctx.lookup( "cn=" + name ) ;
            } catch( Exception e2 ) {
                JMSException je =
		   new JMSException( "Unable to retrieve the QCF object from JNDI"  
); 
                je.setLinkedException( e2 ) ;
                throw je ;
            }
        }
        return factory ;

    }

    public static Queue getQueueFromJNDI( Context ctx, String name )
		throws javax.jms.JMSException {


        Queue theQueue = null;

        try {
            // Same two-step lookup as for the factory: the plain name first, then the "cn=" form.
            theQueue = (Queue) ctx.lookup( name ) ;
        } catch( Exception e ) {
            try {
                theQueue = (Queue) ctx.lookup( "cn=" + name ) ;
            } catch( Exception e2 ) {
                JMSException je =
		   new JMSException( "Unable to retrieve the Queue '" +
			name + "' from JNDI"
); 
                je.setLinkedException( e2 ) ;
                throw je ;
            }
        }
        return theQueue ;

    }

    public static InitialDirContext initJNDI( String icf, String url )
		throws javax.jms.JMSException, Exception {

	InitialDirContext ctx = null;
	Hashtable environment = new Hashtable() ;
	environment.put(Context.INITIAL_CONTEXT_FACTORY, icf ) ;
	environment.put(Context.PROVIDER_URL, url ) ;
	// With "throw", a directory referral raises a ReferralException instead of being followed.
	environment.put(Context.REFERRAL, "throw" ) ;

	try {
            ctx = new InitialDirContext(environment);
	} catch ( Exception ne ) {
		JMSException je =
		   new JMSException( "Cannot create JNDI InitialContext!"  
); 
		je.setLinkedException( ne ) ;
		throw je ;
	}

	return ctx ;
    }

}
