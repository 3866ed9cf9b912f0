/*
 * Player kinds a preference can name; stream is the only one.
 */
package com.obderio.newalbum;

public enum PlayerType {
    STREAM
}
