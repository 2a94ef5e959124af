/*
 * Builds one-element iterators over fixed service implementations, turning any construction
 * failure into ServiceConfigurationError, and offers guards that accept only null.
 */
package text;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import dispatching.DispatcherFactoryService;
import handlers.ExceptionHandlerService;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

import markers.Uninstantiated;

public abstract class ServiceLoaders {
    // Only null is accepted; any other value is treated as an impossible cast.
    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Applies the rule of requireNull to an Uninstantiated reference: only null passes.
     */
    public static void requireNullMarker(Uninstantiated marker) {
        if (marker != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Each call builds a new AndroidExceptionPreHandler; because Arrays.asList is fixed-size, the
     * iterator's remove is unsupported.
     */
    public static Iterator exceptionHandlers() {
        try {
            return Arrays.asList(new ExceptionHandlerService[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable e) {
            // Any Throwable, Errors included, is rethrown as ServiceConfigurationError, with the
            // original kept as the cause.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    public static Iterator dispatcherFactories() {
        try {
            return Arrays.asList(new DispatcherFactoryService[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
