package com.renbevex.vdm;

import java.io.IOException;

/**
 * A file handle returned by PLStorage.open and used by PLStorageProxy.
 */
public interface PLFile {
    /**
     * Reads the whole file.
     * @param buffer The output buffer.
     * @return The number of bytes read.
     */
    int read(byte[] buffer) throws IOException;
    /**
     * Writes to the file. Called multiple times with every
     * array flushed in a contiguous manner.
     * @param buffer The input buffer.
     */
    void write(byte[] buffer) throws IOException;
    /**
     * Closes the file and dispose resources.
     * @param flush When set to true, only commits the last write
     *        and not the rest of the history.
     */
    void close(boolean flush) throws IOException;
}
