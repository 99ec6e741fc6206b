/*
 * Holds the reader board's SAM serial string; it is null until set, and null again after
 * clearInfo.
 */
package com.brilavex.common;

/**
 * The reader board's information, filled by readIDCardOpen.
 */
public class CardBoard {
	private String mSAMSN = null;

	public String getSAMSN() {
		return mSAMSN;
	}

	public void setSAMSN(String samsn) {
		this.mSAMSN = samsn;
	}

	public void clearInfo() {
		mSAMSN = null;
	}
}
