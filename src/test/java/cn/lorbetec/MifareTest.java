/*
 * Runs the Mifare card calls on port 10: card number formats, key loading and authentication,
 * block, data and sector transfer, the _3 calls, value blocks, the type B UID and key changes.
 * Reads and writes succeed only inside the sector last verified, and a failed verify loses even
 * that.
 */
package cn.lorbetec;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5-9: card number, Mifare keys and data, one-command calls, value blocks, type B UID. */
@RunWith(RobolectricTestRunner.class)
public class MifareTest {

	private static final int PORT = 10;
	/**
	 * Six 0xFF bytes, the key each test authenticates with first.
	 */
	private static final byte[] KEY = filled(6, 0xFF);

	private final CWMR cwmr = new CWMR();
	private final byte[] data = new byte[2048];

	private static byte[] filled(int n, int value) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) value);
		return b;
	}

	@Before
	public void open() {
		assertTrue(cwmr.ws_openPort(PORT) >= 0);
	}

	@Test
	public void cardNumberInEveryForm() {
		long[] dword = new long[1];
		double[] dbl = new double[1];
		String[] text = new String[1];
		byte[] raw = new byte[4];
		int[] type = new int[1], bytes = new int[1];
		// All forms must agree. The double and the decimal string equal the DWORD, the hex string
		// is its eight upper-case digits, and the raw bytes from getCardNo_Char and getCardNo_ex
		// print as that same hex.
		assertTrue(cwmr.ws_getCardNo_DWORD(PORT, dword) >= 0);
		assertTrue(cwmr.ws_getCardNo_Double(PORT, dbl) >= 0);
		assertEquals(dword[0], (long) dbl[0]);
		assertTrue(cwmr.ws_getCardNo_String(PORT, text) >= 0);
		assertEquals(Long.toString(dword[0]), text[0].trim());
		assertTrue(cwmr.ws_getCardNo_Hex(PORT, text) >= 0);
		assertEquals(String.format("%08X", dword[0]), text[0].trim());
		assertTrue(cwmr.ws_getCardNo_Char(PORT, raw) >= 0);
		assertEquals(text[0].trim(), cwmr.toStringHex(raw, 4));
		assertTrue(cwmr.ws_getCardNo_ex(PORT, type, bytes, raw) >= 0);
		assertEquals(4, bytes[0]);
		assertEquals(text[0].trim(), cwmr.toStringHex(raw, 4));
		// Port 1 was never opened here, so the call fails.
		assertTrue(cwmr.ws_getCardNo_Hex(1, text) < 0);
	}

	@Test
	public void keysBlocksDataAndSectors() {
		byte[] block = filled(16, 0x42), bytes = filled(20, 0x17), sector = filled(48, 0x5A), read = new byte[16];
		assertTrue(cwmr.ws_loadKey(PORT, KEY, 0) >= 0);
		assertTrue(cwmr.ws_loadKeyE(PORT, KEY, 1) >= 0);
		assertTrue(cwmr.ws_verifyKeyE(PORT, KEY, 1, 1) >= 0);
		assertTrue(cwmr.ws_verifyKey(PORT, KEY, 0, 1) >= 0);
		assertTrue(cwmr.ws_writeBlock(PORT, 4, block) >= 0);
		assertTrue(cwmr.ws_readBlock(PORT, 4, read) >= 0);
		assertArrayEquals(block, read);
		// 20 bytes from block 5 fill block 5 and 4 bytes of block 6. A read of 33 bytes would
		// reach a third block and is refused.
		assertTrue(cwmr.ws_writeData(PORT, 5, bytes, 20) >= 0);
		assertTrue(cwmr.ws_readData(PORT, 5, data, 20) >= 0);
		assertArrayEquals(bytes, Arrays.copyOf(data, 20));
		assertTrue(cwmr.ws_readData(PORT, 5, data, 33) < 0);
		assertTrue(cwmr.ws_readSector(PORT, 1, data) >= 0);
		assertArrayEquals(block, Arrays.copyOf(data, 16));
		// A sector write takes 48 bytes, three blocks. Byte 48 of the read stays 0, so nothing
		// follows the three data blocks.
		assertTrue(cwmr.ws_writeSector(PORT, 1, sector) >= 0);
		cwmr.ws_readSector(PORT, 1, data);
		assertArrayEquals(sector, Arrays.copyOf(data, 48));
		assertEquals(0, data[48]);
	}

	@Test
	public void oneCommandCallsUseTheLoadedKey() {
		byte[] cardno = new byte[4], uid = new byte[100], blocks = new byte[48];
		for (int i = 0; i < blocks.length; i++) blocks[i] = (byte) i;
		cwmr.ws_getCardNo_Char(PORT, uid);
		assertTrue(cwmr.ws_loadKey(PORT, KEY, 0) >= 0);
		// Blocks 8, 9 and 12 are written, with 3 as the count. The read of blocks 12 then 8 shows
		// block 12 got bytes 32-47 and block 8 bytes 0-15. cardno receives the card's raw number.
		assertTrue(cwmr.ws_writeBlock_3(PORT, 8, 9, 12, 3, cardno, blocks) >= 0);
		assertArrayEquals(Arrays.copyOf(uid, 4), cardno);
		assertTrue(cwmr.ws_readBlock_3(PORT, 12, 8, 0, 2, cardno, data) >= 0);
		assertArrayEquals(Arrays.copyOfRange(blocks, 32, 48), Arrays.copyOf(data, 16));
		assertArrayEquals(Arrays.copyOf(blocks, 16), Arrays.copyOfRange(data, 16, 32));
		// After a different key is loaded, the same read fails, so these calls authenticate with
		// the loaded key.
		assertTrue(cwmr.ws_writeData_3(PORT, 16, 2, cardno, blocks) >= 0);
		assertTrue(cwmr.ws_readData_3(PORT, 16, 2, cardno, data) >= 0);
		assertArrayEquals(Arrays.copyOf(blocks, 32), Arrays.copyOf(data, 32));
		assertTrue(cwmr.ws_loadKey(PORT, filled(6, 0), 0) >= 0);
		assertTrue(cwmr.ws_readData_3(PORT, 16, 1, cardno, data) < 0);
	}

	@Test
	public void valueBlocksAddAndSubtract() {
		int[] value = new int[1];
		assertTrue(cwmr.ws_verifyKey(PORT, KEY, 0, 5) >= 0);
		// 100 + 50 - 30 = 120. Block 21, written as plain bytes, is not in value form, so both
		// reading and adding fail.
		assertTrue(cwmr.ws_initValue(PORT, 20, 100) >= 0);
		assertTrue(cwmr.ws_incValue(PORT, 20, 50) >= 0);
		assertTrue(cwmr.ws_decValue(PORT, 20, 30) >= 0);
		assertTrue(cwmr.ws_readValue(PORT, 20, value) >= 0);
		assertEquals(120, value[0]);
		assertTrue(cwmr.ws_writeBlock(PORT, 21, filled(16, 1)) >= 0);
		assertTrue(cwmr.ws_readValue(PORT, 21, value) < 0);
		assertTrue(cwmr.ws_incValue(PORT, 21, 1) < 0);
	}

	@Test
	public void typeBUidIsTwoHexDigitsAByte() {
		String[] uid = new String[1], uid2 = new String[1];
		assertTrue(cwmr.ws_iso14443b_get_uid(PORT, uid) >= 0);
		// Eight lower-case hex digits, two per byte of a 4-byte UID, and both calls return the
		// same string.
		assertTrue(uid[0], uid[0].matches("[0-9a-f]{8}"));
		assertTrue(cwmr.ws_iso14443b_get_uid_2(PORT, uid2) >= 0);
		assertEquals(uid[0], uid2[0]);
	}

	@Test
	public void onlyTheAuthenticatedSectorIsReachable() {
		// With sector 0 verified, block 0 reads but refuses writes, and block 4 and sector 1 are
		// out of reach. A failed verify then cancels the earlier one, so block 0 no longer reads.
		assertTrue(cwmr.ws_verifyKey(PORT, KEY, 0, 0) >= 0);
		assertTrue(cwmr.ws_readBlock(PORT, 0, data) >= 0);
		assertTrue(cwmr.ws_writeBlock(PORT, 0, filled(16, 0)) < 0);
		assertTrue(cwmr.ws_readBlock(PORT, 4, data) < 0);
		assertTrue(cwmr.ws_writeBlock(PORT, 4, filled(16, 0)) < 0);
		assertTrue(cwmr.ws_readSector(PORT, 1, data) < 0);
		assertTrue(cwmr.ws_verifyKey(PORT, filled(6, 0), 0, 0) < 0);
		assertTrue(cwmr.ws_readBlock(PORT, 0, data) < 0);
	}

	@Test
	public void changedKeysReplaceTheOldOnes() {
		byte[] keyA = filled(6, 0xA0), keyB = filled(6, 0xB0), access = {(byte) 0xFF, 0x07, (byte) 0x80, 0x69};
		assertTrue(cwmr.ws_verifyKey(PORT, KEY, 0, 6) >= 0);
		// After the change the old key fails. keyA works only as key A, keyB only as key B (type
		// 1). Sector 7 was not verified, so changing its keys fails.
		assertTrue(cwmr.ws_changeKey(PORT, 6, keyA, access, keyB) >= 0);
		assertTrue(cwmr.ws_verifyKey(PORT, KEY, 0, 6) < 0);
		assertTrue(cwmr.ws_verifyKey(PORT, keyB, 0, 6) < 0);
		assertTrue(cwmr.ws_verifyKey(PORT, keyA, 0, 6) >= 0);
		assertTrue(cwmr.ws_verifyKey(PORT, keyB, 1, 6) >= 0);
		assertTrue(cwmr.ws_changeKey(PORT, 7, keyA, access, keyB) < 0);
	}
}
