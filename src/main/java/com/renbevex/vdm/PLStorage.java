package com.renbevex.vdm;

import java.io.IOException;

/**
 * Typed storage items; their ordinals arrive from native code as ints.
 */
public interface PLStorage {
   /**
    * Ordinal order must match the native encoding, because PLStorageProxy indexes values().
    */
   public static enum AccessMode {
        READ, WRITE
    };

    /**
     * Ordinal order must match the native encoding, because PLStorageProxy indexes values().
     */
    public static enum ItemType {
        DMTREE, RESERVED, DLRESUME
    };

    /**
     * The function opens a source file in a specified mode.
     *
     * @param itemType mapped storage type
     * @param mode read or write
     *
     * @return opened file for read or write or null in case of failure
     * @throws IOException
     */
    PLFile open(ItemType itemType, AccessMode mode) throws IOException;

    /**
     * The function deletes a storage item.
     *
     * @param itemType mapped storage type
     */
    void delete(ItemType itemType);
}
