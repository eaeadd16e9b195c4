/*
 * Sets up the CAS ticket validation filter for protocol 3.0, passing CAS3 to the superclass and
 * then setting the CAS 3.0 validator classes as defaults.
 */
package org.jasig.cas.client.validation;

import org.jasig.cas.client.Protocol;

public class Y9Cas30ProxyReceivingTicketValidationFilter extends Y9Cas20ProxyReceivingTicketValidationFilter {

    public Y9Cas30ProxyReceivingTicketValidationFilter() {
        super(Protocol.CAS3);

        this.defaultServiceTicketValidatorClass = Cas30ServiceTicketValidator.class;
        this.defaultProxyTicketValidatorClass = Cas30ProxyTicketValidator.class;
    }

}
