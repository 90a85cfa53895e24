package com.example.etherentservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.EthernetManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EthernetServiceTest {

	private Application application;
	private EthernetManager ethernet;
	private ServiceController<EthernetService> service;

	@Before
	public void startService() {
		application = RuntimeEnvironment.getApplication();
		ethernet = new EthernetManager();
		shadowOf(application).setSystemService("ethernet", ethernet);
		service = Robolectric.buildService(EthernetService.class).create();
	}

	/** Sends the broadcast with its extras (key, value, ...); returns the last broadcast sent, the reply if any. */
	private Intent send(String action, String... extras) {
		Intent intent = new Intent(action);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		application.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(application).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void startedServiceAnswersPower() {
		Intent reply = send("get_ethernet_power");
		assertEquals("ethernet_power", reply.getAction());
		assertEquals("on", reply.getStringExtra("power_key"));
	}
}
