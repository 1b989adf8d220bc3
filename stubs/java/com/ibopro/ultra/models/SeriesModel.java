/*
 * Series record with a favourite flag and a replaceable season list.
 */
package com.ibopro.ultra.models;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host's series model. */
public class SeriesModel {
    public String series_id = "", name = "", category_id = "", stream_icon = "", last_modified = "";
    public boolean is_favorite;
    public List<Season> seasons = new ArrayList<>();

    public String getSeries_id() { return series_id; }
    public String getName() { return name; }
    public String getCategory_id() { return category_id; }
    public String getStream_icon() { return stream_icon; }
    public String getLast_modified() { return last_modified; }
    @Override public String toString() { return name; }
}
