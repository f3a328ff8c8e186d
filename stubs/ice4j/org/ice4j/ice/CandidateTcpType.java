/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

/** The role of a TCP candidate (RFC 6544). */
public enum CandidateTcpType {
    ACTIVE, PASSIVE, SO
}
