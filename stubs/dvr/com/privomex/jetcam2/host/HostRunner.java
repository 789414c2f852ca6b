// Robolectric runner for the host: points the app's DVR address at the stand-in (127.0.0.1) before any app class
// loads, and refuses to run with any other address. On a phone the app's System.exit ends only the app's process; here
// the process is the whole test JVM, so the host ends only the calling thread (a SecurityException) when app code asks.
// Every host run gets the phone's screen (ShadowScreen, ShadowRenderer), and the app's process ends with it (AppRun.end).
package com.privomex.jetcam2.host;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {
    static {
        if (System.getProperty("jetcam2.dvr.address") == null) System.setProperty("jetcam2.dvr.address", "127.0.0.1");
        if (!"127.0.0.1".equals(System.getProperty("jetcam2.dvr.address"))) {
            throw new IllegalStateException("jetcam2.dvr.address must be 127.0.0.1, not " + System.getProperty("jetcam2.dvr.address"));
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                if (!perm.getName().startsWith("exitVM")) return;
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().startsWith("com.privomex.jetcam2.") && !e.getClassName().startsWith("com.privomex.jetcam2.host.")) {
                        throw new SecurityException("the app ended its process (" + e + ")");
                    }
                }
            }
        });
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return Stream.concat(Arrays.stream(super.getExtraShadows(method)), Stream.of(ShadowScreen.class, ShadowRenderer.class)).toArray(Class<?>[]::new);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Method end = bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppRun.class.getName()).getDeclaredMethod("end");
            end.setAccessible(true);
            end.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
