/*
 * Forwards registry reads and writes to the registry taken from the factory on each call; the
 * setters turn a VdmException into its error value and return 0 on success, while
 * deleteKeysByPrefix lets the exception propagate.
 */
package com.renbevex.vdm;

class PLRegistryProxy {
    private PLFactory _factory;
    /**
     * Constructor.
     *
     */
    public PLRegistryProxy(PLFactory factory) {
        initInstance();
        _factory = factory;
    }

    protected int setStringValue( String key, String value) {
        int result = 0;
        try {
          _factory.getRegistry().setStringValue(key, value);

        } catch (VdmException e) {
            // The caught exception's error value becomes the result, so a nonzero return marks
            // failure.
            result = e.vdmError.val;
        }

        return result;    // ok
    }

    protected String getStringValue(String key) {
        // A null result for an absent key passes through unchanged.
        return _factory.getRegistry().getStringValue(key);
    }

    protected int setIntValue(String key, int value) {
        int result = 0;
        try {
            _factory.getRegistry().setIntValue(key, value);
        } catch (VdmException e) {
            result = e.vdmError.val;
        }

        return result;    // ok
    }

    protected Integer getIntValue(String key) {
        // Integer rather than int, so an absent key can come back as null.
        return _factory.getRegistry().getIntValue(key);
    }

    protected void deleteKeysByPrefix( String keyPrefix)
    throws VdmException {
        _factory.getRegistry().deleteKeysByPrefix(keyPrefix);
    }

    protected native void terminate();

    private native void initInstance();

    private static native void initIDs();

    static {
        initIDs();
    }
}
