package com.norvanix.media.mixer.video.presentation.layout;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.media.mixer.video.presentation.BoxPosition;
import com.norvanix.media.mixer.video.presentation.xml.BodyType;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.util.Utils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses the layout for the frames of a mix and places them.
 *
 * <p>The layout folder holds one file a participant count, named by it: {@code 3.xml} lays out three
 * participants. Each {@code video} element shows one stream: with no value, the next stream in turn;
 * with a value, the first stream whose name holds it. With no layout for the count the frames are set
 * in a grid.
 */
public class LayoutController implements IVideoMixerLayout {
    private static final Logger log = LoggerFactory.getLogger(LayoutController.class);
    private static final LayoutOptions DEFAULT_OPTIONS = new LayoutOptions("#000000");

    /**
     * Sorted, so getParticipantCounts lists the counts in ascending order.
     */
    private final Map<Integer, BodyType> layouts = new TreeMap<>();
    private Integer selected;

    public LayoutController(MixerConfig config) {
        File dir = new File(config.getMixerLayoutDir());
        if (!dir.isAbsolute()) {
            // A relative folder is taken under conf/.
            dir = new File(Utils.getFullPath("conf/" + config.getMixerLayoutDir()));
        }
        // Only names of digits and ".xml": "3.xml" and "03.xml" both match, "a3.xml" doesn't. A
        // missing folder or one that can't be listed gives null.
        File[] files = dir.listFiles((d, name) -> name.matches("\\d+\\.xml"));
        if (files == null) {
            log.warn("No layout folder {}: every count is set in a grid", dir);
            return;
        }
        try {
            JAXBContext context = JAXBContext.newInstance(BodyType.class);
            for (File file : files) {
                // A file that fails to parse stops the whole constructor.
                BodyType body = (BodyType) context.createUnmarshaller().unmarshal(file);
                body.addWatermarkPrefix(dir.getPath());
                // "03.xml" and "3.xml" share count 3, and the file listed last wins.
                layouts.put(Integer.valueOf(file.getName().replace(".xml", "")), body);
            }
        } catch (JAXBException e) {
            throw new IllegalStateException("Can not read the layouts in " + dir, e);
        }
    }

    public Collection<Integer> getParticipantCounts() {
        return layouts.keySet();
    }

    public void selectLayout(DecoderResult[] frames, String[] names) {
        // Chosen by frame count alone. The choice holds until the next call.
        selected = layouts.containsKey(frames.length) ? frames.length : null;
    }

    /** The name of the selected layout, or null when the frames are set in a grid. */
    public String getSelectedLayoutName() {
        return selected == null ? null : String.valueOf(selected);
    }

    public LayoutOptions getLayoutOptions() {
        return selected == null ? DEFAULT_OPTIONS : new LayoutOptions(layouts.get(selected).getBackground());
    }

    @Override
    public Layout[] computeLayout(DecoderResult[] frames, String[] names, int width, int height) {
        // A frame that is not a YUVFrame throws ArrayStoreException here.
        YUVFrame[] yuvFrames = Arrays.copyOf(frames, frames.length, YUVFrame[].class);
        Box root = new Box(null, width, height);
        if (selected == null) {
            placeInGrid(root, yuvFrames, width, height);
        } else {
            // A name that repeats keeps its last index.
            Map<String, Integer> numbers = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                numbers.put(names[i], i);
            }
            layouts.get(selected).connectToBox(root, yuvFrames, numbers, new StreamsByDirective(names));
        }
        // Placed only after every box exists, since the flow needs all their widths.
        root.place(0, 0);
        List<Box> boxes = new ArrayList<>();
        root.collectFrameBoxes(boxes);
        return boxes.stream()
                .map(b -> new Layout(b.getFrame(), b.getLeft(), b.getTop(), b.getWidth(), b.getHeight(),
                        b.isCrop(), b.getWatermark()))
                .toArray(Layout[]::new);
    }

    private static void placeInGrid(Box root, YUVFrame[] frames, int width, int height) {
        // Five frames give 3 columns and 2 rows. No frames give 0 and 0, and the loop then never
        // divides.
        int columns = (int) Math.ceil(Math.sqrt(frames.length));
        int rows = columns == 0 ? 0 : (frames.length + columns - 1) / columns;
        for (YUVFrame frame : frames) {
            // Cell sizes truncate: 1280 / 3 = 426. That way a row's cells never overflow the root,
            // and the cells wrap into rows.
            Box cell = new Box(root, width / columns, height / rows);
            Box box = Box.computeBoxWithFrame(cell, frame);
            box.setPosition(BoxPosition.CENTER);
            box.fillParent();
        }
    }

    /**
     * The streams each directive may show, made when a video element first asks: every stream for the
     * empty directive, else the streams whose name holds it.
     */
    private static final class StreamsByDirective extends HashMap<String, List<String>> {
        private final String[] names;

        private StreamsByDirective(String[] names) {
            this.names = names;
        }

        @Override
        public List<String> get(Object directive) {
            // Built once for each directive and kept for this computeLayout call only, since each
            // call makes a new map.
            return computeIfAbsent((String) directive, d -> {
                List<String> streams = new ArrayList<>();
                for (String name : names) {
                    // A case-sensitive substring match: "cam" takes "webcam1".
                    if (name.contains(d)) {
                        streams.add(name);
                    }
                }
                return streams;
            });
        }
    }
}
