/*
 * Holds a resource's size and its text fields, each stored in the array slot at its enum ordinal.
 */
package com.renbevex.vdm;

/**
 * Description of the resource being downloaded.
 *
 */
public class DownloadDescriptor {
    public long size;
    public static enum Field {
        SIZE,
        OBJECT_URI,
        TYPE,
        NAME,
        VERSION,
        VENDOR,
        DESCRIPTION,
        INSTALL_NOTIFY_URI,
        NEXT_URL,
        INFO_URL,
        ICON_URI,
        INSTALL_PARAM,
        COUNT
    }
    public String getField(Field key) {
        return field[key.ordinal()];
    }
    /**
     * COUNT only sizes the array, giving 12 slots: SIZE at index 0 through INSTALL_PARAM at 11.
     */
    public String[] field = new String[Field.COUNT.ordinal()];
}
