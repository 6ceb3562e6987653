package com.renbevex.vdm;

/**
 * The callback takes as parameters a leaf node path, along with the correlator value retrieved
 * from the Exec command.
 * In case of failure, the function should return an error which will be passed by the vDM to the server.
 * The client application receives a state change notification, and should terminate the vDM.
 * Refer to the vDM and Client API spec for command usage and further details.
 *
 */
public interface NodeExecuteHandler {
    /**
     * The function executes the node.
     *
     * @param correlation_id See spec.
     * @param node_path Path to ExecNode
     *
     * @return Return value as described in VDM-API spec.
     */
    int execute(final byte[] correlation_id,
                final String node_path
                ) throws VdmException;
}
