package com.renbevex.vdm;

/**
 * The callbacks take a node (given by params) that returns XML formatted data (given by xml).
 * In case of failure, the function should return an error which will be passed by the VDM to the server.
 * The client application receives a state change notification.
 * Following an unsuccessful read, the VDM terminates the session.
 *
 */
public interface NodeIoHandler {

    /**
     * Reads from the underlying source to dest on behalf of the server.
     *
     * @param params Node parameters.
     * @param out Output buffer.
     *
     * @return Number of bytes read (0 equals EOF) or negative platform error.
     */
    int read(final int params, final byte[] out) throws VdmException;

    /**
     * Writes from the source to the underlying destination on behalf of the server.
     *
     * @param params Node parameters.
     * @param in Input buffer.
     * @param size Number of bytes to write.
     */
    void write(final int params, final byte[] in, final int size)
        throws VdmException;

}
