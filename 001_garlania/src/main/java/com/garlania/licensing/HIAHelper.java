/*
 * Reads the machine facts once, in createInstance, into an immutable instance. getHash and
 * getHashUser compute fresh SHA-256 digests on every call. Both results are 20 bytes and differ
 * only in their last four, so the first 16 bytes of the two always agree.
 */
package com.garlania.licensing;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Hardware information of this machine as the licence checks compare it.
 * <p>
 * The hash is four 4-byte blocks, each the start of a SHA-256 digest of one fact (host name,
 * operating system, MAC addresses, processor architecture and count), so that a licence tolerates a
 * change of up to two facts. A 4-byte tail follows: of all machine facts for {@link #getHash()}, of
 * the machine facts and the user name for {@link #getHashUser()}.
 */
@Slf4j
public final class HIAHelper {

	private static final int BLOCK = 4;

	private final String hostName;
	private final String os;
	private final String macAddresses;
	private final String processor;
	private final String userName;

	private HIAHelper(String hostName, String os, String macAddresses, String processor, String userName) {
		this.hostName = hostName;
		this.os = os;
		this.macAddresses = macAddresses;
		this.processor = processor;
		this.userName = userName;
	}

	/**
	 * Reads the facts of this machine; null when none of host name and MAC addresses can be read.
	 */
	public static HIAHelper createInstance() {
		String hostName = readHostName();
		String macs = readMacAddresses();
		// Null comes only when both are empty: a machine with a host name but no usable network
		// card still gets an instance, with an empty MAC fact.
		if (hostName.isEmpty() && macs.isEmpty()) {
			log.warn("No hardware information available: neither host name nor MAC address could be read");
			return null;
		}
		// A missing property reads as an empty string, so no fact is ever null; os.arch "amd64" on
		// eight processors gives the processor fact "amd64 8".
		String os = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
		String processor = System.getProperty("os.arch", "") + " " + Runtime.getRuntime().availableProcessors();
		return new HIAHelper(hostName, os, macs, processor, System.getProperty("user.name", ""));
	}

	/** Hash of the machine facts alone. */
	public byte[] getHash() {
		return build(String.join("|", hostName, os, macAddresses, processor));
	}

	/** Hash of the machine facts whose tail also covers the current user. */
	public byte[] getHashUser() {
		return build(String.join("|", hostName, os, macAddresses, processor, userName));
	}

	private byte[] build(String tailSource) {
		// Five 4-byte blocks make 20 bytes. Block i holds bytes 0 to 3 of the digest of facts[i],
		// so the block from tailSource sits at offsets 16 to 19.
		byte[] result = new byte[5 * BLOCK];
		String[] facts = {hostName, os, macAddresses, processor, tailSource};
		for (int i = 0; i < facts.length; i++) {
			System.arraycopy(digest(facts[i]), 0, result, i * BLOCK, BLOCK);
		}
		return result;
	}

	private static byte[] digest(String fact) {
		try {
			// Each call gets a new MessageDigest, so concurrent calls share no digest state.
			return MessageDigest.getInstance("SHA-256").digest(fact.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			String env = System.getenv("HOSTNAME");
			return env == null ? "" : env;
		}
	}

	/** Sorted hardware addresses of the non-loopback, non-virtual interfaces, joined by commas. */
	private static String readMacAddresses() {
		List<String> macs = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				// Loopback interfaces, virtual interfaces and those without a hardware address add
				// nothing to the fact.
				if (mac != null && mac.length > 0 && !ni.isLoopback() && !ni.isVirtual()) {
					macs.add(HexFormat.ofDelimiter(":").formatHex(mac));
				}
			}
		} catch (Exception e) {
			// A failure part way keeps the addresses read so far, so the fact can then differ from
			// that of a full read.
			log.warn("Cannot read network interfaces: {}", e.getMessage());
		}
		// Sorting makes the fact independent of the order in which the system lists its
		// interfaces; two cards give "0a:00:00:00:00:01,0a:00:00:00:00:02", and none give an empty
		// string.
		Collections.sort(macs);
		return String.join(",", macs);
	}
}
