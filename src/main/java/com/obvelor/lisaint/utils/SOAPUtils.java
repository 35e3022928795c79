package com.obvelor.lisaint.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * SOAP helpers of the integration kit.
 */
public class SOAPUtils {

    private SOAPUtils() {
    }

    /**
     * @param msg a SOAP message
     * @return the message as it goes on the wire
     * @throws SOAPException when the message cannot be written
     */
    public static String msgToString(SOAPMessage msg) throws SOAPException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            msg.saveChanges();
            msg.writeTo(out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new SOAPException(e);
        }
    }
}
