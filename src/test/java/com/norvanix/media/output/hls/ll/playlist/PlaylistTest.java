/*
 * Builds an LL-HLS playlist from ten 2 s segments of four 0.5 s parts each, plus one part of an
 * eleventh segment and a preload hint. It then checks both the full text and the delta form, which
 * replaces old segments with a skip tag.
 */
package com.norvanix.media.output.hls.ll.playlist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistTest {
    @Test
    public void listsPartsOfRecentSegmentsAndSkipsOldOnesInTheDelta() {
        // Both getters return null until something has been added.
        Playlist playlist = new Playlist(0.5, 2);
        assertNull(playlist.getPlaylist());
        assertNull(playlist.getDeltaPlaylist());
        // Only the first part of each segment is flagged independent, which is why s8.0 and s11.0
        // carry INDEPENDENT=YES.
        for (int segment = 1; segment <= 10; segment++) {
            for (int part = 0; part < 4; part++) {
                playlist.addPart("s" + segment + "." + part + ".ts", 0.5, part == 0);
            }
            playlist.addSegment(segment, "s" + segment + ".ts", 2.0);
        }
        playlist.addPart("s11.0.ts", 0.5, true);
        playlist.setPreloadHint("s11.1.ts");

        String full = playlist.getPlaylist();
        assertTrue(full.contains("#EXT-X-MEDIA-SEQUENCE:1\n"));
        assertTrue(full.contains("#EXTINF:2.000,\ns1.ts\n"));
        // Parts of s8 are still listed while those of s7 are not, so only the latest segments and
        // the open eleventh one keep their part lines.
        assertFalse("old segments list no parts", full.contains("s7.0.ts"));
        assertTrue(full.contains("#EXT-X-PART:DURATION=0.500,URI=\"s8.0.ts\",INDEPENDENT=YES\n"));
        assertTrue(full.contains("#EXT-X-PART:DURATION=0.500,URI=\"s11.0.ts\",INDEPENDENT=YES\n"));
        assertTrue(full.endsWith("#EXT-X-PRELOAD-HINT:TYPE=PART,URI=\"s11.1.ts\"\n"));

        // 20 s of segments, CAN-SKIP-UNTIL 12 s: the three that end more than 12 s before the last are skipped
        String delta = playlist.getDeltaPlaylist();
        // Segments end at 2, 4, … 20 s, so s1 to s3 end at 6 s or earlier and are skipped, while
        // s4 ends at 8 s, exactly 12 s before the last, and stays.
        assertTrue(delta, delta.contains("#EXT-X-SKIP:SKIPPED-SEGMENTS=3\n"));
        assertFalse(delta.contains("\ns3.ts\n"));
        assertTrue(delta.contains("\ns4.ts\n"));
    }
}
