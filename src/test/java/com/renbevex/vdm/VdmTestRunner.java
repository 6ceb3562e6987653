package com.renbevex.vdm;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one Robolectric configuration of all tests. The library's own classes are loaded by the
 * sandbox but not instrumented, so their System.loadLibrary calls load the native stand-ins as on
 * a device (a native library can be loaded by one class loader only).
 */
public class VdmTestRunner extends RobolectricTestRunner {
    public VdmTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Every class under com.renbevex, the library's and these tests' alike, is loaded without
        // instrumentation.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("com.renbevex")
                .build();
    }
}
