/*
 * Holds the request queue, response queue and receive timeout that JMSProvider looks up once per
 * service and caches in qTables, so later calls skip the JNDI lookups.
 */
package com.ibm.axis.jms;

import javax.jms.Queue;

public class Queues {
    private Queue reqQueue;
    private Queue respQueue;
    /**
     * Receive wait in milliseconds; JMSProvider copies it back into its shared static timeout on
     * each cached call.
     */
    private int timeout;
    private long timeStamp;

    public Queues( Queue reqQueue, Queue respQueue, int timeout, long timeStamp) {

            this.reqQueue = reqQueue ;
            this.respQueue = respQueue ;
            this.timeout = timeout ;
            this.timeStamp = timeStamp ;
    }

    public Queue getReqQueue() {
        return reqQueue ;
    }
    public Queue getRespQueue() {
        return respQueue ;
    }
    public int getTimeout() {
        return timeout ;
    }
    public long getTimeStamp() {
        return timeStamp ;
    }
    public void setReqQueue( Queue reqQueue ) {
        this.reqQueue = reqQueue ;
    }
    public void setRespQueue( Queue respQueue ) {
        this.respQueue = respQueue ;
    }
    public void setTimeout( int timeout ) {
        this.timeout = timeout ;
    }
    public void setTimeStamp( long timeStamp ) {
        this.timeStamp = timeStamp ;
    }
}
