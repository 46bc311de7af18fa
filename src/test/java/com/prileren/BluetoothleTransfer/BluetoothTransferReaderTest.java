/*
 * Robolectric tests of BluetoothTransferReader, which compresses its input and cuts it into
 * numbered blocks. receive walks the blocks in order, setting each block number first, and checks
 * each block's header, length, hasNext and the final percent. It then joins the payloads and
 * inflates them, so each test compares the inflated result with what went in.
 */
package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prileren.host.StandInLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTransferReaderTest {
    /**
     * Seeded, so the same length and seed always give the same bytes, and each byte is one of the
     * values 0 to 3.
     */
    static byte[] bytes(int length, long seed) {
        byte[] data = new byte[length];
        Random random = new Random(seed);
        // a few distinct values, so that it compresses to several blocks
        for (int i = 0; i < length; i++)
            data[i] = (byte) random.nextInt(4);
        return data;
    }

    /** Walks every block as the label asks for them and inflates their joined payloads. */
    static byte[] receive(BluetoothTransferReader reader, int blockSize) throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The inputs are sized so that the transfer needs more than two blocks, which keeps first,
        // middle and last blocks apart.
        assertTrue(reader.getTotalBlocks() > 2);
        for (int n = 0; n < reader.getTotalBlocks(); n++) {
            reader.setBlockNumber(n);
            byte[] block = reader.next();
            // Each block opens with its own number as a little-endian 32-bit int, and the payload
            // starts at offset 4.
            assertEquals(n, ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getInt());
            boolean last = n == reader.getTotalBlocks() - 1;
            // Every block except the last is exactly blockSize bytes long, header included, and
            // hasNext turns false only on the last block.
            if (!last)
                assertEquals(blockSize, block.length);
            assertEquals(!last, reader.hasNext());
            payload.write(block, 4, block.length - 4);
        }
        // After the last block, getPercent reports 100.
        assertEquals(100f, reader.getPercent(), 0.001f);
        return StandInLabel.inflate(payload.toByteArray());
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test
    public void blocksCarryTheCompressedInput() throws Exception {
        byte[] input = bytes(3000, 1);
        assertArrayEquals(input, receive(new BluetoothTransferReader(RuntimeEnvironment.getApplication(), input, 64), 64));
    }

    @Test
    public void severalArraysCompressAsOneStream() throws Exception {
        byte[] a = bytes(1500, 2), b = bytes(700, 3), c = bytes(900, 4);
        // Two or three arrays given to one reader come out as their concatenation in one
        // compressed stream, cut into 40-byte blocks.
        assertArrayEquals(join(a, b), receive(new BluetoothTransferReader(a, b, 40), 40));
        assertArrayEquals(join(a, b, c), receive(new BluetoothTransferReader(a, b, c, 40), 40));
    }

    @Test
    public void doubleMirrorTypesAreSplitInHalves() throws Exception {
        byte[] input = bytes(2001, 5);
        // 0x43: 400x300, TFT, black/white/red, DoubleMirror; the odd last byte is in neither half
        BluetoothTransferReader mirrored = new BluetoothTransferReader(RuntimeEnvironment.getApplication(), input, 0x43, 30);
        // With type 0x43 the received stream equals the first 2000 of the 2001 bytes. With 0x42
        // all 2001 bytes come through.
        assertArrayEquals(Arrays.copyOf(input, 2000), receive(mirrored, 30));
        BluetoothTransferReader whole = new BluetoothTransferReader(RuntimeEnvironment.getApplication(), input, 0x42, 30);
        assertArrayEquals(input, receive(whole, 30));
    }
}
