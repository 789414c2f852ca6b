// Robolectric runner for the host: points the app's DVR address at the stand-in (127.0.0.1) before any app class
// loads, and refuses to run with any other address.
package com.privomex.jetcam2.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {
    static {
        if (System.getProperty("jetcam2.dvr.address") == null) System.setProperty("jetcam2.dvr.address", "127.0.0.1");
        if (!"127.0.0.1".equals(System.getProperty("jetcam2.dvr.address"))) {
            throw new IllegalStateException("jetcam2.dvr.address must be 127.0.0.1, not " + System.getProperty("jetcam2.dvr.address"));
        }
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
