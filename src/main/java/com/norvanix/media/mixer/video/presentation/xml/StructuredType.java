/*
 * Common contract for the XML layout elements: each exposes its raw sizings, resolves the root
 * body, lays itself into a parent Box and passes a watermark prefix down.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.sdk.media.YUVFrame;

import java.util.List;
import java.util.Map;

public interface StructuredType {
  BodyType getRootParent();

  XmlSizingType getWidth();

  XmlSizingType getHeight();

  void connectToBox(Box boxContainer,
                    YUVFrame frames[],
                    Map<String, Integer> streamNameToTheirNumbers,
                    Map<String, List<String>> frameDirectivesToStreamNames);

  void addWatermarkPrefix(String pre);
}
