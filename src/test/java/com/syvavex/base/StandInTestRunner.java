package com.syvavex.base;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Runner for tests that reach the stand-in servers (stubs/server). */
public class StandInTestRunner extends RobolectricTestRunner {
    public StandInTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under standin.server. come from the JVM's own class loader and not each
        // sandbox's, so whatever one test leaves in them, the next test sees.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                // the stand-in servers bind their ports once per JVM and keep one state, whatever the sandbox
                .doNotAcquirePackage("standin.server.")
                .build();
    }
}
