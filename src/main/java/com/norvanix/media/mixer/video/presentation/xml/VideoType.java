/*
 * Binds one video element to an input stream and places its frame. The element's text is looked up
 * in frameDirectivesToStreamNames, and the first listed name still present in
 * streamNameToTheirNumbers picks the frame index. That name is then consumed from both structures,
 * so later elements cannot reuse it. The frame goes with a sizing box built from the element's
 * attributes to Box.computeBoxWithFrame, and the result fills its parent by fillParent or, with
 * crop, fillParentNoScale. Through the getters, absent attributes read as 0, LEFT or false.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.media.mixer.video.presentation.BoxPosition;
import com.norvanix.media.mixer.video.presentation.ParticipantInfo;
import com.norvanix.sdk.media.YUVFrame;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "videoType")
public class VideoType implements StructuredType {
  private static final Logger log = LoggerFactory.getLogger(VideoType.class);
  /**
   * Global switch shared by all instances; when false, an element without a matching stream draws
   * nothing.
   */
  public static boolean DEBUG = false;
  /**
   * Text content of the element, used as the key into the directive map; null is looked up as the
   * empty key.
   */
  @XmlValue
  protected String value;
  @XmlAttribute(name = "x")
  protected Integer x;
  @XmlAttribute(name = "y")
  protected Integer y;
  @XmlAttribute(name = "width")
  @XmlJavaTypeAdapter(XmlSizingType.XmlSizingTypeXmlAdapter.class)
  protected XmlSizingType width;
  @XmlAttribute(name = "height")
  @XmlJavaTypeAdapter(XmlSizingType.XmlSizingTypeXmlAdapter.class)
  protected XmlSizingType height;
  @XmlAttribute(name = "padding-left")
  protected Integer paddingLeft;
  @XmlAttribute(name = "padding-right")
  protected Integer paddingRight;
  @XmlAttribute(name = "padding-top")
  protected Integer paddingTop;
  @XmlAttribute(name = "padding-bottom")
  protected Integer paddingBottom;
  @XmlAttribute(name = "align")
  protected String align;
  @XmlAttribute(name = "crop")
  protected Boolean crop;
  @XmlAttribute(name = "watermark")
  protected String watermark;
  /**
   * Enclosing element, set in beforeUnmarshal; getRootParent delegates to it.
   */
  private StructuredType parent;

  public VideoType() {
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int getX() {
    if (x == null) {
      return 0;
    }
    return x;
  }

  public void setX(Integer value) {
    this.x = value;
  }

  public int getY() {
    if (y == null) {
      return 0;
    }
    return y;
  }

  public void setY(Integer value) {
    this.y = value;
  }

  /**
   * Resolves the width against a container dimension, or gives 0 when the attribute was absent.
   * The no-argument getWidth() returns the raw sizing, which may be null.
   */
  public int getWidth(int cont) {
    if (width == null) {
      return 0;
    }
    return width.getSize(cont);
  }

  public void setWidth(XmlSizingType value) {
    this.width = value;
  }

  public int getHeight(int cont) {
    if (height == null) {
      return 0;
    }
    return height.getSize(cont);
  }

  public void setHeight(XmlSizingType value) {
    this.height = value;
  }

  public int getPaddingLeft() {
    if (paddingLeft == null) {
      return 0;
    }
    return paddingLeft;
  }

  public void setPaddingLeft(Integer value) {
    this.paddingLeft = value;
  }

  public int getPaddingRight() {
    if (paddingRight == null) {
      return 0;
    }
    return paddingRight;
  }

  public void setPaddingRight(Integer value) {
    this.paddingRight = value;
  }

  public int getPaddingTop() {
    if (paddingTop == null) {
      return 0;
    }
    return paddingTop;
  }

  public void setPaddingTop(Integer value) {
    this.paddingTop = value;
  }

  public int getPaddingBottom() {
    if (paddingBottom == null) {
      return 0;
    }
    return paddingBottom;
  }

  public void setPaddingBottom(Integer value) {
    this.paddingBottom = value;
  }

  public String getAlign() {
    if (align == null) {
      return "LEFT";
    }
    return align;
  }

  public void setAlign(String value) {
    this.align = value;
  }

  public boolean isCrop() {
    if (crop == null) {
      return false;
    }
    return crop;
  }

  public void setCrop(Boolean value) {
    this.crop = value;
  }

  @Override
  public void addWatermarkPrefix(String pre) {
    if (watermark != null && !watermark.startsWith("/"))
      watermark = pre + "/" + watermark;
  }

  @Override
  public BodyType getRootParent() {
    return parent.getRootParent();
  }

  @Override
  public void connectToBox(Box boxContainer,
                           YUVFrame frames[],
                           Map<String, Integer> streamNameToTheirNumbers,
                           Map<String, List<String>> frameDirectivesToStreamNames) {
    YUVFrame f;
    // A null text uses the empty key, which is the same list getDebugFrame draws from, though
    // getDebugFrame takes from the other end.
    List<String> streamsWithVideo = frameDirectivesToStreamNames.get(value == null ? "" : value);
    if (streamsWithVideo == null || streamsWithVideo.isEmpty()) {
      if (!DEBUG) {
        // no input
        return;
      } else {
        f = getDebugFrame(frames, streamNameToTheirNumbers, frameDirectivesToStreamNames);
      }
    } else {
      // Each removal permanently shortens the caller's list. Running off its end, or a stream
      // number beyond the frames array, arrives in the catch as IndexOutOfBoundsException.
      try {
        // Get rid of stream that are not in the source list
        // For example if we got stream tag instead real stream name
        String name = streamsWithVideo.remove(0);
        while (!streamNameToTheirNumbers.containsKey(name)) name = streamsWithVideo.remove(0);
        int streamNumber = streamNameToTheirNumbers.get(name);
        f = frames[streamNumber];
        // Dropping the claimed name keeps any later element, in this box or elsewhere, from taking
        // the same frame.
        streamNameToTheirNumbers.remove(name);
      } catch (IndexOutOfBoundsException ee) {
        // Not enough streams;
        // debug frame will be picked up below
        if (!DEBUG) return;
        f = getDebugFrame(frames, streamNameToTheirNumbers, frameDirectivesToStreamNames);
      }
    }
    if (f != null) {
      // The attribute-based sizing box is paired with the frame here. Alignment and watermark are
      // then applied to the resulting box as well.
      Box boxVideo = Box.computeBoxWithFrame(produceVideSizingBox(boxContainer), f);
      boxVideo.setWatermark(watermark);
      try {
        boxVideo.setPosition(BoxPosition.valueOf(getAlign()));
      } catch (IllegalArgumentException e) {
        log.error("Configuration fault: ", e);
      }
      // isCrop defaults to false, so without the attribute the fillParent path runs.
      if (isCrop()) boxVideo.fillParentNoScale();
      else boxVideo.fillParent();
    }
  }

  /**
   * An absent width or height falls back to the container's full dimension. Example: a 640x360
   * container with width="50%" and no height gives 320x360; with both absent the result is
   * 640x360.
   */
  private Box produceVideSizingBox(Box boxContainer) {
    int width;
    int height;
    if (this.width == null && this.height == null) {
      width = boxContainer.getSize().width;
      height = boxContainer.getSize().height;
    } else if (this.width == null || this.height == null) {
      if (this.width != null) {
        width = getWidth(boxContainer.getSize().width);
        height = boxContainer.getSize().height;
      } else {
        height = getHeight(boxContainer.getSize().height);
        width = boxContainer.getSize().width;
      }
    } else {
      height = getHeight(boxContainer.getSize().height);
      width = getWidth(boxContainer.getSize().width);
    }
    Box box = new Box(boxContainer, width, height);
    box.setPaddingBottom(getPaddingBottom());
    box.setPaddingTop(getPaddingTop());
    box.setPaddingLeft(getPaddingLeft());
    box.setPaddingRight(getPaddingRight());
    try {
      box.setPosition(BoxPosition.valueOf(getAlign()));
    } catch (IllegalArgumentException e) {
      log.error("Configuration fault: ", e);
    }
    // As in RowType, 0,0 means no explicit location.
    if (getX() != 0 || getY() != 0)
      box.setLocation(getX(), getY());
    return box;
  }

  /**
   * Fallback for DEBUG mode. It takes names from the end of the empty-key list until one is still
   * unclaimed, labels that frame's participant with the element's text, and claims the frame. It
   * returns null after printing diagnostics when the list is absent or empty. Exhausting a
   * non-empty list without a match throws RuntimeException.
   */
  private YUVFrame getDebugFrame(YUVFrame[] frames, Map<String, Integer> streamNameToTheirNumbers, Map<String,
          List<String>> frameDirectivesToStreamNames) {
    List<String> streamsWithVideo = frameDirectivesToStreamNames.get("");
    if (streamsWithVideo == null || streamsWithVideo.isEmpty()) {
      System.err.println("Insufficient streams unmatched number for debug frame usage");
      System.err.println("Current frame pattern: " + this.value);
      System.err.println("Remaining frames: " + Arrays.toString(streamNameToTheirNumbers.keySet().toArray()));
      return null;
    } else {
      String name;
      try {
        // Get rid of stream that are not in the source list
        // For example if we got stream tag instead real stream name
        name = streamsWithVideo.remove(streamsWithVideo.size() - 1);
        while (!streamNameToTheirNumbers.containsKey(name))
          name = streamsWithVideo.remove(streamsWithVideo.size() - 1);
      } catch (IndexOutOfBoundsException e) {
        throw new RuntimeException(e);
      }

      YUVFrame f = frames[streamNameToTheirNumbers.get(name)];
      ((ParticipantInfo) f.getOpaque()).setName("No stream for: " + this.value);
      streamNameToTheirNumbers.remove(name);
      return f;
    }
  }

  private void beforeUnmarshal(Unmarshaller u, Object parent) {
    this.parent = (StructuredType) parent;
  }

  @Override
  public XmlSizingType getWidth() {
    return width;
  }

  @Override
  public XmlSizingType getHeight() {
    return height;
  }
}
