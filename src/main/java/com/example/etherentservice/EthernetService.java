/*
 * Runs as a background service that lets other components switch the Ethernet interface and read
 * or change its IP settings through broadcast intents. One receiver handles every request, applies
 * it through EthernetManager and answers with reply broadcasts such as ethernet_power,
 * ethernet_info, static_info or ethernet_error. The mode, address and DNS fields are shared
 * scratch state: each request overwrites them from the intent, from DHCP system properties or from
 * the active static configuration, and sendEthernetInfo then reports whatever they hold. Static
 * settings always go through validate, build, persist to Settings.System and only then apply. Link
 * state changes become sticky ethernet_status broadcasts.
 */
package com.example.etherentservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.StaticIpConfiguration;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class EthernetService extends Service {

	/**
	 * Last link state handled, shared by every instance in the process; it starts at -1, so a
	 * state-changed intent without the ethernet_state extra (which also reads as -1) is ignored
	 * until a real state has been seen.
	 */
	private static int old_ethernetStatus = -1;
	EthernetManager mEthManager;
	StaticIpConfiguration mStaticIpConfiguration;
	IpConfiguration mIpConfiguration;

	/**
	 * Values reported by the next ethernet_power or ethernet_info reply; every request that reads
	 * or sets them overwrites them in place.
	 */
	private String power = "on";
	private String eth_mode = "dhcp";
	private String ip = "";
	private String netmask = "";
	private String gateway = "";
	private String dns1 = "";
	private String dns2 = "";

	/**
	 * Copy of the static settings last read back from Settings.System, filled only by
	 * updateStaticIpInfo and sent in the static_info reply.
	 */
	private String save_static_ip = "";
	private String save_static_netmask = "";
	private String save_static_gateway = "";
	private String save_static_dns1 = "";
	private String save_static_dns2 = "";

	@Override
	public void onCreate() {
		super.onCreate();

		// Requests that change the interface are registered with a permission, so the system only
		// delivers them from senders holding NETWORK_SETTINGS.
		IntentFilter setFilter = new IntentFilter();
		setFilter.addAction("set_ethernet_power");
		setFilter.addAction("set_ethernet_info");
		registerReceiver(mEthernetReceiver, setFilter,
				"android.permission.NETWORK_SETTINGS", null);

		// Queries and the system state-change action are registered without a permission, so any
		// sender can trigger them.
		IntentFilter filter = new IntentFilter();
		filter.addAction("get_ethernet_power");
		filter.addAction("get_ethernet_info");
		filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
		filter.addAction("get_static_info");
		registerReceiver(mEthernetReceiver, filter);

		mEthManager = (EthernetManager) getSystemService("ethernet");
		// The initial mode and power come from the live configuration, so a reply sent before any
		// set request still matches the device; an interface state of 1 counts as on.
		boolean useDhcp = mEthManager.getConfiguration().ipAssignment == IpConfiguration.IpAssignment.DHCP;
		if (useDhcp) {
			eth_mode = "dhcp";
		} else {
			eth_mode = "static";
		}

		if (mEthManager.getEthernetIfaceState() == 1) {
			power = "on";
		} else {
			power = "off";
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed, without promising that the
		// start intent is delivered again.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with both registerReceiver calls in onCreate; the same receiver object covers both
		// filters.
		unregisterReceiver(mEthernetReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	BroadcastReceiver mEthernetReceiver = new BroadcastReceiver() {
		// Each action is tested in its own if block; an intent carries a single action, so at most
		// one block runs.
		public void onReceive(Context context, Intent intent) {

			if ("set_ethernet_power".equals(intent.getAction())) {
				try {
					// A missing power_key extra makes power null, so equals throws and the catch
					// sends ethernet_error; any value other than "on" disables the interface and
					// is echoed back unchanged.
					power = intent.getStringExtra("power_key");
					if (power.equals("on")) {
						mEthManager.setEthernetEnabled(true);
					} else {
						mEthManager.setEthernetEnabled(false);
					}
					sendSingleData("ethernet_power", "power_key", power);
				} catch (Exception e) {
					sendError();
				}

			}
			if ("get_ethernet_power".equals(intent.getAction())) {
				int isEnable = mEthManager.getEthernetIfaceState();
				if (isEnable == 1)
					power = "on";
				else
					power = "off";
				sendSingleData("ethernet_power", "power_key", power);
			}
			if ("set_ethernet_info".equals(intent.getAction())) {

				// The mode is stored before it is checked: any non-null value other than "dhcp"
				// takes the static path, and a null extra throws inside the try and is answered
				// with ethernet_error.
				eth_mode = intent.getStringExtra("ethernet_mode");

				try {
					if (eth_mode.equals("dhcp")) {
						mEthManager
								.setConfiguration(new IpConfiguration(
										IpConfiguration.IpAssignment.DHCP,
										IpConfiguration.ProxySettings.NONE,
										null, null));
						// The reply is built from the dhcp.eth0.* system properties as they stand
						// right after the configuration is set.
						getEthInfoFromDhcp();
						sendEthernetInfo();
					} else {
						ip = intent.getStringExtra("ethernet_ip");
						netmask = intent.getStringExtra("ethernet_netmask");
						gateway = intent.getStringExtra("ethernet_gateway");
						dns1 = intent.getStringExtra("ethernet_dns1");
						dns2 = intent.getStringExtra("ethernet_dns2");

						// The order matters: the text is validated first, then turned into a
						// configuration; only one that builds is written to Settings.System and
						// applied. When the build returns false, no reply is sent.
						boolean ipValueCheck = checkIPValue();
						if (ipValueCheck) {
							boolean ipValueOk = setStaticIpConfiguration();
							if (ipValueOk) {
								saveIpSettingInfo();
								mEthManager.setConfiguration(mIpConfiguration);
								sendEthernetInfo();
							}
						} else {
							sendBroadcast(new Intent("static_ip_input_error"));
						}
					}
				} catch (Exception e) {
					sendError();
				}

			}

			if ("get_ethernet_info".equals(intent.getAction())) {
				int connectState = mEthManager.getEthernetConnectState();
				// 0 = disconnected, 1 = connecting, 2 = connected
				switch (connectState) {
				case 2:
					getEthInfo();
					sendEthernetInfo();
					break;
				case 0:
					ip = "0.0.0.0";
					netmask = "0.0.0.0";
					gateway = "0.0.0.0";
					dns1 = "0.0.0.0";
					dns2 = "0.0.0.0";
					sendEthernetInfo();
					break;
				case 1:
					// While connecting, every field is filled with the same placeholder so the
					// receiver can show progress.
					String statusString = "......";
					ip = statusString;
					netmask = statusString;
					gateway = statusString;
					dns1 = statusString;
					dns2 = statusString;
					sendEthernetInfo();
					break;
				}

			}

			if ("android.net.ethernet.ETHERNET_STATE_CHANGED".equals(intent
					.getAction())) {
				int EtherState = intent.getIntExtra(
						"ethernet_state", -1);

				// Repeated broadcasts of the same state are dropped, so a listener gets one
				// ethernet_status per real change.
				if (EtherState == old_ethernetStatus) {
					return;
				} else {
					old_ethernetStatus = EtherState;
					handleEtherStateChange(EtherState);
				}

			}
			if ("get_static_info".equals(intent.getAction())) {
				// Settings are reread on every request; a key that was never saved comes back null
				// and is sent as a null extra.
				updateStaticIpInfo();
				Intent staticInfo = new Intent("static_info");
				staticInfo.putExtra("ethernet_static_ip", save_static_ip);
				staticInfo.putExtra("ethernet_static_gateway",
						save_static_gateway);
				staticInfo.putExtra("ethernet_static_netmask",
						save_static_netmask);
				staticInfo.putExtra("ethernet_static_dns1", save_static_dns1);
				staticInfo.putExtra("ethernet_static_dns2", save_static_dns2);
				sendBroadcast(staticInfo);
			}

		}

	};

	private void sendError() {
		Intent intent = new Intent("ethernet_error");
		sendBroadcast(intent);
	}

	private void sendSingleData(String action, String key, String value) {
		Intent intent = new Intent(action);
		intent.putExtra(key, value);
		sendBroadcast(intent);
	}

	/**
	 * Replies with ethernet_error instead of ethernet_info when the mode is neither "dhcp" nor
	 * "static"; a null mode throws and is also answered with ethernet_error.
	 */
	private void sendEthernetInfo() {
		try {
			if (!eth_mode.equals("dhcp") && !eth_mode.equals("static")) {
				sendError();
			} else {
				Intent intent = new Intent("ethernet_info");
				intent.putExtra("ethernet_mode", eth_mode);
				intent.putExtra("ethernet_ip", ip);
				intent.putExtra("ethernet_netmask", netmask);
				intent.putExtra("ethernet_gateway", gateway);
				intent.putExtra("ethernet_dns1", dns1);
				intent.putExtra("ethernet_dns2", dns2);
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			sendError();
		}
	}

	/**
	 * A sticky broadcast to all users lets a receiver registered later still get the last status;
	 * states other than 0 and 2 send nothing, and send failures are ignored.
	 */
	private void handleEtherStateChange(int EtherState) {
		switch (EtherState) {
		case 2:
			try {
				Intent intent = new Intent("ethernet_status");
				intent.putExtra("ethernet_status_key", "connect");
				sendStickyBroadcastAsUser(intent, UserHandle.ALL);
			} catch (Exception e) {
			}
			break;
		case 0:
			try {
				Intent intent = new Intent("ethernet_status");
				intent.putExtra("ethernet_status_key", "disconnect");
				sendStickyBroadcastAsUser(intent, UserHandle.ALL);
			} catch (Exception e) {
			}
			break;
		}
	}

	/**
	 * Returns null for text that is not a numeric address and for an IPv6 literal, where the cast
	 * to Inet4Address fails.
	 */
	private Inet4Address getIPv4Address(String text) {
		try {
			return (Inet4Address) NetworkUtils.numericToInetAddress(text);
		} catch (IllegalArgumentException | ClassCastException e) {
			return null;
		}
	}

	public String inetMask2String(int prefixLength) {
		String netMask = null;
		int part = prefixLength / 8;
		int remainder = prefixLength % 8;
		int sum = 0;
		for (int i = 8; i > 8 - remainder; i--) {
			sum = sum + (int) Math.pow(2, i - 1);
		}
		if (part == 0) {
			netMask = sum + ".0.0.0";
		} else if (part == 1) {
			netMask = "255." + sum + ".0.0";
		} else if (part == 2) {
			netMask = "255.255." + sum + ".0";
		} else if (part == 3) {
			netMask = "255.255.255." + sum;
		} else if (part == 4) {
			netMask = "255.255.255.255";
		}
		return netMask;

	}

	/**
	 * Converts a mask given either as dotted text or as a bare prefix (0-32) into a prefix length;
	 * text matching neither form returns 0, which setStaticIpConfiguration treats as failure.
	 */
	private int maskStr2InetMask(String maskStr) {
		StringBuffer sb;
		String str;
		int inetmask = 0;
		int count = 0;
		String regex = "(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$";
		Pattern pattern = Pattern.compile(regex);
		if (pattern.matcher(maskStr).matches() == false) {
			return 0;
		}
		if (!maskStr.contains("."))
			return Integer.parseInt(maskStr);
		String[] ipSegment = maskStr.split("\\.");
		for (int n = 0; n < ipSegment.length; n++) {
			sb = new StringBuffer(Integer.toBinaryString(Integer
					.parseInt(ipSegment[n])));
			str = sb.reverse().toString();
			count = 0;
			for (int i = 0; i < str.length(); i++) {
				// The loop index jumps to the next 1 and the loop's own increment steps past it,
				// so each 1 bit is counted once.
				i = str.indexOf("1", i);
				if (i == -1)
					break;
				count++;
			}
			inetmask += count;
		}
		return inetmask;
	}

	/**
	 * Reads the fields set from the intent and stores the result in mIpConfiguration, which the
	 * receiver applies only when this returns true; a fresh StaticIpConfiguration is built each
	 * call, so earlier DNS entries are never carried over.
	 */
	private boolean setStaticIpConfiguration() {

		mStaticIpConfiguration = new StaticIpConfiguration();

		Inet4Address inetAddr = getIPv4Address(ip);
		int prefixLength = maskStr2InetMask(netmask);
		InetAddress gatewayAddr = getIPv4Address(gateway);
		InetAddress dnsAddr = getIPv4Address(dns1);
		String dnsStr2 = dns2.trim();

		if (inetAddr.getAddress().toString().isEmpty() || prefixLength == 0
				|| gatewayAddr.toString().isEmpty()
				|| dnsAddr.toString().isEmpty()) {
			return false;
		}

		mStaticIpConfiguration.ipAddress = new LinkAddress(inetAddr,
				prefixLength);
		mStaticIpConfiguration.gateway = gatewayAddr;
		mStaticIpConfiguration.dnsServers.add(dnsAddr);
		// The second DNS server is optional and is added only when dns2 is not blank.
		if (!dnsStr2.isEmpty()) {
			mStaticIpConfiguration.dnsServers.add(getIPv4Address(dnsStr2));
		}

		mIpConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.STATIC,
				IpConfiguration.ProxySettings.NONE, mStaticIpConfiguration, null);
		return true;
	}

	public void getEthInfoFromDhcp() {
		String iface = "eth0";

		String tempIpInfo = SystemProperties.get("dhcp." + iface + ".ipaddress");
		if (tempIpInfo != null && !tempIpInfo.equals("")) {
			ip = tempIpInfo;
		} else {
			ip = "0.0.0.0";
		}

		tempIpInfo = SystemProperties.get("dhcp." + iface + ".mask");
		if (tempIpInfo != null && !tempIpInfo.equals("")) {
			netmask = tempIpInfo;
		} else {
			netmask = "0.0.0.0";
		}


		tempIpInfo = SystemProperties.get("dhcp." + iface + ".gateway");
		if (tempIpInfo != null && !tempIpInfo.equals("")) {
			gateway = tempIpInfo;
		} else {
			gateway = "0.0.0.0";
		}

		tempIpInfo = SystemProperties.get("dhcp." + iface + ".dns1");
		if (tempIpInfo != null && !tempIpInfo.equals("")) {
			dns1 = tempIpInfo;
		} else {
			dns1 = "0.0.0.0";
		}

		tempIpInfo = SystemProperties.get("dhcp." + iface + ".dns2");
		if (tempIpInfo != null && !tempIpInfo.equals("")) {
			dns2 = tempIpInfo;
		} else {
			dns2 = "0.0.0.0";
		}
	}

	public void getEthInfoFromStaticIp() {

		StaticIpConfiguration staticIpConfiguration = mEthManager
				.getConfiguration().getStaticIpConfiguration();
		// With no static configuration the fields keep their previous values.
		if (staticIpConfiguration == null)
			return;
		LinkAddress ipAddress = staticIpConfiguration.ipAddress;
		InetAddress gatewayAddr = staticIpConfiguration.gateway;

		ArrayList<InetAddress> dnsServers = staticIpConfiguration.dnsServers;
		if (ipAddress != null) {
			ip = ipAddress.getAddress().getHostAddress();
			netmask = inetMask2String(ipAddress.getPrefixLength());
		}
		if (gatewayAddr != null) {
			gateway = gatewayAddr.getHostAddress();
		}
		if (dnsServers.size() > 0) {
			dns1 = dnsServers.get(0).getHostAddress();
		} else {
			dns1 = "0.0.0.0";
		}
		if (dnsServers.size() > 1) {
			dns2 = dnsServers.get(1).getHostAddress();
		} else {
			dns2 = "0.0.0.0";
		}
	}

	public void getEthInfo() {
		IpConfiguration.IpAssignment mode = mEthManager.getConfiguration().getIpAssignment();
		// Assignment modes other than DHCP and STATIC leave the mode and address fields as they
		// were.
		if (mode == IpConfiguration.IpAssignment.DHCP) {
			eth_mode = "dhcp";
			getEthInfoFromDhcp();
		} else if (mode == IpConfiguration.IpAssignment.STATIC) {
			eth_mode = "static";
			getEthInfoFromStaticIp();
		}
	}

	private void updateStaticIpInfo() {

		ContentResolver contentResolver = getContentResolver();
		save_static_ip = Settings.System.getString(contentResolver,
				"ethernet_static_ip");
		save_static_netmask = Settings.System.getString(contentResolver,
				"ethernet_static_netmask");
		save_static_gateway = Settings.System.getString(contentResolver,
				"ethernet_static_gateway");
		save_static_dns1 = Settings.System.getString(contentResolver,
				"ethernet_static_dns1");
		save_static_dns2 = Settings.System.getString(contentResolver,
				"ethernet_static_dns2");
	}

	/**
	 * Called only after the static settings passed validation; an empty field is stored as null,
	 * under the same keys updateStaticIpInfo reads.
	 */
	public void saveIpSettingInfo() {
		ContentResolver contentResolver = getContentResolver();
		if (!ip.equals("")) {
			Settings.System.putString(contentResolver, "ethernet_static_ip", ip);
		} else {
			Settings.System.putString(contentResolver, "ethernet_static_ip",
					null);
		}

	
		if (!gateway.equals("")) {
			Settings.System.putString(contentResolver,
					"ethernet_static_gateway", gateway);
		} else {
			Settings.System.putString(contentResolver,
					"ethernet_static_gateway", null);
		}
		if (!netmask.equals("")) {
			Settings.System.putString(contentResolver,
					"ethernet_static_netmask", netmask);
		} else {
			Settings.System.putString(contentResolver,
					"ethernet_static_netmask", null);
		}
	
		if (!dns1.equals("")) {
			Settings.System.putString(contentResolver, "ethernet_static_dns1",
					dns1);
		} else {
			Settings.System.putString(contentResolver, "ethernet_static_dns1",
					null);
		}
		if (!dns2.equals("")) {
			Settings.System.putString(contentResolver, "ethernet_static_dns2",
					dns2);
		} else {
			Settings.System.putString(contentResolver, "ethernet_static_dns2",
					null);
		}
	}
	
	private boolean isValidIpAddress(String value) {
        int start = 0;
        int end = value.indexOf('.');
        int numBlocks = 0;

        while (start < value.length()) {
            if (-1 == end) {
                end = value.length();
            }

            try {
                int block = Integer.parseInt(value.substring(start,end));
                if ((block > 255) || (block < 0)) {
                    Log.w("EthernetIP", "isValidIpAddress() : invalid 'block', block = " + block);
                    return false;
                }
            } catch (NumberFormatException e) {
                Log.w("EthernetIP", "isValidIpAddress() : e = " + e);
                return false;
            }

            numBlocks++;
            start = end + 1;
            end = value.indexOf('.', start);
        }
        return numBlocks == 4;
    }
	
	public boolean checkIPValue()
	{
		//check IP
		boolean ipValid, gatewayValid, dns1Valid;
		// The same pattern as in maskStr2InetMask, so a mask accepted here is also one that
		// conversion can read.
		String regex = "(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$";
		Pattern pattern = Pattern.compile(regex);
		
		ipValid = isValidIpAddress(ip);
		gatewayValid = isValidIpAddress(gateway);
		dns1Valid = isValidIpAddress(dns1);
		
		if(ipValid == false || gatewayValid == false || dns1Valid == false)
			return false;
		
		//check NETMASK
		if (pattern.matcher(netmask).matches() == false)
			return false;
		
		//check DNS2
		String strDns2 = dns2.trim();
		// A blank second DNS is allowed; any other value must be a full dotted address, checked on
		// the untrimmed text.
		if (strDns2.equals(""))
			return true;
		else{
		
			if(isValidIpAddress(dns2) == false)
				return false;
			else
				return true;		
		}
			
	}
}
