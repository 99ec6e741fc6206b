/*
 * Declares the calls an ID-card reader offers. The tests drive an implementation by opening it,
 * then searching, selecting and reading a card, then closing it, with raw commands sent in
 * between.
 */
package com.brilavex.common;

/**
 * An ID-card reader: open, search, select, read and close, plus raw commands.
 */
public interface IReadIDCard {

	int readIDCardOpen();

	boolean searchIDCard();

	boolean selectIDCard();

	boolean readIDCard();

	boolean readID2NewAddress();

	int readIDCardClose();

	CardBoard getCardBoardInfo();

	int Command(int CMD, byte[] data, int sendLen, int recvLen, int nType,
			int wtime);

	int Command100X1(int CMD, int address, byte[] data, int sendLen,
			int recvLen, int backInfact, int wtime);
}
