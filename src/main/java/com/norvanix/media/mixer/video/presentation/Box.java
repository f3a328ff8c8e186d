package com.norvanix.media.mixer.video.presentation;

import com.norvanix.sdk.media.YUVFrame;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle of the mixed picture. A box holds its children inside its padding: those with a
 * location sit there, the others flow left to right in lines, wrapping when a line is full; each line
 * is aligned by the position of its first box, and the lines together by the position of the first.
 * A box that holds a frame shows it.
 */
public class Box {
    private final Box parent;
    private final List<Box> children = new ArrayList<>();
    private int width;
    private int height;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int paddingLeft;
    private BoxPosition position = BoxPosition.LEFT;
    private Point location;
    private YUVFrame frame;
    private boolean crop;
    private String watermark;
    private int left;
    private int top;

    public Box(Box parent, int width, int height) {
        this.parent = parent;
        // Negative sizes become 0.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        if (parent != null) {
            // Children lay out and are collected in the order they were made.
            parent.children.add(this);
        }
    }

    /** A box holding the frame, as large as the room inside the sizing box; fill it to size it. */
    public static Box computeBoxWithFrame(Box sizingBox, YUVFrame frame) {
        Dimension room = sizingBox.getSize();
        // Takes the sizing box's room as it is now. Padding set on it later does not change this
        // box.
        Box box = new Box(sizingBox, room.width, room.height);
        box.frame = frame;
        return box;
    }

    /** The room inside the padding. */
    public Dimension getSize() {
        return new Dimension(Math.max(0, width - paddingLeft - paddingRight),
                Math.max(0, height - paddingTop - paddingBottom));
    }

    /** Scales the frame to the largest size that keeps its aspect and fits in the parent. */
    public void fillParent() {
        Dimension room = parent.getSize();
        // A room of 640x360 and a 640x480 frame give min(1.0, 0.75) = 0.75, so 480x360. The cast
        // truncates.
        double scale = Math.min((double) room.width / frame.getWidth(), (double) room.height / frame.getHeight());
        width = (int) (frame.getWidth() * scale);
        height = (int) (frame.getHeight() * scale);
        crop = false;
    }

    /** Shows the frame unscaled, cropped to the parent. */
    public void fillParentNoScale() {
        Dimension room = parent.getSize();
        // A 1920x1080 frame in a 640x360 room gives 640x360. The canvas cuts that from the frame's
        // middle.
        width = Math.min(frame.getWidth(), room.width);
        height = Math.min(frame.getHeight(), room.height);
        crop = true;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPosition(BoxPosition position) {
        this.position = position;
    }

    /** Places the box at this point inside its parent's padding, out of the flow. */
    public void setLocation(int x, int y) {
        // Measured from the parent's inner corner, after its padding.
        this.location = new Point(x, y);
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public YUVFrame getFrame() {
        return frame;
    }

    public boolean isCrop() {
        return crop;
    }

    public String getWatermark() {
        return watermark;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Places this box with its outer corner at the given point, then its children inside it. */
    public void place(int left, int top) {
        this.left = left;
        this.top = top;
        int innerLeft = left + paddingLeft;
        int innerTop = top + paddingTop;
        Dimension room = getSize();
        List<List<Box>> lines = new ArrayList<>();
        List<Box> line = new ArrayList<>();
        int lineWidth = 0;
        for (Box child : children) {
            if (child.location != null) {
                // Placed at once. It takes no room in any line.
                child.place(innerLeft + child.location.x, innerTop + child.location.y);
                continue;
            }
            // The check needs a non-empty line, so a child wider than the room still gets a line
            // of its own.
            if (!line.isEmpty() && lineWidth + child.width > room.width) {
                lines.add(line);
                line = new ArrayList<>();
                lineWidth = 0;
            }
            line.add(child);
            lineWidth += child.width;
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        int linesHeight = lines.stream().mapToInt(Box::lineHeight).sum();
        int y = lines.isEmpty() ? innerTop
                : innerTop + (int) ((room.height - linesHeight) * lines.get(0).get(0).position.vertical);
        for (List<Box> boxes : lines) {
            int width = boxes.stream().mapToInt(b -> b.width).sum();
            // Each line takes the horizontal share of its own first box, so lines can align
            // differently.
            int x = innerLeft + (int) ((room.width - width) * boxes.get(0).position.horizontal);
            for (Box box : boxes) {
                box.place(x, y);
                x += box.width;
            }
            // A line is as tall as its tallest box. Shorter boxes sit at the line's top.
            y += lineHeight(boxes);
        }
    }

    private static int lineHeight(List<Box> line) {
        return line.stream().mapToInt(b -> b.height).max().orElse(0);
    }

    /** This box and every box inside it that holds a frame, in order. */
    public void collectFrameBoxes(List<Box> boxes) {
        // Parent before children, so on the canvas later frames are drawn over earlier ones.
        if (frame != null) {
            boxes.add(this);
        }
        children.forEach(child -> child.collectFrameBoxes(boxes));
    }
}
