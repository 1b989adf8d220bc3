/*
 * Season returning its own, mutable episode list.
 */
package com.ibopro.ultra.models;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host's season model. */
public class Season {
    public String name = "";
    public final List<EpisodeModel> episodes = new ArrayList<>();

    public String getName() { return name; }
    public List<EpisodeModel> getEpisodeModels() { return episodes; }
    @Override public String toString() { return "Temporada " + name; }
}
