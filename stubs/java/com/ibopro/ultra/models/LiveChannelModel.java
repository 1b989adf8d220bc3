/*
 * Plain channel record, listed by name.
 */
package com.ibopro.ultra.models;

/** Stand-in of the host's live channel model. */
public class LiveChannelModel {
    public String stream_id = "", name = "", category_id = "", url = "";

    public String getStream_id() { return stream_id; }
    public String getName() { return name; }
    public String getCategory_id() { return category_id; }
    public String getUrl() { return url; }
    @Override public String toString() { return name; }
}
