/*
 * Adds nothing to the CAS 2.0 proxy-receiving validation filter. Both constructors pass straight
 * through; the protected one lets a subclass choose the Protocol.
 */
package org.jasig.cas.client.validation;

import org.jasig.cas.client.Protocol;

public class Y9Cas20ProxyReceivingTicketValidationFilter extends Cas20ProxyReceivingTicketValidationFilter {

    public Y9Cas20ProxyReceivingTicketValidationFilter() {
        super();
    }

    protected Y9Cas20ProxyReceivingTicketValidationFilter(final Protocol protocol) {
        super(protocol);
    }

}
