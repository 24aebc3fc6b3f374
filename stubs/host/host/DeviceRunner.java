package host;

import backend.Backend;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Runs a test class on the Robolectric device with the backend stand-in already up, as a phone
 * finds its servers running when the app's process starts. The system property "backend.log.start"
 * marks where the backend's log stood before the app's process started. The backend's port is the
 * one the app's domain names, so one device at a time runs on this machine: a process holds the
 * device until it ends.
 */
public class DeviceRunner extends RobolectricTestRunner {
	private static FileLock device;

	public DeviceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			synchronized (DeviceRunner.class) {
				if (device == null) {
					device = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "zaldatia-device.lock"), "rw").getChannel().lock();
				}
			}
			Backend.ensureRunning();
			System.setProperty("backend.log.start", String.valueOf(Backend.logMark()));
		} catch (IOException e) {
			throw new InitializationError(e);
		}
	}
}
