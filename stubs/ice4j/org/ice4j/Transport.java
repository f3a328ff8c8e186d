/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j;

/** The transport of a candidate or socket. */
public enum Transport {
    UDP, TCP, SRT
}
