/*
 * Builds one row of the layout from XML: JAXB fills the attributes and the div, video or row
 * children, the enclosing element is recorded before unmarshalling, and afterwards the children's
 * col/row fractions are turned into shares. connectToBox makes a Box for the row inside the
 * container and passes it to each child in order. Children therefore size themselves within the
 * row and claim streams from the shared maps in document order.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.media.mixer.video.presentation.BoxPosition;
import com.norvanix.sdk.media.YUVFrame;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlType(name = "rowType")
@XmlAccessorType(XmlAccessType.NONE)
public class RowType implements StructuredType {
    private static final Logger log = LoggerFactory.getLogger("RowType");
    @XmlAttribute(name = "x")
    protected Integer x = 0;
    @XmlAttribute(name = "y")
    protected Integer y = 0;
    @XmlAttribute(name = "width")
    @XmlJavaTypeAdapter(XmlSizingType.XmlSizingTypeXmlAdapter.class)
    protected XmlSizingType width = new XmlSizingType(1., true, 0);
    @XmlAttribute(name = "height")
    @XmlJavaTypeAdapter(XmlSizingType.XmlSizingTypeXmlAdapter.class)
    protected XmlSizingType height = new XmlSizingType();
    @XmlAttribute(name = "padding-left")
    protected Integer paddingLeft = 0;
    @XmlAttribute(name = "padding-right")
    protected Integer paddingRight = 0;
    @XmlAttribute(name = "padding-top")
    protected Integer paddingTop = 0;
    @XmlAttribute(name = "padding-bottom")
    protected Integer paddingBottom = 0;
    @XmlAttribute(name = "align")
    protected String align = "LEFT";
    @XmlElements({
            @XmlElement(name = "div", type = DivType.class),
            @XmlElement(name = "video", type = VideoType.class),
            @XmlElement(name = "row", type = RowType.class)
    })
    protected List<StructuredType> children = new ArrayList<>();
    /**
     * Set only by beforeUnmarshal; getRootParent delegates to it.
     */
    public StructuredType straightParent;

    private void beforeUnmarshal(Unmarshaller unmarshaller, Object parent) {
        straightParent = (StructuredType) parent;
    }

    /**
     * Each child's rational becomes a numerator over the sum of all children's rationals. Example:
     * heights 1row, 2row, 1row give a total of 4, so the middle child later gets 2/4 of the row's
     * height. Null sizings are skipped. Children with rational 0 also receive the divisor, but
     * getSize ignores it for them.
     */
    private void afterUnmarshal(Unmarshaller u, Object parent) {
        int totalRowHeight =
                children.stream().map(StructuredType::getHeight).filter(Objects::nonNull)
                        .reduce(0, (num, xml) -> num + xml.rational, Integer::sum);

        children.stream().map(StructuredType::getHeight).filter(Objects::nonNull)
                .forEach(xml -> xml.divisor = totalRowHeight);

        int totalCellWidth =
                children.stream().map(StructuredType::getWidth).filter(Objects::nonNull)
                        .reduce(0, (num, xml) -> num + xml.rational, Integer::sum);

        children.stream().map(StructuredType::getWidth).filter(Objects::nonNull)
                .forEach(xml -> xml.divisor = totalCellWidth);
    }

    public void connectToBox(Box boxContainer,
                             YUVFrame frames[],
                             Map<String, Integer> streamNameToTheirNumbers,
                             Map<String, List<String>> frameDirectivesToStreamNames) {
        // Sizes resolve against the container's current size, so nested rows are sized top-down.
        Box boxRow =
                new Box(boxContainer, width.getSize(boxContainer.getSize().width),
                        height.getSize(boxContainer.getSize().height));
        boxRow.setPaddingTop(paddingTop);
        boxRow.setPaddingRight(paddingRight);
        boxRow.setPaddingLeft(paddingLeft);
        boxRow.setPaddingBottom(paddingBottom);
        try {
            // An align that names no BoxPosition constant is only logged, and layout continues
            // without setPosition.
            boxRow.setPosition(BoxPosition.valueOf(align));
        } catch (IllegalArgumentException e) {
            log.error("Configuration fault: ", e);
        }
        // 0,0 counts as unset, so x="0" y="0" never calls setLocation.
        if (x != 0 || y != 0)
            boxRow.setLocation(x, y);
        // Video children remove the streams they take from the shared maps, so list order decides
        // which child gets which stream.
        children.forEach(xml -> xml.connectToBox(boxRow, frames, streamNameToTheirNumbers,
                frameDirectivesToStreamNames));
    }

    public void addWatermarkPrefix(String pre) {
        children.forEach(c -> c.addWatermarkPrefix(pre));
    }

    public BodyType getRootParent() {
        return straightParent.getRootParent();
    }

    public XmlSizingType getWidth() {
        return width;
    }

    public XmlSizingType getHeight() {
        return height;
    }
}
