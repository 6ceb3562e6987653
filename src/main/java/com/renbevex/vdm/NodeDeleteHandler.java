package com.renbevex.vdm;

/**
 * The callback takes the path to a node, and should delete the correlated leaf node in the client's tree.
 * Prior to calling this function, the VDM checks that the path points to an existing leaf node.
 * In case of failure, the function should return an error which will be passed by the VDM to the server.
 * The client application receives a state change notification, and should terminate the vDM.
 *
 */
public interface NodeDeleteHandler {
    /**
     * The function removes the node.
     *
     * @param path Path to delete, e.g., ./ParentNode/nodeName
     */
    void delete(final String path) throws VdmException;
}
