/*
 * Holds a branch as Gson reads it from the server. It has no constructor or setters, so only
 * deserialization fills it.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

/**
 * A branch of an institution, offered as a filter. The id is boxed: callers remove it from
 * Integer lists by value.
 */
public class Branch {
    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
