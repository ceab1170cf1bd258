package com.talnemex.utils.http;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads org.apache.http from httpclient 4.5 alone. Otherwise the few legacy Apache classes kept in
 * android-all win (SSLSocketFactory among them), and https through DefaultHttpClient ends in an
 * IncompatibleClassChangeError before any TLS is tried. (pom.xml puts httpclient ahead of
 * android-all on the class path. The class named as well gives this runner its own sandbox: sandboxes
 * are shared by configurations that differ in packages alone.)
 */
public class ApacheHttpClientRunner extends RobolectricTestRunner {
	public ApacheHttpClientRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
