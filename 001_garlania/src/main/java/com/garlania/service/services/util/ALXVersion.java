/*
 * Parses and orders versions of the form major.minor.extra followed by a timestamp. create needs
 * at least three parts split on '.' or '-', while createReduced splits only on '.' and fills
 * missing parts with 0. A fourth part equal to QUALIFIER is stored as Long.MAX_VALUE, so it sorts
 * after every numeric timestamp with the same three numbers. compareTo checks major, minor, extra,
 * then timestamp.
 */
package com.garlania.service.services.util;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ALXVersion implements Comparable<ALXVersion>
{
	/**
	 * Qualifier used in place of the timestamp as the last element of an ALX version
	 */
	public static final String QUALIFIER = "SNAPSHOT";
	
	private final int majorNumber;
	private final int minorNumber;
	private final int extraNumber;
	
	/**
	 * Long.MAX_VALUE marks QUALIFIER; toString prints QUALIFIER in its place.
	 */
	private long timestamp = Long.MAX_VALUE;
	
	private ALXVersion(int majorNumber, int minorNumber, int extraNumber, String timestamp) {
		this.majorNumber = majorNumber;
		this.minorNumber = minorNumber;
		this.extraNumber = extraNumber;
		// Any other fourth part must parse as a long; NumberFormatException reaches the factories,
		// which rethrow it as IllegalArgumentException.
		if (!timestamp.equals(QUALIFIER)) {
			this.timestamp = Long.parseLong(timestamp);
		}
	}
		
	public static ALXVersion create(String version)
	{
		if (version == null)
		{
			throw new IllegalArgumentException();
		}
		
		String[] n = version.split("[-.]");
		if (n.length < 3)
		{
			throw new IllegalArgumentException("Version must have at least 3 parts divided by '.'");
		}
		
		try 
		{			
			int majorInt = Integer.parseInt(n[0]);
			int minorInt = Integer.parseInt(n[1]);
			int extraInt = Integer.parseInt(n[2]);
			
			if (n.length == 3) {
				// Three parts give timestamp 0, which sorts below any positive timestamp.
				return new ALXVersion(majorInt, minorInt, extraInt, "0");
			}
			
			return new ALXVersion(majorInt, minorInt, extraInt, n[3]);
		}
		catch(NumberFormatException nfe)
		{
			log.error(nfe.getMessage(), nfe);
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Builds an ALX version out of a string that might not have all numbers.
	 * It will try to parse any provided item that it finds and in the end fill the rest of the fields with 0.
	 * 
	 * @param version
	 * version string with up to four parts divided by '.'
	 * @return version created
	 */
	public static ALXVersion createReduced(String version)
	{
		if (version == null)
		{
			throw new IllegalArgumentException();
		}
		
		// "2.1" gives 2.1.0 with timestamp 0; "-" is not a separator here, so "1.2.3-SNAPSHOT"
		// fails on "3-SNAPSHOT", and an empty string fails on parsing "".
		String[] n = version.split("\\.");
		if (n.length < 1)
		{
			throw new IllegalArgumentException("Version must have at least 1 number");
		}
		
		try 
		{			
			int majorInt = Integer.parseInt(n[0]);
			int minorInt = n.length > 1 ? Integer.parseInt(n[1]) : 0;
			int extraInt = n.length > 2 ? Integer.parseInt(n[2]) : 0;
			String timestampInt = n.length > 3 ? n[3] : "0";
			
			return new ALXVersion(majorInt, minorInt, extraInt, timestampInt);
		}
		catch(NumberFormatException nfe)
		{
			log.error(nfe.getMessage(), nfe);
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public int compareTo(ALXVersion other)
	{
		int res = compareToIgnoringTimestamp(other);
		if (res != 0) {
			return res;
		}

		// Longs are compared, not subtracted, because their difference could overflow an int
		// result.
		if (timestamp != other.timestamp) {
        	if (timestamp > other.timestamp) {
                return 1;
            }
            return -1;
		}
		return res;

	}
	
	public int compareToIgnoringTimestamp(ALXVersion other) {
		// Only the sign of the difference matters: 2.0.0 against 1.9.9 returns 1.
		int res = majorNumber - other.majorNumber;
		if (res != 0)
		{
			return res;
		}
		
		res = minorNumber - other.minorNumber;
		if (res != 0)
		{
			return res;
		}
		
		res = extraNumber - other.extraNumber;
		return res;

	}
	
	/**
	 * Compares the versions by major and minor numbers only (like major.minor.*).
	 * 
	 * @param other
	 *            other version
	 * @return difference
	 */
	public int compareToByMinorIgnoringTimestamp(ALXVersion other) {
		// extra and timestamp are ignored: 1.2.3 against 1.2.9 returns 0.
		int res = majorNumber - other.majorNumber;
		if (res != 0)
		{
			return res;
		}

		res = minorNumber - other.minorNumber;
		if (res != 0)
		{
			return res;
		}
		
		return res;
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + extraNumber;
		result = PRIME * result + majorNumber;
		result = PRIME * result + minorNumber;
		result = PRIME * result + timestamp < Long.MAX_VALUE ? (int) timestamp : 0;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ALXVersion other = (ALXVersion) obj;
		if (extraNumber != other.extraNumber)
			return false;
		if (majorNumber != other.majorNumber)
			return false;
		if (minorNumber != other.minorNumber)
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString()
	{	
		return getShortForm() + "." + ((timestamp < Long.MAX_VALUE) ? timestamp : QUALIFIER);
	}
	
	public String getShortForm()
	{
		String string = majorNumber + "." + minorNumber + "." + extraNumber;
		return string;
	}
}
