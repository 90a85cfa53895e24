/*
 * Stand-in for the vendor framework's android.net.EthernetManager, which no registry serves:
 * the device's one Ethernet port, with its cable plugged in. Only the members that
 * EthernetService calls.
 */
package android.net;

public class EthernetManager {

	private IpConfiguration mConfiguration = new IpConfiguration(
			IpConfiguration.IpAssignment.DHCP,
			IpConfiguration.ProxySettings.NONE, null, null);
	private boolean mEnabled = true;

	public IpConfiguration getConfiguration() {
		return mConfiguration;
	}

	public void setConfiguration(IpConfiguration config) {
		mConfiguration = config;
	}

	public void setEthernetEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/** 1 while the port is enabled, else 0. */
	public int getEthernetIfaceState() {
		return mEnabled ? 1 : 0;
	}

	/** 0 = disconnected, 1 = connecting, 2 = connected: the cable is plugged in. */
	public int getEthernetConnectState() {
		return mEnabled ? 2 : 0;
	}
}
