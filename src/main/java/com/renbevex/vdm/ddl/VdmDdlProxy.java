package com.renbevex.vdm.ddl;

import com.renbevex.android.RbException;
import com.renbevex.vdm.VdmException;

/**
 Native proxy for the VDM Device Description Library (DDL).
 */
class VdmDdlProxy {

    /**
     The constructor creates the VdmDdlProxy object.

     @see VdmDdlProxy#destroy
     */
    VdmDdlProxy() throws VdmException {

        // The native object is created in the constructor, so a failed create throws before any
        // proxy is handed out and destroy is never reached for it.
        int res = create();
        // any non-zero native result is an error code
        if (res != 0)
            throw new VdmException(RbException.VdmError.fromInt(res));
    }

    /**
     PAL call that actually creates the VdmDdlProxy object.

     @return 0 on success or otherwise an error code.

     @see VdmDdlProxy#destroy
     */
    protected native int create();

    /**
     PAL call that actually destroy the VdmDdlProxy object.

     @see VdmDdlProxy#create
     */
    protected native void destroy();
}
