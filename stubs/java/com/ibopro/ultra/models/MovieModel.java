/*
 * Movie record whose pro, last_position and recent_mil hold resume state.
 */
package com.ibopro.ultra.models;

/** Stand-in of the host's movie model, also its resume and favourite record. */
public class MovieModel {
    public String stream_id = "", name = "", category_id = "", stream_icon = "", tmdb_id = "",
            container_extension = "", added = "";
    public boolean is_locked, is_favorite;
    public int pro;
    public long last_position, recent_mil;

    public String getStream_id() { return stream_id; }
    public String getName() { return name; }
    public String getCategory_id() { return category_id; }
    public String getStream_icon() { return stream_icon; }
    public String getAdded() { return added; }
    public boolean isIs_locked() { return is_locked; }
    public int getPro() { return pro; }
    public long getRecent_mil() { return recent_mil; }
    @Override public String toString() { return name; }
}
