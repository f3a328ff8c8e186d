/*
 * The states a stream can be in; new streams start as NEW.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum StreamStatus {
    NEW, PENDING, PUBLISHING, PLAYING, STOPPED, FAILED
}
