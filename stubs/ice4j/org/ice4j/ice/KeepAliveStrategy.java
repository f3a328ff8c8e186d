/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

/** Which pairs of a component are kept alive. */
public enum KeepAliveStrategy {
    SELECTED_ONLY, ALL_SUCCEEDED
}
