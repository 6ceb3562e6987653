package com.renbevex.vdm;

/**
 * The callback takes the path to a node,
 * Prior to calling this function, the VDM checks that the path points to an existing leaf node
 * and it is an Exec node.
 * In case of failure, the function should return an error which will be passed by the VDM to the server.
 *
 */
public interface NodePreExecuteHandler {
    /**
     * The function notifies the client the exec node is about to be executed.
     *
     * @param path
     *
     * @return Return a number between -1 and -10000 inclusive.
     */
    public int onPreExecuteNode(final String path
                   );
}
