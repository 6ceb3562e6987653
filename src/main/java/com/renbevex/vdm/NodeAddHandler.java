package com.renbevex.vdm;

/**
 * Add nodes callback.
 * The callback will be called by VDM in those cases:
 * 1. The VDM needs to add a leaf node in the TNDS tree for non existing path.
 * 2. When Client GenericAlert requests to add non-existing node.
 * 3. When Client Get command requests to get content of non-existing node.
 * 4. When Client Add command requests to add non-existing node.
 * 5. When Client Replace command requests to Replace non-existing node.
 *
 * All of the above is applicable only if the AddNodeHandler is registered
 * by the client.
 * The previous logic of "making node not found" still applies if the client didn't register this callback.
 * The purpose of this callback is allowing the client to create new node(s) "on the fly".
 *
 */
public interface NodeAddHandler {
    /**
     * The function adds leaf mode under the TNDS tree.
     * The implementation of the function will return the ID of the created node.
     * The return values are as described in VDM-API spec.
     *
     * @param path
     * @param pathLength
     * @param type
     * @param format
     * @param node_name
     * @param operation_phase
     * @return node ID or a number between -1 and -10000 inclusive.
     */
    public int add(final byte[] path,
                   long pathLength,
                   final long type,
                   String format,
                   String node_name,
                   int operation_phase)
                   throws VdmException;


    /**
     * Definition of operation phase.
     * In most cases all nodes will be added with SINGLE_NODE.
     * However, in some cases the VDM has a list of nodes to be added.
     * In those cases the phase can be CREATE_INTERIOR_NODES, CREATE_LEAF_NODES or
     * UPDATE_LEAF_NODES, and the implementation is recommended to handle those cases in an optimized way.
     * You can read about this optimization in the VDM API spec.
     */
    public static class OperationPhase {
        /* Create single node.*/
        public static final int SINGLE_NODE = 0;
    }

}
