package com.welbedex.snappcorder.util;

/**
 * Represents a block of time.
 */
public class TimeSpan {

	// Flags for initializing fields
	private static final int MODE_MILLISECONDS = 1;
	private static final int MODE_SECONDS = 2;

	// The internal fields
	private double totalHours;
	private double totalMinutes;
	private double totalSeconds;
	private double totalMilliseconds;

	// String builder suffix
	private static final String SUFFIX_SINGULAR = " ";
	private static final String SUFFIX_PLURAL = "s ";

	// Constructor
	private TimeSpan(double initialTime, int initMode) {
		// A mode matching no case leaves every field at 0.
		switch(initMode) {
			case MODE_MILLISECONDS:
				// Value given is in the form of milliseconds
				initializeFromMilliseconds(initialTime);
				break;
			case MODE_SECONDS:
				// Value given is the form of seconds
				initializeFromSeconds(initialTime);
		}
	}

	// Initialize fields
	private void initializeFromMilliseconds(double milliseconds) {
		// Set field value
		totalMilliseconds = milliseconds;

		// Compute the rest
		totalSeconds = totalMilliseconds / 1000;
		// Derived fields keep fractions. For example, 5400000 ms gives 5400 s, 90 min and 1.5 h.
		totalMinutes = totalSeconds / 60;
		totalHours = totalMinutes / 60;
	}
	private void initializeFromSeconds(double seconds) {
		// Set field value
		totalSeconds = seconds;

		// Compute the rest
		totalMilliseconds = totalSeconds * 1000;
		totalMinutes = totalSeconds / 60;
		totalHours = totalMinutes / 60;
	}

	// Let's getem
	public int getHours() { return (int)totalHours; }
	/**
	 * Casts before taking the remainder, so 5400 s gives 90 total minutes, shown as 30. Hours are
	 * never wrapped.
	 */
	public int getMinutes() {
		// Divide to minute format
		return (int)totalMinutes % 60;
	}
	public int getSeconds() {
		// Divide to second format
		return (int)totalSeconds % 60;
	}
	public int getMilliseconds() {
		// Divide to millisecond format
		return (int)totalMilliseconds % 1000;
	}

	// More let's getems
	public double getTotalHours() { return totalHours; }
	public double getTotalMinutes() { return totalMinutes; }
	public double getTotalSeconds() { return totalSeconds; }
	public double getTotalMilliseconds() { return totalMilliseconds; }

	// And we build the following easy-access methods
	// to create using derived time classes
	public static TimeSpan fromMilliseconds(double milliseconds) {
		return new TimeSpan(milliseconds, MODE_MILLISECONDS);
	}
	public static TimeSpan fromSeconds(double seconds) {
		return new TimeSpan(seconds, MODE_SECONDS);
	}

	// Clean the time string because it needs some groomin'...
	public String toLongString() {
		// Milliseconds are ignored. For example, 3725 s gives "1 hr 2 mins 5 secs", and zero gives
		// "0 secs".
		String computedSuffix = "";
		if (getHours() > 0) {
			computedSuffix += getHours() + " hr";
			computedSuffix += (getHours() != 1) ? SUFFIX_PLURAL : SUFFIX_SINGULAR;
		}
		if (getMinutes() > 0) {
			computedSuffix += getMinutes() + " min";
			computedSuffix += (getMinutes() != 1) ? SUFFIX_PLURAL : SUFFIX_SINGULAR;
		}
		if (getSeconds() > 0 || computedSuffix.length() == 0) {  // assume 0 seconds if empty
			computedSuffix += getSeconds() + " sec";
			computedSuffix += (getSeconds() != 1) ? SUFFIX_PLURAL : SUFFIX_SINGULAR;
		}
		return computedSuffix.trim();
	}

	// Override toString to provide us with the biggest time representation
	@Override
	public String toString() {
		// Minutes are unpadded when there are no hours. For example, 65 s gives 1:05 and 3725 s
		// gives 1:02:05.
		if (getHours() > 0) {
			// Let's convert this to hr:min:sec format
			return String.format("%d:%02d:%02d", getHours(), getMinutes(), getSeconds());
		} else {
			// Just convert to min:sec format
			return String.format("%d:%02d", getMinutes(), getSeconds());
		}
	}

}
