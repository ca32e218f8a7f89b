/*
 * Round-trips bytes through a record-store stream: an empty store reads 0 past its end, an int
 * patched at offset 1 survives reopening, and single-byte steps back and forward meet at one byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileResourceTest
{
	@BeforeClass
	public static void start()
	{
		Phone.start();
	}


	@Test
	public void writtenBytesAreReadBackAfterTheStoreIsOpenedAgain() throws Exception
	{
		ResourceStream store = FileResource.open("frtest.idx");
		assertEquals(0, store.length);
		assertEquals(0, store.readByte());
		store.writeInt(0x04030201);
		store.seek(1);
		store.writeByte((byte)9);
		store.close();

		store = FileResource.open("frtest.idx");
		assertEquals(4, store.length);
		assertEquals(0x04030901, store.readInt());
		final byte[] out = new byte[2];
		store.seek(2);
		// From position 2, readPrevious steps back to 1 and reads 9, and readNext then reads
		// offset 1 again.
		store.readPrevious(out, 0);
		store.readNext(out, 1);
		assertEquals(9, out[ 0 ]);
		assertEquals(9, out[ 1 ]);
		store.seek(4);
		assertFalse(store.readNext(out, 0));
		store.close();
	}
}
