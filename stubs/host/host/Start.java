package host;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start example: runs the app from its launcher on the Robolectric device and prints each
 * screen. Steps given in the `steps` property are carried out in turn, separated by ";":
 * "tap ID", "type ID TEXT", "back" (ID being a view's id name). See the README's start command.
 */
@RunWith(DeviceRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Device device = Device.start();
		System.out.println(device.describe());
		String steps = System.getProperty("steps", "").trim();
		for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
			String[] words = step.trim().split(" ", 3);
			if (words[0].equals("tap")) {
				device.tap(words[1]);
			} else if (words[0].equals("type")) {
				device.type(words[1], words.length > 2 ? words[2] : "");
			} else if (words[0].equals("back")) {
				device.back();
			} else {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			System.out.println("> " + step.trim() + "\n" + device.describe());
		}
	}
}
