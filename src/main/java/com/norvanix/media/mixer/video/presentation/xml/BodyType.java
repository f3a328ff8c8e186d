package com.norvanix.media.mixer.video.presentation.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The root element of a layout file: a div as large as the mixed picture.
 */
@XmlRootElement(name = "body")
@XmlType(name = "bodyType")
@XmlAccessorType(XmlAccessType.NONE)
public class BodyType extends DivType {
    /** The colour of the picture where no frame is, as {@code #RRGGBB}. */
    @XmlAttribute(name = "background")
    protected String background = "#000000";

    /**
     * Black unless the layout sets background; the value is returned as written, without checks.
     */
    public String getBackground() {
        return background;
    }

    /**
     * The body is the top of the layout, so walking up from any div ends here.
     */
    @Override
    public BodyType getRootParent() {
        return this;
    }
}
