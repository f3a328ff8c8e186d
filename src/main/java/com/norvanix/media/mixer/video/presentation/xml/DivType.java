package com.norvanix.media.mixer.video.presentation.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A block of the layout: a row that takes its parent's whole height unless told otherwise.
 */
@XmlType(name = "divType")
@XmlAccessorType(XmlAccessType.NONE)
public class DivType extends RowType {
    /**
     * The default is the parent's whole height; a layout that gives a height replaces this value.
     */
    public DivType() {
        height = new XmlSizingType(1., true, 0);
    }
}
