package com.renbevex.vdm.ddl;

import com.renbevex.vdm.VdmException;

/**
 VDM Device Description Library (DDL).
 */
public class VdmDdl {
    private VdmDdlProxy _proxy;

    /**
     The constructor creates the VdmDdl object.

     @see VdmDdl#destroy
     */
    public VdmDdl() throws VdmException {
        // A fresh instance always has a null proxy here, so the native library is created once per
        // VdmDdl.
        if (_proxy == null)
            _proxy = new VdmDdlProxy();
    }

    /**
     Destroying ddl.
     */
    public void destroy() {
        // Releases the native object; destroy is not guarded against repeated calls.
        _proxy.destroy();
    }
}
