/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.message;

public class Response extends Message {
    Response(char messageType) {
        super(messageType);
    }
}
