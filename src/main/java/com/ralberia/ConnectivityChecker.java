package com.ralberia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker {

	/** True when a network interface other than loopback is up. */
	static boolean isAvailable() {
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (network.isUp() && !network.isLoopback()) return true;
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
