package host;

import backend.Backend;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class on the Robolectric device with the backend stand-in already up, as a phone
 * finds its servers running when the app's process starts. The system property "backend.log.start"
 * marks where the backend's log stood before the app's process started.
 */
public class DeviceRunner extends RobolectricTestRunner {
	public DeviceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			Backend.ensureRunning();
			System.setProperty("backend.log.start", String.valueOf(Backend.logMark()));
		} catch (java.io.IOException e) {
			throw new InitializationError(e);
		}
	}
}
