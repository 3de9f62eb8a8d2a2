package com.ibm.axis.transport.wmq;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * UTF-8 conversions for the bodies of bytes messages.
 */
public final class WMQUtils {

    private static final String UTF_ENCODING = "UTF-8";

    /**
     * Reads the whole body of the message through the buffer into the byte stream, which the
     * caller resets first, and returns it decoded as UTF-8.
     */
    public static String readUTFString(BytesMessage message, byte[] readBuffer, ByteArrayOutputStream byteStream)
            throws JMSException, UnsupportedEncodingException {
        int length;
        while ((length = message.readBytes(readBuffer)) > 0) {
            byteStream.write(readBuffer, 0, length);
        }
        return byteStream.toString(UTF_ENCODING);
    }

    public static byte[] toUTFByteArray(String str) throws UnsupportedEncodingException {
        return str.getBytes(UTF_ENCODING);
    }

}
