/*
 * Mutable name/value pair that AbsRequest sets on a request as one header.
 */
package com.zaltafen.server.communication.tools;

public class HeaderEntry {
    public String mKey;

    public String mValue;

    public HeaderEntry(final String key, final String value) {
        mKey = key;
        mValue = value;
    }
}
