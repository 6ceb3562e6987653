/*
 * Holds a download's size and one string per descriptor field, indexed by each Field constant's
 * ordinal.
 */
package com.renbevex.vdm;

public class DownloadDescriptor
{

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
        PRE_DOWNLOAD_MESSAGE,
        POST_DOWNLOAD_MESSAGE,
        POST_UPDATE_MESSAGE,
        PRE_DOWNLOAD_URL,
        POST_DOWNLOAD_URL,
        POST_UPDATE_URL,
        /**
         * Sentinel: its ordinal sets the length of the field array, so it has no slot of its own.
         */
        COUNT
    };

    public String getField(Field f) { return field[f.ordinal()]; };

    public String field[] = new String[Field.COUNT.ordinal()];

}
