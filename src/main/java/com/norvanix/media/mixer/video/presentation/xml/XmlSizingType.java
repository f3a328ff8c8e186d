/*
 * Holds one size attribute in one of three modes and resolves it against a container dimension.
 * The modes are a sibling fraction (rational over divisor), a percentage, or pixels capped at the
 * container. The nested adapter converts attribute strings to and from these modes.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlSizingType {
    private final boolean percentage;
    private final double value;
    /**
     * Numerator for "col" or "row" sizes. When nonzero it overrides value and needs divisor set
     * first, which RowType does after unmarshalling.
     */
    public final int rational;
    public int divisor = 0;
    private static final Logger log = LoggerFactory.getLogger("XmlSizingType");

    public XmlSizingType() {
        this.value = 0;
        rational = 0;
        this.percentage = false;
    }

    public XmlSizingType(double value, boolean percentage, int rational) {
        this.percentage = percentage;
        this.value = value;
        this.rational = rational;
    }

    /**
     * Examples with a container of 640: "2col" with divisor 4 gives 320, "25%" gives 160, and
     * "800px" gives 640. Results are truncated by the int cast.
     */
    public int getSize(int containerDimension) {
        if (rational != 0
            )
            return (int) (containerDimension * ((double) rational / divisor));
        if (percentage)
            return (int) (containerDimension * value);
        else return (int) Math.min(value, containerDimension);
    }


    public static class XmlSizingTypeXmlAdapter extends XmlAdapter<String, XmlSizingType> {

        @Override
        public XmlSizingType unmarshal(String v) throws Exception {
            boolean percentage = false;
            double value = 0;
            int rational = 0;
            if (v.endsWith("%")) {
                percentage = true;
                value = Integer.parseInt(v.substring(0, v.length() - 1)) / 100.;
            } else if (v.endsWith("px")) {
                value = Integer.parseInt(v.substring(0, v.length() - 2));
            } else if (v.endsWith("col") || v.endsWith("row")) {
                rational = Integer.parseInt(v.substring(0, v.length() - 3));
            } else {
                value = Integer.parseInt(v);
            }
            return new XmlSizingType(value, percentage, rational);
        }

        @Override
        public String marshal(XmlSizingType v) throws Exception {
            // Fractions are always written with "col", even when they were read as "row".
            if (v.rational != 0) {
                return v.rational + "col";
            }
            if (v.percentage) {
                return Math.round(v.value * 100) + "%";
            } else {
                return Math.round(v.value) + "px";
            }

        }
    }
}
