/*
 * Forwards every SOAPHandler callback unchanged to one JaxWsHandler and returns its result, so the
 * server-side integration runs behind this class.
 */
package com.obvelor.lisaint.javaee;

import java.util.Set;

import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;

public class DelegatingJaxWsHandler implements SOAPHandler {

    /**
     * Created with this handler, so every callback on this instance goes to the same delegate.
     */
    private JaxWsHandler delegate = new JaxWsHandler();

    @Override
    public Set getHeaders() {
        return delegate.getHeaders();
    }

    @Override
    public boolean handleMessage(final MessageContext messageContext) {
        return delegate.handleMessage(messageContext);
    }

    @Override
    public boolean handleFault(final MessageContext messageContext) {
        return delegate.handleFault(messageContext);
    }

    @Override
    public void close(final MessageContext messageContext) {
        delegate.close(messageContext);
    }
}
