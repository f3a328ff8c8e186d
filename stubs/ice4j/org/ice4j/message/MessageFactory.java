/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.message;

public final class MessageFactory {
    private MessageFactory() {
    }

    public static Request createBindingRequest() {
        return new Request(Message.BINDING_REQUEST);
    }

    public static Response createBindingResponse() {
        return new Response(Message.BINDING_SUCCESS_RESPONSE);
    }
}
