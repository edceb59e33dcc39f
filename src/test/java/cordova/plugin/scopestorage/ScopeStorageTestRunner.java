/*
 * Runs the ScopeStorage tests like the standard Robolectric runner, except for how one Android
 * class is loaded.
 */
package cordova.plugin.scopestorage;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric adds an Object field to each class it instruments; on a device Build.VERSION_CODES
 * holds int constants only, so it is taken plain from android-all, as getOsName() expects.
 */
public class ScopeStorageTestRunner extends RobolectricTestRunner {

    public ScopeStorageTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's usual per-method configuration and only adds
        // Build$VERSION_CODES to the classes the sandbox won't acquire, so that class isn't
        // instrumented.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.os.Build$VERSION_CODES")
                .build();
    }
}
