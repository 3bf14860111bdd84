/*
 * JUnit runner that tells Robolectric which classes to leave to the normal class loader, and sets
 * the VM name before any test class loads.
 */
package de.selnodor.directupload;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the phone, joined to the stand-in server: httpclient 4.5 and the server's classes
 * come from the host class path, and libraries see the VM the phone has.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // Retrofit and OkHttp choose their Android platform (callbacks on the main thread) by this.
        System.setProperty("java.vm.name", "Dalvik");
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's own configuration for this test method and only adds
        // exclusions: packages are matched by name prefix, the single class by its exact name.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .doNotAcquirePackage("standin.")
                .build();
    }
}
