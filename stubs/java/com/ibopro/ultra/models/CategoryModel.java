package com.ibopro.ultra.models;

/** Stand-in of the host's category model (live, movies, series). */
public class CategoryModel {
    public String id = "", name = "";

    public String getId() { return id; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
