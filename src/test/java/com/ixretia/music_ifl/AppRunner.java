/*
 * The test runner every test class here names in @RunWith; it changes only which packages
 * Robolectric's class loader takes over.
 */
package com.ixretia.music_ifl;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with org.apache.http kept out of the sandbox, so the app gets httpclient's
 * classes and not the partial old copies in android-all.
 */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from Robolectric's usual configuration for the method and only adds the
		// exclusion, so org.apache.http loads from the test classpath.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
