package com.renbevex.vdm;

import java.util.HashMap;

/**
 * Callback for headers received on HTTP 200 responses from DM/DL servers.
 */
public interface HttpHeadersObserver {
    /**
     * Invoked on every HTTP 200 response from DM/DL servers.
     * @param httpHeaders - map that contains being observed headers(and their values) of what was received from server.
     *                    The Method notify() must be called after DL/DM session has completed, and responsible for
     *                    storing the new values for later use with method setHttpHeaders().
     */
    void notify(HashMap<String, String> httpHeaders);

}
