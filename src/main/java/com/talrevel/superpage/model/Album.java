/*
 * Plain public fields with no logic; downloads and updateTime are strings placed straight into
 * text views.
 */
package com.talrevel.superpage.model;

/**
 * One album of the album server, as AlbumListRequest reads it.
 */
public class Album {
    public int id;
    public String name;
    public String source;
    public String packageName;
    public String size;
    public String downloads;
    public String updateTime;
}
