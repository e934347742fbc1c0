/*
 * Holds a ratio as two public, mutable ints, printed as "a:b" and equal only to an AspectRatio
 * with the same two values, so 16:9 differs from 32:18.
 */
package com.welbedex.snappcorder.util;

/**
 * Easy aspect ratio container.
 */
public class AspectRatio {

	public int a;
	public int b;

	// Constructor
	public AspectRatio(int a, int b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public String toString() {
		return String.format("%d:%d", a, b);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AspectRatio)) {
			return false;
		}

		AspectRatio another = (AspectRatio)other;
		return (a == another.a && b == another.b);
	}

}
