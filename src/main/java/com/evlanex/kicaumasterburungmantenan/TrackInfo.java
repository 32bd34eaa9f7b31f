/*
 * A plain mutable holder with four public string fields, each starting empty.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * The tag of a track as the info tasks read it; "" for a value the track does not have.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
