package de.priritor.yf_android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own Apache HttpClient (YFAPI): android-all carries 22 old framework
 * classes of org.apache.http (e.g. conn.ssl.SSLSocketFactory), which the sandbox would prefer, so
 * DefaultHttpClient fails on https with an IncompatibleClassChangeError. The package is taken from
 * the class path instead (httpclient must come before android-all there).
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// the class entry also keeps the sandbox apart from the plain ones (packages are not
		// compared when Robolectric looks for a sandbox to reuse)
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
