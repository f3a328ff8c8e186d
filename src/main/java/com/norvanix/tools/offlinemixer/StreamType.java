/*
 * Names four stream kinds: audio with video, audio only, video only, and none.
 */
package com.norvanix.tools.offlinemixer;

public enum StreamType {
    AudioVideo,
    AudioOnly,
    VideoOnly,
    NULL
}
