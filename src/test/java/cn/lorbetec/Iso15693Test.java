/*
 * Runs the ISO15693 calls on port 11 against two tags: inventory, selection, flags, block reads
 * and writes with lock status, DSFID, AFI, quiet and reset. Every test starts from a reset, so a
 * tag quieted earlier answers inventory again. tag(i) re-reads the inventory on each call and
 * expects exactly two tags.
 */
package cn.lorbetec;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: ISO15693 tags. */
@RunWith(RobolectricTestRunner.class)
public class Iso15693Test {

	private static final int PORT = 11;

	private final CWMR cwmr = new CWMR();
	/**
	 * Inventory packs each UID as 8 bytes one after another.
	 */
	private final byte[] uids = new byte[1024], dsfids = new byte[1024];

	@Before
	public void open() {
		assertTrue(cwmr.ws_openPort(PORT) >= 0);
		assertTrue(cwmr.ws_iso15693_reset(PORT) >= 0);
	}

	private byte[] tag(int i) {
		assertEquals(2, cwmr.ws_iso15693_getTags(PORT, uids));
		// Tag i sits at bytes 8i to 8i+7, so tag 1 is bytes 8 to 15.
		return Arrays.copyOfRange(uids, 8 * i, 8 * i + 8);
	}

	@Test
	public void tagsAreFoundSelectedWrittenAndRead() {
		int[] f1 = new int[1], f2 = new int[1], f3 = new int[1], f4 = new int[1], dsfid = new int[1], afi = new int[1], count = new int[1], size = new int[1];
		byte[] uid = new byte[8], dsfid1 = new byte[1], data = new byte[1024], status = new byte[1024], written = {1, 2, 3, 4, 5, 6, 7, 8};
		assertTrue(cwmr.ws_iso15693_setFlag(PORT, 1, 1, 0) >= 0);
		assertTrue(cwmr.ws_iso15693_getFlag(PORT, f1, f2, f3) >= 0);
		assertArrayEquals(new int[] {1, 1, 0}, new int[] {f1[0], f2[0], f3[0]});
		assertEquals(2, cwmr.ws_iso15693_getTagsE(PORT, uids, dsfids));
		byte[] second = tag(1);
		assertFalse(Arrays.equals(tag(0), second));
		// getTagE returns the first inventoried tag along with its DSFID.
		assertTrue(cwmr.ws_iso15693_getTagE(PORT, uid, dsfid1) >= 0);
		assertArrayEquals(tag(0), uid);
		assertEquals(dsfids[0], dsfid1[0]);
		assertTrue(cwmr.ws_iso15693_getTag(PORT, uid) >= 0);
		// The second tag is selected and set as the UID, and getTagInfo later reports that UID.
		assertTrue(cwmr.ws_iso15693_select(PORT, second) >= 0);
		assertTrue(cwmr.ws_iso15693_setUID(PORT, second) >= 0);
		// The 8 bytes fill blocks 3 and 4 at 4 bytes per block, the size getTagInfo reports. Only
		// block 4 is then locked.
		assertTrue(cwmr.ws_iso15693_writeBlock(PORT, 3, 2, written) >= 0);
		assertTrue(cwmr.ws_iso15693_lockBlock(PORT, 4) >= 0);
		assertTrue(cwmr.ws_iso15693_readBlock(PORT, 3, 2, data) >= 0);
		assertArrayEquals(written, Arrays.copyOf(data, 8));
		assertTrue(cwmr.ws_iso15693_readBlockE(PORT, 3, 2, data, status) >= 0);
		// There is one status byte per block: 0 for block 3, 1 for locked block 4, and the third
		// entry is 0.
		assertArrayEquals(new byte[] {0, 1, 0}, Arrays.copyOf(status, 3));
		assertTrue(cwmr.ws_iso15693_readBlock_security(PORT, 3, 2, data) >= 0);
		// Each block's status comes before its data: 0, then 1,2,3,4 for block 3, followed by 1,
		// then 5,6,7,8 for block 4.
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 1, 5, 6, 7, 8}, Arrays.copyOf(data, 10));
		assertTrue(cwmr.ws_iso15693_writeDSFID(PORT, 0x33) >= 0);
		assertTrue(cwmr.ws_iso15693_writeAFI(PORT, 0x44) >= 0);
		assertTrue(cwmr.ws_iso15693_getTagInfo(PORT, uid, f4, count, size) >= 0);
		assertArrayEquals(second, Arrays.copyOf(uid, 8));
		// The tag has 28 blocks of 4 bytes, numbered 0 to 27.
		assertEquals(28, count[0]);
		assertEquals(4, size[0]);
		assertTrue(cwmr.ws_iso15693_getTagInfoE(PORT, f1, f2, f3, f4, uid, dsfid, afi, count, size) >= 0);
		assertEquals(0x33, dsfid[0]);
		assertEquals(0x44, afi[0]);
	}

	@Test
	public void quietHidesATagUntilReset() {
		byte[] first = tag(0), second = tag(1);
		assertTrue(cwmr.ws_iso15693_select(PORT, first) >= 0);
		assertTrue(cwmr.ws_iso15693_quiet(PORT) >= 0);
		// The quieted tag drops out of the inventory until reset.
		assertEquals(1, cwmr.ws_iso15693_getTags(PORT, uids));
		assertArrayEquals(second, Arrays.copyOf(uids, 8));
		assertTrue(cwmr.ws_iso15693_reset(PORT) >= 0);
		assertEquals(2, cwmr.ws_iso15693_getTags(PORT, uids));
		// Changing one byte of a known UID names a tag that is not present, so select fails.
		second[7] ^= 0x55;
		assertTrue(cwmr.ws_iso15693_select(PORT, second) < 0);
	}

	@Test
	public void lockedBlocksAndFieldsRefuseWrites() {
		assertTrue(cwmr.ws_iso15693_select(PORT, tag(0)) >= 0);
		assertTrue(cwmr.ws_iso15693_lockBlock(PORT, 10) >= 0);
		// Block 10 is locked, so a write over blocks 9 and 10 fails while block 9 alone succeeds.
		assertTrue(cwmr.ws_iso15693_writeBlock(PORT, 9, 2, new byte[8]) < 0);
		assertTrue(cwmr.ws_iso15693_writeBlock(PORT, 9, 1, new byte[4]) >= 0);
		assertTrue(cwmr.ws_iso15693_lockDSFID(PORT) >= 0);
		assertTrue(cwmr.ws_iso15693_writeDSFID(PORT, 1) < 0);
		assertTrue(cwmr.ws_iso15693_lockAFI(PORT) >= 0);
		assertTrue(cwmr.ws_iso15693_writeAFI(PORT, 1) < 0);
		// Reading 2 blocks from 27 would need block 28, which is past the last block.
		assertTrue(cwmr.ws_iso15693_readBlock(PORT, 27, 2, new byte[1024]) < 0);
	}
}
