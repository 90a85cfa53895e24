/*
 * Tests EthernetService by sending it broadcasts inside Robolectric and reading its answers back
 * from the application's list of sent broadcasts. Each test begins from startService, which
 * registers a stub EthernetManager as the "ethernet" system service, grants NETWORK_SETTINGS and
 * only then creates the service. Tests check outcomes through the same stub instance,
 * Settings.System and the reply intents. The send helper idles the main looper after each
 * broadcast, so the service's receivers have run before any assertion.
 */
package com.example.etherentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EthernetServiceTest.ShadowStickyContextImpl.class)
public class EthernetServiceTest {

	/** The host's part: Robolectric drops sticky broadcasts sent to a user. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowStickyContextImpl extends ShadowContextImpl {
		/**
		 * Forwarding to sendStickyBroadcast keeps the intent as a sticky broadcast, so
		 * registerReceiver(null, filter) can return it; stateChangeSendsStickyStatus relies on
		 * this.
		 */
		@Implementation
		protected void sendStickyBroadcastAsUser(Intent intent, UserHandle user) {
			sendStickyBroadcast(intent);
		}
	}

	private Application application;
	private EthernetManager ethernet;
	private ServiceController<EthernetService> service;

	@Before
	public void startService() {
		application = RuntimeEnvironment.getApplication();
		ethernet = new EthernetManager();
		shadowOf(application).setSystemService("ethernet", ethernet);
		shadowOf(application).grantPermissions("android.permission.NETWORK_SETTINGS");
		service = Robolectric.buildService(EthernetService.class).create();
	}

	/** Sends the broadcast with its extras (key, value, ...); returns the last broadcast sent, the reply if any. */
	private Intent send(String action, String... extras) {
		Intent intent = new Intent(action);
		// Extras come in key, value pairs; an odd count would throw on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		application.sendBroadcast(intent);
		// Without this idle the receivers would not have run yet, and the list would hold no
		// reply.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(application).getBroadcastIntents();
		// The list always holds at least the request just sent; if the service answers nothing,
		// the request itself comes back, which tests use to assert "no reply" by checking the
		// action.
		return sent.get(sent.size() - 1);
	}

	private Intent setStatic(String ip, String netmask, String dns2) {
		return send("set_ethernet_info", "ethernet_mode", "static", "ethernet_ip", ip,
				"ethernet_netmask", netmask, "ethernet_gateway", "10.1.0.1",
				"ethernet_dns1", "8.8.8.8", "ethernet_dns2", dns2);
	}

	/**
	 * Values must follow the order of keys: ip, netmask, gateway, dns1, dns2; passing fewer than
	 * five throws.
	 */
	private static void assertInfo(Intent reply, String mode, String... values) {
		assertEquals("ethernet_info", reply.getAction());
		assertEquals(mode, reply.getStringExtra("ethernet_mode"));
		String[] keys = { "ethernet_ip", "ethernet_netmask", "ethernet_gateway", "ethernet_dns1", "ethernet_dns2" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], values[i], reply.getStringExtra(keys[i]));
		}
	}

	@Test
	public void startedServiceAnswersPower() {
		Intent reply = send("get_ethernet_power");
		assertEquals("ethernet_power", reply.getAction());
		assertEquals("on", reply.getStringExtra("power_key"));
	}

	@Test
	public void setPowerSwitchesThePort() {
		for (String power : new String[] { "off", "on" }) {
			Intent reply = send("set_ethernet_power", "power_key", power);
			assertEquals("ethernet_power", reply.getAction());
			assertEquals(power, reply.getStringExtra("power_key"));
			assertEquals(power, send("get_ethernet_power").getStringExtra("power_key"));
		}
		// A set request without power_key is answered with ethernet_error rather than a power
		// reply.
		assertEquals("ethernet_error", send("set_ethernet_power").getAction());

		// With the permission withdrawn the request goes unanswered, and the power read back
		// afterwards is still "on".
		shadowOf(application).denyPermissions("android.permission.NETWORK_SETTINGS");
		assertEquals("set_ethernet_power", send("set_ethernet_power", "power_key", "off").getAction());
		assertEquals("on", send("get_ethernet_power").getStringExtra("power_key"));
	}

	@Test
	public void setStaticInfoConfiguresAndSavesIt() {
		Intent reply = setStatic("10.1.2.3", "255.255.255.0", "8.8.4.4");
		assertInfo(reply, "static", "10.1.2.3", "255.255.255.0", "10.1.0.1", "8.8.8.8", "8.8.4.4");
		assertEquals(IpConfiguration.IpAssignment.STATIC, ethernet.getConfiguration().getIpAssignment());
		assertEquals("10.1.2.3", Settings.System.getString(application.getContentResolver(), "ethernet_static_ip"));

		// The netmask may also be given as a prefix length: "24" ends up as prefix length 24 in
		// the static configuration.
		setStatic("10.1.2.3", "24", "");
		assertEquals(24, ethernet.getConfiguration().getStaticIpConfiguration().ipAddress.getPrefixLength());
	}

	@Test
	public void badStaticInputIsRefused() {
		// Each row breaks one field: octet 300 in the address, octet 256 in the netmask, an empty
		// address.
		String[][] inputs = { { "10.1.2.300", "255.255.255.0" }, { "10.1.2.3", "255.255.255.256" }, { "", "255.255.255.0" } };
		for (String[] input : inputs) {
			assertEquals("static_ip_input_error", setStatic(input[0], input[1], "").getAction());
			// A refused request leaves the stub's default DHCP assignment in place.
			assertEquals(IpConfiguration.IpAssignment.DHCP, ethernet.getConfiguration().getIpAssignment());
		}
	}

	@Test
	public void getStaticInfoAnswersSavedValues() {
		setStatic("10.1.2.3", "255.255.255.0", "");
		Intent reply = send("get_static_info");
		assertEquals("static_info", reply.getAction());
		assertEquals("10.1.2.3", reply.getStringExtra("ethernet_static_ip"));
		assertEquals("255.255.255.0", reply.getStringExtra("ethernet_static_netmask"));
		assertEquals("10.1.0.1", reply.getStringExtra("ethernet_static_gateway"));
		assertEquals("8.8.8.8", reply.getStringExtra("ethernet_static_dns1"));
		// An empty second DNS is not saved, so its extra is absent rather than an empty string.
		assertNull(reply.getStringExtra("ethernet_static_dns2"));
	}

	@Test
	public void getEthernetInfoReadsThePort() {
		setStatic("10.1.2.3", "255.255.240.0", "8.8.4.4");
		// The reply below comes from a freshly created instance, so it cannot rest on fields the
		// first instance kept.
		service.destroy();
		service = Robolectric.buildService(EthernetService.class).create();
		assertInfo(send("get_ethernet_info"), "static", "10.1.2.3", "255.255.240.0", "10.1.0.1", "8.8.8.8", "8.8.4.4");

		StaticIpConfiguration noDns = new StaticIpConfiguration();
		noDns.ipAddress = new LinkAddress("10.1.2.9/24");
		ethernet.setConfiguration(new IpConfiguration(IpConfiguration.IpAssignment.STATIC,
				IpConfiguration.ProxySettings.NONE, noDns, null));
		assertInfo(send("get_ethernet_info"), "static", "10.1.2.9", "255.255.255.0", "10.1.0.1", "0.0.0.0", "0.0.0.0");

		send("set_ethernet_power", "power_key", "off");
		assertInfo(send("get_ethernet_info"), "static", "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0");
	}

	@Test
	public void setDhcpAnswersTheLease() {
		setStatic("10.1.2.3", "255.255.255.0", "");
		// The DHCP reply takes its values from the dhcp.eth0.* system properties; dns2 is left
		// unset, so it answers 0.0.0.0.
		SystemProperties.set("dhcp.eth0.ipaddress", "192.168.1.20");
		SystemProperties.set("dhcp.eth0.mask", "255.255.255.0");
		SystemProperties.set("dhcp.eth0.gateway", "192.168.1.1");
		SystemProperties.set("dhcp.eth0.dns1", "192.168.1.2");
		Intent reply = send("set_ethernet_info", "ethernet_mode", "dhcp");
		assertEquals(IpConfiguration.IpAssignment.DHCP, ethernet.getConfiguration().getIpAssignment());
		assertInfo(reply, "dhcp", "192.168.1.20", "255.255.255.0", "192.168.1.1", "192.168.1.2", "0.0.0.0");
	}

	@Test
	public void stateChangeSendsStickyStatus() {
		// A repeated state 2 must not send a second status, so three changes give two statuses:
		// connect, then disconnect.
		for (int state : new int[] { 2, 2, 0 }) {
			Intent intent = new Intent("android.net.ethernet.ETHERNET_STATE_CHANGED");
			intent.putExtra("ethernet_state", state);
			application.sendBroadcast(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<Intent> statuses = new ArrayList<>();
		for (Intent sent : shadowOf(application).getBroadcastIntents()) {
			if ("ethernet_status".equals(sent.getAction())) {
				statuses.add(sent);
			}
		}
		assertEquals(2, statuses.size());
		assertEquals("connect", statuses.get(0).getStringExtra("ethernet_status_key"));
		assertEquals("disconnect", statuses.get(1).getStringExtra("ethernet_status_key"));
		// A null receiver returns the current sticky intent, which must be the latest status.
		assertEquals(statuses.get(1), application.registerReceiver(null, new IntentFilter("ethernet_status")));
	}

	@Test
	public void destroyedServiceNoLongerAnswers() {
		service.destroy();
		// After destroy the request gets no answer, so the last broadcast is the request itself.
		assertEquals("get_ethernet_power", send("get_ethernet_power").getAction());
	}
}
