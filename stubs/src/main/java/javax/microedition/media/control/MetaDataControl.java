/*
 * Stand-in for the phone's media API (JSR-135, javax.microedition.media) on MicroEmulator, which has
 * no MetaDataControl. Only the members the MIDlet uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Reads the tags of the media a Player holds, such as the author and title.
 */
public interface MetaDataControl extends Control {

    /**
     * @param key a tag key, e.g. "author"
     * @return the value of that tag, null if the media has none
     * @throws IllegalArgumentException if the key is null or not one the control knows
     */
    String getKeyValue(String key);
}
