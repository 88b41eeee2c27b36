package com.example.Study;

/**
 * Checks bytes as UTF-8, across calls: rejects stray continuation bytes, overlong forms, surrogates
 * and code points above U+10FFFF.
 */
public class Utf8Validator {
	private int mNeed; // continuation bytes still due
	/**
	 * A lead byte E0, ED, F0 or F4 narrows these bounds for the one continuation byte that
	 * follows; after it they reset.
	 */
	private int mLo = 0x80, mHi = 0xBF; // range of the next continuation byte
	private boolean mValid = true;

	public boolean validate(byte[] data, int off, int len) {
		// Once invalid, the validator stays invalid and skips further bytes until reset.
		for (int i = off; i < off + len && mValid; i++) {
			int b = data[i] & 0xFF;
			if (mNeed > 0) {
				mValid = b >= mLo && b <= mHi;
				mNeed--;
				mLo = 0x80;
				mHi = 0xBF;
			} else if (b >= 0xC2 && b <= 0xDF) {
				mNeed = 1;
			} else if (b >= 0xE0 && b <= 0xEF) {
				mNeed = 2;
				// E0 must be followed by A0–BF, which rejects overlong forms. ED must be followed
				// by 80–9F, which excludes the surrogates.
				if (b == 0xE0) mLo = 0xA0;
				if (b == 0xED) mHi = 0x9F;
			} else if (b >= 0xF0 && b <= 0xF4) {
				mNeed = 3;
				// F0 must be followed by 90 or higher, which rejects overlong forms. F4 must be
				// followed by 8F or lower, which caps code points at U+10FFFF.
				if (b == 0xF0) mLo = 0x90;
				if (b == 0xF4) mHi = 0x8F;
			} else {
				// Stray 80–BF bytes, C0, C1 and F5–FF all end up here and fail.
				mValid = b < 0x80;
			}
		}
		// This is true even in the middle of a character; use isComplete at the end of the input.
		return mValid;
	}

	/** True when all bytes so far were valid and end on a whole character. */
	public boolean isComplete() {
		return mValid && mNeed == 0;
	}

	public void reset() {
		mNeed = 0;
		mLo = 0x80;
		mHi = 0xBF;
		mValid = true;
	}
}
