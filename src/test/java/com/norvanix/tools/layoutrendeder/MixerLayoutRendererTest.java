/*
 * Runs MixerLayoutRenderer's main in a child JVM with the test's own java binary and class path,
 * then checks its exit code and the PNG it writes. The three-participant image is sampled at four
 * points, three inside frames and one in the background, with a per-channel tolerance. A missing
 * layout folder must end with exit code 1.
 */
package com.norvanix.tools.layoutrendeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MixerLayoutRendererTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private int render(String... args) throws Exception {
        // Four slots come before the arguments: the java binary, -cp, the class path and the main
        // class name.
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = MixerLayoutRenderer.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // A separate process lets the exit code be checked; inheritIO sends its output to the
        // test's console.
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A run longer than 60 s fails the assertion; exitValue is read only once the process has
        // ended.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    public void rendersTheShippedLayoutForThreeParticipants() throws Exception {
        File out = folder.newFolder();
        // The expected file names 3.png and 7_fallback.png show that -n gives the participant
        // count and -o the output folder.
        assertEquals(0, render("-n=3", "-o=" + out, "layout"));
        BufferedImage image = ImageIO.read(new File(out, "3.png"));
        assertEquals(1280, image.getWidth());
        // conf/layout/3.xml: two frames side by side on top, one centred below, on a dark background
        int grey = 0x696969;
        // Sample points in the 1280-wide image: top left (320,100) and top right (960,100), the
        // centre below (640,450), and (100,450) beside the lower frame for the background.
        assertTrue(near(grey, image.getRGB(320, 100)));
        assertTrue(near(grey, image.getRGB(960, 100)));
        assertTrue(near(grey, image.getRGB(640, 450)));
        assertTrue(near(0x202020, image.getRGB(100, 450)));

        assertEquals(0, render("-n=7", "-o=" + out, "layout"));
        // For seven participants, the test expects the image under the 7_fallback name.
        assertTrue(new File(out, "7_fallback.png").isFile());
    }

    @Test
    public void missingLayoutFolderExitsWithError() throws Exception {
        // A layout folder that does not exist must end the process with exit code 1.
        assertEquals(1, render("-n=3", "-o=" + folder.getRoot(), "no-such-layouts"));
    }

    private static boolean near(int expected, int rgb) {
        // Shifts 0, 8 and 16 pick blue, green and red, so alpha in the top byte is ignored. Each
        // channel may differ by up to 4: 0x6D6565 passes against 0x696969 (4 each), while 0x6E6969
        // fails (5).
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 4) {
                return false;
            }
        }
        return true;
    }
}
