package com.norvanix.ice;

import com.norvanix.sdk.setting.Settings;

import org.ice4j.TransportAddress;
import org.ice4j.attribute.Attribute;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.attribute.UsernameAttribute;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;

public final class StunUtil {
    private StunUtil() {
    }

    /** IPv6 candidates are offered when the server has an IPv6 address in its settings. */
    public static boolean canUseIPV6() {
        String address = Settings.IP_V6.getValue();
        // A blank or whitespace-only setting counts as no IPv6 address.
        return address != null && !address.trim().isEmpty();
    }

    /**
     * The success response to a Binding Request: the sender's address as XOR-MAPPED-ADDRESS, signed
     * with the local key of the request's username for the component's stream, and a FINGERPRINT.
     */
    public static Response createBindingResponseMessage(Request request, TransportAddress target,
                                                        org.ice4j.ice.Component component) {
        Response response = MessageFactory.createBindingResponse();
        // The client matches the response to its request by this transaction ID.
        response.setTransactionID(request.getTransactionID());
        response.putAttribute(AttributeFactory.createXorMappedAddressAttribute(target));
        UsernameAttribute username = (UsernameAttribute) request.getAttribute(Attribute.USERNAME);
        // Without USERNAME there is no key to sign with, so MESSAGE-INTEGRITY is left out.
        if (username != null) {
            MessageIntegrityAttribute integrity =
                    AttributeFactory.createMessageIntegrityAttribute(username.getUsername());
            // The media name picks which stream's local key signs the response.
            integrity.setMedia(component.getParentStream().getName());
            response.putAttribute(integrity);
        }
        // FINGERPRINT goes last, after MESSAGE-INTEGRITY, as STUN requires.
        response.putAttribute(AttributeFactory.createFingerprintAttribute());
        return response;
    }
}
