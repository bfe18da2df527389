package de.priritor.yf_android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every Robolectric test here, so that all share one sandbox: the JVM lets only one
 * class loader load the native library ems-native (sockets.FD, ICMPSocket), and each sandbox has
 * its own class loader. It is Robolectric with the app's own Apache HttpClient (YFAPI):
 * android-all carries 22 old framework classes of org.apache.http (e.g. conn.ssl.SSLSocketFactory),
 * which the sandbox would prefer, so DefaultHttpClient fails on https with an
 * IncompatibleClassChangeError. The package is taken from the class path instead (httpclient must
 * come before android-all there).
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
