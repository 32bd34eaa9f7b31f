/*
 * Lists the playback kinds; STREAM is the only one.
 */
package com.evlanex.kicaumasterburungmantenan;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
