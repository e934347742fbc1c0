package com.welbedex.snappcorder.util;

/**
 * A simple class computing, well, simple
 * calculations. Used mostly for analyzing
 * aspect ratios.
 */
public class Compute {

	// Returns an aspect ratio reduced by its GCF (or GCD)
	public static AspectRatio aspectRatio(int x, int y) {
		int divisor = gcd(x, y);
		return new AspectRatio(x / divisor, y / divisor);
	}

	// The Greatest Common Factor of two integers, 1 if none is found
	public static int gcd(int x, int y) {
		// Counting down from the larger value means the first common divisor found is the
		// greatest. For example, 1920 and 1080 give 120, so aspectRatio returns 16:9.
		int max = (x > y) ? x : y;
		for (int i = max; i > 0; i--) {
			if (remainder(x, i) == 0 && remainder(y, i) == 0) {
				return i;
			}
		}

		return 1;
	}

	// The fractional part of a division
	public static float remainder(int x, int y) {
		if (y == 0) return 0;
		// The float quotient minus the integer quotient, which is zero when y divides x evenly.
		return ((float)x / y) - (x/y);
	}

}
