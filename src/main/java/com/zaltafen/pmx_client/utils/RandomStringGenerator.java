/*
 * Builds random strings of a fixed length from digits and lowercase letters, reusing one buffer
 * per instance.
 */
package com.zaltafen.pmx_client.utils;

import java.util.Random;

/**
 * Creates random string by given length.
 * */
public class RandomStringGenerator {

	private final Random mRandom = new Random();

	private final char[] mBuffer;
	private static final char[] mSymbols;

	static {
		StringBuilder tmp = new StringBuilder();
		
		for (char ch = '0'; ch <= '9'; ++ch)
			tmp.append(ch);
		for (char ch = 'a'; ch <= 'z'; ++ch)
			tmp.append(ch);
		
		mSymbols = tmp.toString().toCharArray();
	}
	
	public RandomStringGenerator(int length) {
		if (length < 1)
			throw new IllegalArgumentException("length < 1: " + length);

		mBuffer = new char[length];
	}

	public String nextString() {
		// Each position is drawn from 36 symbols; new String copies the buffer, so later calls do
		// not change strings already returned.
		for (int idx = 0; idx < mBuffer.length; ++idx)
			mBuffer[idx] = mSymbols[mRandom.nextInt(mSymbols.length)];
		
		return new String(mBuffer);
	}
	
}
