/*
 * Checks how LayoutController picks an XML layout file by stream count and turns it into pixel
 * placements on a 1000 x 400 canvas. The placements cover sizes given in pixels, percent and row
 * or column shares, as well as padding with alignment and matching elements to streams by value.
 * The tests also cover the debug labelling of unmatched elements and the grid used when no file
 * exists for the count.
 */
package com.norvanix.media.mixer.video.presentation.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvanix.media.mixer.video.presentation.ParticipantInfo;
import com.norvanix.media.mixer.video.presentation.xml.VideoType;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutControllerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * VideoType.DEBUG is static, so it is reset after each test to keep the debug test from
     * changing how later tests lay out.
     */
    @After
    public void debugOff() {
        VideoType.DEBUG = false;
    }

    /**
     * Writes the XML as <count>.xml into a fresh folder so selectLayout, given that many frames,
     * finds and selects it, as the name assertion checks. Every frame is 100 x 50 (2:1) and
     * carries a ParticipantInfo with its stream name before computeLayout fills the 1000 x 400
     * canvas.
     */
    private Layout[] layOut(String xml, String... names) throws Exception {
        File dir = folder.newFolder();
        Files.write(new File(dir, names.length + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        MixerConfig config = new MixerConfig();
        config.setMixerLayoutDir(dir.getAbsolutePath());
        LayoutController controller = new LayoutController(config);
        DecoderResult[] frames = new DecoderResult[names.length];
        for (int i = 0; i < names.length; i++) {
            YUVFrame frame = new YUVFrame(100, 50);
            ParticipantInfo info = new ParticipantInfo();
            info.setName(names[i]);
            frame.setOpaque(info);
            frames[i] = frame;
        }
        controller.selectLayout(frames, names);
        assertEquals(String.valueOf(names.length), controller.getSelectedLayoutName());
        return controller.computeLayout(frames, names, 1000, 400);
    }

    private static int[] rect(Layout l) {
        return new int[] {l.getX(), l.getY(), l.getWidth(), l.getHeight()};
    }

    @Test
    public void sizesByPixelsPercentAndShares() throws Exception {
        Layout[] layout = layOut("<body>"
                + "<row height=\"1row\"><video width=\"200px\"/><video width=\"50%\"/></row>"
                + "<row height=\"1row\"><video width=\"1col\"/><video width=\"3col\"/></row>"
                + "</body>", "a", "b", "c", "d");
        assertEquals(4, layout.length);
        // Each 1row row gets 400 / 2 = 200 in height. In row one, 200px and 50% of 1000 give cells
        // 200 and 500 wide, where the 2:1 frame fits 200 x 100 and 400 x 200 at the cell's top
        // left. In row two, 1col and 3col split 1000 into 250 and 750, giving 250 x 125 and 400 x
        // 200.
        assertArrayEquals(new int[] {0, 0, 200, 100}, rect(layout[0]));
        assertArrayEquals(new int[] {200, 0, 400, 200}, rect(layout[1]));
        assertArrayEquals(new int[] {0, 200, 250, 125}, rect(layout[2]));
        assertArrayEquals(new int[] {250, 200, 400, 200}, rect(layout[3]));
    }

    @Test
    public void paddingAndAlignmentPlaceTheFrame() throws Exception {
        // CENTER adds half the spare width to the padding, x = 100 + (900 - 760) / 2 = 170, while
        // y stays at padding-top's 20 because the frame fills the room's full height.
        Layout[] layout = layOut("<body><video padding-left=\"100\" padding-top=\"20\" align=\"CENTER\"/></body>",
                "a");
        // the room is 900 x 380 inside the padding; the 2:1 frame fills 760 x 380, centred in it
        assertArrayEquals(new int[] {170, 20, 760, 380}, rect(layout[0]));
    }

    @Test
    public void videoElementsPickStreamsByValue() throws Exception {
        // The element whose value is desk receives the stream named my-desktop, and the element
        // without a value receives the remaining anna.
        Layout[] layout = layOut("<body><row height=\"1row\"><video width=\"1col\"/>"
                + "<video width=\"1col\">desk</video></row></body>", "anna", "my-desktop");
        assertEquals("anna", ((ParticipantInfo) layout[0].getFrame().getOpaque()).getName());
        assertEquals("my-desktop", ((ParticipantInfo) layout[1].getFrame().getOpaque()).getName());
    }

    @Test
    public void videoElementWithNoStream() throws Exception {
        String xml = "<body><row height=\"1row\"><video width=\"1col\">nobody</video>"
                + "<video width=\"1col\"/></row></body>";
        // Outside debug mode the element asking for nobody matches no stream and yields no
        // placement, so only the valueless element appears, holding stream a, and b is not placed.
        Layout[] layout = layOut(xml, "a", "b");
        assertEquals(1, layout.length);
        assertEquals("a", ((ParticipantInfo) layout[0].getFrame().getOpaque()).getName());

        // in debug mode the element borrows the last stream and is labelled with what it wanted
        VideoType.DEBUG = true;
        layout = layOut(xml, "a", "b");
        assertEquals(2, layout.length);
        assertEquals("No stream for: nobody", ((ParticipantInfo) layout[0].getFrame().getOpaque()).getName());
        assertEquals("a", ((ParticipantInfo) layout[1].getFrame().getOpaque()).getName());
    }

    @Test
    public void countWithoutLayoutFallsBackToGrid() throws Exception {
        // The folder holds no XML, so no layout exists for three frames: getSelectedLayoutName
        // returns null and computeLayout falls back to a grid.
        MixerConfig config = new MixerConfig();
        config.setMixerLayoutDir(folder.newFolder().getAbsolutePath());
        LayoutController controller = new LayoutController(config);
        DecoderResult[] frames = {new YUVFrame(100, 50), new YUVFrame(100, 50), new YUVFrame(100, 50)};
        controller.selectLayout(frames, new String[] {"a", "b", "c"});
        assertNull(controller.getSelectedLayoutName());
        // Three frames give two columns and two rows, so each cell is 1000 / 2 = 500 by 400 / 2 =
        // 200. The 2:1 frame fills 400 x 200 and sits (500 - 400) / 2 = 50 in from its cell's left
        // edge, so x is 50 or 550.
        Layout[] layout = controller.computeLayout(frames, new String[] {"a", "b", "c"}, 1000, 400);
        // two columns of 500 x 200 cells, each frame centred in its cell
        assertArrayEquals(new int[] {50, 0, 400, 200}, rect(layout[0]));
        assertArrayEquals(new int[] {550, 0, 400, 200}, rect(layout[1]));
        assertArrayEquals(new int[] {50, 200, 400, 200}, rect(layout[2]));
    }
}
