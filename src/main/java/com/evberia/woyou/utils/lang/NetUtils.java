package com.evberia.woyou.utils.lang;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import com.evberia.woyou.utils.Log;

/**
 * 网络地址
 */
public class NetUtils {
	private static final String TAG = "NetUtils";

	/**
	 * 本机第一个非回环的 IPv4 地址；没有时返回 null
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null on a machine with no interfaces, and that ends
			// the loop at once.
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// IPv6 and loopback addresses are skipped. The first match in enumeration
					// order is returned, so a device with several networks may return any of them.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.error(TAG, "getLocalIpAddress", e);
		}
		return null;
	}
}
