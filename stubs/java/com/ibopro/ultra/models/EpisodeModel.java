/*
 * Plain episode record; toString gives "number. title".
 */
package com.ibopro.ultra.models;

/** Stand-in of the host's episode model. */
public class EpisodeModel {
    public String id = "", episode_num = "", title = "", container_extension = "";

    public String getId() { return id; }
    public String getEpisode_num() { return episode_num; }
    public String getTitle() { return title; }
    public String getContainer_extension() { return container_extension; }
    @Override public String toString() { return episode_num + ". " + title; }
}
