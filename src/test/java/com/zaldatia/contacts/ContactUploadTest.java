package com.zaldatia.contacts;

import host.DeviceRunner;
import host.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class ContactUploadTest {
	@Test
	public void theUploadMarksTheAppUserAndTheFilterShowsItAlone() throws Exception {
		Friend.signUp("447700900202");
		ContactsSteps steps = new ContactsSteps("447700900200", "Alice", "+447700900201", "Bob", "+447700900202", "Carol",
				"+31612345603").openContacts();
		System.out.println(steps.device.describe());
	}
}
