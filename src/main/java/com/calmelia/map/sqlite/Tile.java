package com.calmelia.map.sqlite;

import java.math.BigInteger;

/**
 * One tile read from a level folder: its column (x), row (y), level (z), file bytes and the MD5
 * of those bytes as a non-negative number.
 */
public class Tile {

	private int x;
	private int y;
	private int z;
	private byte[] image;
	private BigInteger hash;

	public Tile(int x, int y, int z, byte[] image, BigInteger hash) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.image = image;
		this.hash = hash;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public byte[] getImage() {
		return image;
	}

	public BigInteger getHash() {
		return hash;
	}

}
