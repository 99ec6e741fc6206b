/*
 * Tests the serial ID-card reader against a ReaderModule built on a port path and the power node
 * path; each reader is made for a model string, which selects its port. Every test starts with a
 * module on /dev/ttyMT2 carrying a fixed SAM serial, plus an unopened reader for 500CH. Teardown
 * closes both and deletes the power node, whose content the tests read to see the last power code
 * written.
 */
package com.brilavex.common.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilavex.crc.CRC16CCITT;
import com.brilavex.devices.ReaderModule;
import com.brilavex.instances.serviceEnum;
import com.brilavex.tool.SSUtil;
import com.brilavex.values.readIDCardStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReadCardFromSerialportTest {
	private static final String PORT = "/dev/ttyMT2";
	private static final String NODE = "/dev/sspm";
	private ReaderModule module;
	private ReadCardFromSerialport reader;

	@Before
	public void setUp() throws Exception {
		module = new ReaderModule(PORT, NODE);
		module.samSerial = new byte[] { 5, 0, 1, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0 };
		reader = newReader("500CH");
	}

	@After
	public void tearDown() throws Exception {
		reader.closeCom();
		module.close();
		new File(NODE).delete();
	}

	private static ReadCardFromSerialport newReader(String model) {
		// fiveType is a static that outlives each reader, so it is cleared before the model is set
		// and the reader built; this keeps the tests independent of their order.
		SSUtil.fiveType = "";
		ShadowBuild.setModel(model);
		return new ReadCardFromSerialport();
	}

	private static String node() throws Exception {
		// Power codes are written by replacing the file, as Serialport's switches do, so this
		// returns only the last code written.
		return new String(Files.readAllBytes(Paths.get(NODE)));
	}

	private static byte[] filled(int size, int seed) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Seed 1 gives 1, 8, 15, 22 and so on, and values past 127 wrap to negative bytes.
			bytes[i] = (byte) (i * 7 + seed);
		}
		return bytes;
	}

	@Test
	public void openReadsTheSamSerial() throws Exception {
		assertEquals(1, reader.readIDCardOpen());
		assertEquals("05.01-00000001-0000000002-0000000003", reader.getCardBoardInfo().getSAMSN());
		reader.closeCom();
		// Closing the port and deleting the node first means the next check sees only what
		// readIDCardOpenNew wrote: "2", the code Serialport.PowerOn writes.
		new File(NODE).delete();
		assertEquals(1, reader.readIDCardOpenNew());
		assertEquals("2", node());
	}

	@Test
	public void searchAndSelectFindOnlyACardOnTheReader() {
		reader.readIDCardOpenNew();
		assertFalse(reader.searchIDCard());
		assertFalse(reader.selectIDCard());
		// Any 2310-byte card is enough for search and select to succeed.
		module.card = new byte[2310];
		assertTrue(reader.searchIDCard());
		assertTrue(reader.selectIDCard());
	}

	@Test
	public void readsTheCardAndItsNewAddress() {
		module.card = filled(2310, 1);
		module.newAddress = filled(70, 3);
		reader.readIDCardOpenNew();
		assertTrue(reader.readIDCard());
		assertArrayEquals(module.card, Arrays.copyOf(reader.mIDCardData, 2310));
		assertTrue(reader.readID2NewAddress());
		// The new address lands at offset 2313, three bytes after the card's 2310, and a later
		// select zeroes all 2383 bytes of mIDCardData.
		assertArrayEquals(module.newAddress, Arrays.copyOfRange(reader.mIDCardData, 2313, 2383));
		assertTrue(reader.selectIDCard());
		assertArrayEquals(new byte[2383], reader.mIDCardData);
	}

	@Test
	public void closeSucceedsOnceTheSamIsSilent() throws Exception {
		assertEquals(1, reader.readIDCardOpen());
		assertEquals(1, reader.readIDCardClose());
		// "0" is the code Serialport.PowerOff writes.
		assertEquals("0", node());
	}

	@Test
	public void commandsReturnTheCheckedReply() {
		reader.readIDCardOpenNew();
		byte[] data = new byte[64];
		// recvLen 0x0B is 11 bytes; the test expects the success result 1 and 0x90 at offset 9 of
		// the reply.
		assertEquals(1, reader.Command(0x11FF, data, 0, 0x0B, 0, 100));
		assertEquals((byte) 0x90, data[9]);
		assertArrayEquals(new byte[] { 0x29, (byte) 0xB1 }, CRC16CCITT.calcCRC("123456789".getBytes()));
		data = Arrays.copyOf(new byte[] { 1, 2, 3 }, 64);
		// The command 0x1234 comes back high byte first at offset 10, followed by 0x90 and then
		// the three bytes that were sent.
		assertEquals(1, reader.Command100X1(0x1234, 0, data, 3, 18, 0, 200));
		assertArrayEquals(new byte[] { 0x12, 0x34, (byte) 0x90, 1, 2, 3 }, Arrays.copyOfRange(data, 10, 16));
	}

	@Test
	public void samStatusCardIdAndLocalMode() {
		module.card = new byte[2310];
		module.cardId = filled(8, 5);
		reader.readIDCardOpenNew();
		assertTrue(reader.getSAMStatus());
		assertArrayEquals(module.cardId, reader.getId2CardId());
		assertTrue(reader.localMode());
	}

	@Test
	public void eachModelOpensItsPort() throws Exception {
		String[][] ports = { { "500C", "/dev/ttyMT0" }, { "500CT", "/dev/ttyHSL1" }, { "ID-700E", "/dev/ttyS1" } };
		for (String[] port : ports) {
			ReaderModule other = new ReaderModule(port[1], NODE);
			ReadCardFromSerialport otherReader = newReader(port[0]);
			// The model string is the assertion message, so a failure names the model.
			assertEquals(port[0], 1, otherReader.openCom());
			assertTrue(port[0], otherReader.getSAMStatus());
			otherReader.closeCom();
			other.close();
		}
	}

	@Test
	public void powerCodesGoToTheModelsNode() throws Exception {
		String[][] writes = new String[2][];
		for (String model : new String[] { "500CH", "JF106" }) {
			ReadCardFromSerialport board = newReader(model);
			board.powerOn();
			String on = node();
			board.powerOff();
			String off = node();
			board.f_powerOn();
			String fpOn = node();
			board.f_poweroff();
			String fpOff = node();
			board.f_usbOn();
			String usbOn = node();
			board.f_usbOff();
			// Each row holds the node's content after on, off, fingerprint on, fingerprint off,
			// USB on and USB off. For JF106 the node still reads "0" after both fingerprint
			// switches, where 500CH gets "3" and "1".
			writes[model.equals("500CH") ? 0 : 1] = new String[] { on, off, fpOn, fpOff, usbOn, node() };
		}
		assertArrayEquals(new String[] { "2", "0", "3", "1", "5", "4" }, writes[0]);
		assertArrayEquals(new String[] { "2", "0", "0", "0", "5", "4" }, writes[1]);
	}

	@Test
	public void opensAtTheBaudSetmBaurdSets() throws Exception {
		reader.setmBaurd(9600);
		assertEquals(1, reader.readIDCardOpenNew());
		// Reading the settings back with stty checks that the speed set by setmBaurd reached the
		// port; this requires stty on the host.
		Process stty = new ProcessBuilder("stty", "-F", PORT).start();
		String settings = new String(stty.getInputStream().readAllBytes());
		assertTrue(settings, settings.contains("speed 9600 baud"));
	}

	@Test
	public void failuresAreReported() throws Exception {
		assertEquals(readIDCardStatus.readIDCard_Serialport_closeed,
				reader.oneCommand(0x11FF, new byte[64], 0, 0x0B, 0, 100));
		// With no module on the 500C port /dev/ttyMT0, open returns 2; with a module there whose
		// power node is a temp file holding "0", it returns 4.
		assertEquals(2, newReader("500C").readIDCardOpen());
		File off = File.createTempFile("power", "");
		Files.write(off.toPath(), "0".getBytes());
		ReaderModule silent = new ReaderModule("/dev/ttyMT0", off.getPath());
		ReadCardFromSerialport unanswered = newReader("500C");
		assertEquals(4, unanswered.readIDCardOpen());
		unanswered.closeCom();
		silent.close();

		// Reassigning reader lets tearDown close the reader opened here.
		reader = newReader("500CH");
		reader.readIDCardOpenNew();
		readIDCardStatus[] expected = { readIDCardStatus.brilavex_protocolheader_Err,
				readIDCardStatus.brilavex_datalenth_Err, readIDCardStatus.brilavex_validateCRC_Err };
		// These offsets pair by index with expected: corrupt values 0, 6 and 9 give header, length
		// and CRC errors.
		int[] damaged = { 0, 6, 9 };
		for (int i = 0; i < damaged.length; i++) {
			module.corrupt = damaged[i];
			assertEquals(expected[i], reader.oneCommand(0x11FF, new byte[64], 0, 0x0B, 0, 100));
		}
		module.corrupt = 13;
		assertEquals(serviceEnum.brilavex_validateCRC_Err,
				reader.oneCommand100X1(0x1234, 0, new byte[64], 0, 15, 0, 200));
	}
}
