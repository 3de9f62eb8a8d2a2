package com.ibm.axis.transport.wmq;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Information needed to send and receive in the WMQ URL format.
 * <p>
 * <pre>
 * wmq:&lt;request-queue-name&gt;[@&lt;queue-manager-name&gt;][?[&lt;attrubute-name&gt;=&lt;attribute-value&gt;[,&lt;attribute-name&gt;=&lt;attribute-value&gt;]...]]
 * </pre>
 * Wmq URI syntax is defined here.  Look in here to see how MQ queue addresses are parsed.
 */
public final class WMQAddress {

    /**
     * URL prefix part of MQ addressing scheme.
     */
    public static final String MQ_URL_PREFIX = "wmq:";

    /**
     *  Separates the attributes of an MQ URL specification.
     */
    public static final String MQ_ADDRESS_ATTR_SEP = ",";

    /**
     *  Splits attribute name from attribute value part of an MQ URL specification.
     */
    public static final String MQ_ADDRESS_ATTR_VAL = "=";

    /**
     *  Splits queue manger name from queue name part of an MQ URL specification.
     */
    public static final String MQ_ADDRESS_QMGR_SEP = "@";

    /**
     * Splits queue names from queue options part of an MQ URL specification
     */
    public static final String MQ_ADDRESS_ATTR_START = "?";

    /**
     *  Set this attribute to the timeout to wait for any response.
     */
    public static final String MQ_ADDRESS_ATTR_TIMEOUT = "timeout";

    /**
     * Used in client mode only.
     */
    public static final String MQ_ADDRESS_ATTR_CLIENT_CHANNEL = "clientChannel";
    /**
     * Used in client mode only
     */
    public static final String MQ_ADDRESS_ATTR_CLIENT_TRANSPORT = "clientTransport";
    /**
     * Used in client mode only
     */
    public static final String MQ_ADDRESS_ATTR_CLIENT_CONNECTION = "clientConnection";

    /**
     * Set the replyTo queue to have your reply routed to.
     *<P>
     * If not specifed the standard MQSOAP reply queue will be used.
     */
    public static final String MQ_ADDRESS_ATTR_REPLY_TO_QUEUE = "replyToQueue";

    /**
     * Specifies the queue manager to connect to.
     */
    public static final String MQ_ADDRESS_ATTR_CONNECT_QUEUE_MANAGER = "connectQueueManager";



    /**
     * The TCP value for client transport.
     */
    public static final String MQ_ADDRESS_VAL_CLIENT_TRANSPORT_TCP = "tcp";

    /**
     * Default queue used for all WMQ responses if none specified in URL.
     */
    public static final String MQ_DEFAULT_REPLY_QUEUE = "MQSOAP.RESPONSE.QUEUE";

    /**
     * Parsing assigns only the fields present in the URI, so values set beforehand stay unless
     * overridden.
     */
    private String  requestQueueName = null;

    private String serviceQmgr = null;

    private String responseQueueName = null;

    private String connectQueueManager = null;

    /**
     * Zero or less counts as unset and is left out of getWmqURI.
     */
    private long timeout  = 0;

    private String clientChannel = null;

    /**
     * Defaults to tcp, so getClientTransport is non-null unless it is set to null.
     */
    private String clientTransport = MQ_ADDRESS_VAL_CLIENT_TRANSPORT_TCP;

    private String clientConnection = null;

    /**
     * Parse a WMQ URL
     */
    public void setWmqURI(String uri) throws WMQAddressException {

        if (!uri.startsWith(MQ_URL_PREFIX)) {
            throw new WMQAddressException("Invalid URL Prefix for MQ URL");
        }

        String uriRemainder = uri.substring(MQ_URL_PREFIX.length());

        // The delimiter is returned as its own token, so "?" separates the queue part from the
        // attribute part.
        StringTokenizer tokenStart = new StringTokenizer(uriRemainder, MQ_ADDRESS_ATTR_START, true);
        String queuePart = null;
        String attributePart = null;

        try {

            // Queue part processing...

            queuePart = tokenStart.nextToken();

            // Basic sanity check
            if (queuePart.equals(MQ_ADDRESS_ATTR_START)) {
                // leave queue part null, in case they assume defaults

            } else {
                // Resolve queue qualifier
                StringTokenizer tokenQpart = new StringTokenizer(queuePart, MQ_ADDRESS_QMGR_SEP, true);

                // A leading "@" yields "@" as the first token.
                requestQueueName = tokenQpart.nextToken();

                if (requestQueueName.equals(MQ_ADDRESS_QMGR_SEP)) {
                    throw new WMQAddressException("No request queue specified '" + queuePart + "' in MQ URL '" + uri + "'");
                }

                if (tokenQpart.hasMoreTokens()) {

                    tokenQpart.nextElement();
                    // "Q@" with nothing after the separator throws NoSuchElementException,
                    // reported below as a missing token.
                    serviceQmgr = tokenQpart.nextToken();

                    if (serviceQmgr.equals(MQ_ADDRESS_QMGR_SEP)) {
                        throw new WMQAddressException("No request queue manager specified '" + queuePart + "' in MQ URL '" + uri + "'");
                    }

                    if (tokenQpart.hasMoreTokens()) {
                        throw new WMQAddressException("Too many tokens in request address specification '" + queuePart + "' in MQ URL '" + uri + "'");
                    }
                }

            }

            // Attribute part processing

            if (tokenStart.hasMoreTokens()) {
                // Skip the attribute start separator
                tokenStart.nextToken();
                attributePart = tokenStart.nextToken();

                // Each attribute is name=value. Names match in any case and values are kept as
                // written. A value cannot contain "," or "=", since splitting happens before any
                // quote handling.
                StringTokenizer tokenAttrs = new StringTokenizer(attributePart, MQ_ADDRESS_ATTR_SEP, true);

                while (tokenAttrs.hasMoreTokens()) {
                    String attr = tokenAttrs.nextToken();
                    if (tokenAttrs.hasMoreTokens()) {
                        // Skip seperator
                        tokenAttrs.nextToken();
                    }

                    // An empty value ("timeout=") or an empty attribute (",,") ends as a missing
                    // token. "a=b=c" is rejected as too many tokens.
                    StringTokenizer tokenAttr = new StringTokenizer(attr, MQ_ADDRESS_ATTR_VAL, true);

                    String name = tokenAttr.nextToken();
                    tokenAttr.nextToken();

                    if (name.equalsIgnoreCase(MQ_ADDRESS_ATTR_TIMEOUT)) {

                        String timeoutStr = tokenAttr.nextToken();
                        try {
                            timeout = Long.parseLong(timeoutStr);
                        } catch (NumberFormatException nfe) {
                            throw new WMQAddressException("Invalid timeout value '" + timeoutStr + "' in MQ URL '" + uri + "'");
                        }
                    } else if (name.equalsIgnoreCase(MQ_ADDRESS_ATTR_REPLY_TO_QUEUE)) {

                        responseQueueName = tokenAttr.nextToken();

                    } else if (name.equalsIgnoreCase(MQ_ADDRESS_ATTR_CONNECT_QUEUE_MANAGER)) {
                        connectQueueManager = tokenAttr.nextToken();

                    } else if (name.equalsIgnoreCase(MQ_ADDRESS_ATTR_CLIENT_CHANNEL)) {

                        clientChannel = tokenAttr.nextToken();

                    } else if (name.equalsIgnoreCase(MQ_ADDRESS_ATTR_CLIENT_TRANSPORT)) {

                        clientTransport = tokenAttr.nextToken();

                    } else if (name.equalsIgnoreCase(MQ_ADDRESS_ATTR_CLIENT_CONNECTION)) {

                        clientConnection = tokenAttr.nextToken();

                        if (clientConnection.startsWith("'")) {
                            // Allow optional ' surronding client conn
                            clientConnection = clientConnection.substring(1, clientConnection.length()-1);
                        }

                    } else {
                        // Fields assigned from earlier attributes keep their new values when a
                        // later attribute is rejected.
                        throw new WMQAddressException("Invalid attribute name '" + name + "' in MQ URL '" + uri + "'");
                    }

                    if (tokenAttr.hasMoreTokens()) {
                        throw new WMQAddressException("Too many tokens in attribute specification '" + attr + "' in MQ URL '" + uri + "'");
                    }

                }

            }

        } catch (NoSuchElementException e) {
            throw new WMQAddressException("Missing token in MQ URL specification '" + uri + "'");
        }

        // Also fills in the default reply queue when the URI gave none.
        validate();

    }

    /**
     * Returns the WMQURI representing this WMQAddress.
     */
    public String getWmqURI() throws WMQAddressException {

        validate();

        // Example: queue Q, service manager QM, no other settings gives
        // "wmq:Q@QM?replyToQueue=MQSOAP.RESPONSE.QUEUE". validate() always supplies the reply
        // queue, so that attribute is always written.
        StringBuffer addr = new StringBuffer(MQ_URL_PREFIX);

        addr.append(getRequestQueueName());
        if (getServiceQmgr().length() > 0) {
            addr.append(WMQAddress.MQ_ADDRESS_QMGR_SEP).append(getServiceQmgr());
        }

        StringBuffer attrs = new StringBuffer();

        if (getResponseQueueName() != null) {
            attrs.append(MQ_ADDRESS_ATTR_SEP).append(MQ_ADDRESS_ATTR_REPLY_TO_QUEUE);
            attrs.append(MQ_ADDRESS_ATTR_VAL).append(getResponseQueueName());
        }

        if (getConnectQueueManager() != null) {
            attrs.append(MQ_ADDRESS_ATTR_SEP).append(MQ_ADDRESS_ATTR_CONNECT_QUEUE_MANAGER);
            attrs.append(MQ_ADDRESS_ATTR_VAL).append(getConnectQueueManager());
        }
        if (getTimeout() > 0) {
            attrs.append(MQ_ADDRESS_ATTR_SEP).append(MQ_ADDRESS_ATTR_TIMEOUT)
                 .append(MQ_ADDRESS_ATTR_VAL).append(String.valueOf(timeout));
        }

        if (clientChannel  != null) {
            // validate() ensures channel and connection are set together, so all three client
            // attributes are written as a group.
            attrs.append(MQ_ADDRESS_ATTR_SEP).append(MQ_ADDRESS_ATTR_CLIENT_CHANNEL)
                 .append(MQ_ADDRESS_ATTR_VAL).append(clientChannel)
                 .append(MQ_ADDRESS_ATTR_SEP).append(MQ_ADDRESS_ATTR_CLIENT_TRANSPORT)
                 .append(MQ_ADDRESS_ATTR_VAL).append(clientTransport)
                 .append(MQ_ADDRESS_ATTR_SEP).append(MQ_ADDRESS_ATTR_CLIENT_CONNECTION)
                 .append(MQ_ADDRESS_ATTR_VAL).append(clientConnection);

        }

        if (attrs.length() > 0) {
            // Each attribute was appended with a leading ","; the first one becomes "?".
            attrs.setCharAt(0, MQ_ADDRESS_ATTR_START.charAt(0));
        }

        addr.append(attrs.toString());

        return addr.toString();

    }

    private void validate() throws WMQAddressException {
    	
        if (requestQueueName == null) {
            throw new WMQAddressException("requestQueueName must be defined");
        }

        // This changes the address, so later reads and getWmqURI see the default.
        if (responseQueueName == null) {

            // Default to MQ specific reply queue
            responseQueueName = MQ_DEFAULT_REPLY_QUEUE;
        }


        // True when exactly one of the two is null.
        if ((clientChannel == null) ^ (clientConnection == null)) {
            throw new WMQAddressException("clientChannel and clientConnection cannot be defined seperately");
        }

    }

    public String getClientChannel() {
        return clientChannel;
    }

    public String getClientConnection() {
        return clientConnection;
    }

    public String getClientTransport() {
        return clientTransport;
    }

    public String getRequestQueueName() {
        return requestQueueName;
    }
    public String getServiceQmgr()  {
        // Returns "" rather than null, so getWmqURI can test the length to decide whether to write
        // "@".
        if (serviceQmgr == null) {
            return "";
        } else {
            return serviceQmgr;
        }
    }
    public String getResponseQueueName() {
        return responseQueueName;
    }
    public String getConnectQueueManager() {
        return connectQueueManager;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setClientChannel(String clientChannel) {
        this.clientChannel = clientChannel;
    }

    public void setClientConnection(String clientConnection) {
        this.clientConnection = clientConnection;
    }

    public void setClientTransport(String clientTransport) {
        this.clientTransport = clientTransport;
    }

    public void setConnectQueueManager(String connectQueueManager) {
        this.connectQueueManager = connectQueueManager;
    }

    public void setRequestQueueName(String requestQueueName) {
        this.requestQueueName = requestQueueName;
    }

    public void setServiceQmgr(String serviceQmgr) {
        this.serviceQmgr = serviceQmgr;
    }

    public void setResponseQueueName(String responseQueueName){
        this.responseQueueName = responseQueueName;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
