/*
 * Tests of the parameter classes and the byte helpers. They cover the bit fields and text form of
 * the LCD code, the five-byte layout and round trip of the RGB LED parameter, the little-endian
 * layout of RemoteDeviceSetting with its defaults and UTF-8 text, and the packing helpers in
 * BluetoothTransferDefinitions.
 */
package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    @Test
    public void lcdParameterDecodesItsBits() {
        BluetoothLcdParameter lcd = new BluetoothLcdParameter(67);
        assertEquals(BluetoothLcdParameter.LcdSize.LCD_400x300_PIXELS, lcd.getSize());
        assertEquals(BluetoothLcdParameter.LcdType.TFT, lcd.getType());
        assertEquals(BluetoothLcdParameter.LcdColor.BLANK_WHITE_RED, lcd.getColor());
        assertEquals(BluetoothLcdParameter.LcdMirror.DoubleMirror, lcd.getMirror());
        assertEquals("TFT-400x300-blank/white/red", lcd.toString());
        // 264, built as 8 shifted up by 5 plus bit 3, reads as EPA-250x122-blank/white.
        assertEquals("EPA-250x122-blank/white", new BluetoothLcdParameter((8 << 5) | (1 << 3)).toString());
    }

    @Test
    public void rgbLedRoundTrips() {
        BluetoothRGBLedParameter led = BluetoothRGBLedParameter.builder()
                .mode(BluetoothRGBLedParameter.RGBLedMode.FLASH.getValue()).flashTime((byte) 3)
                .red((byte) 0xff).green((byte) 0x10).blue((byte) 0x80).build();
        // The bytes run mode, flash time, red, green, blue, and FLASH's value here is 2.
        assertArrayEquals(new byte[]{2, 3, (byte) 0xff, 0x10, (byte) 0x80}, led.toByteArray());
        assertEquals(led, BluetoothRGBLedParameter.fromByteArray(led.toByteArray()));
        // A four-byte array gives null instead of a parameter.
        assertNull(BluetoothRGBLedParameter.fromByteArray(new byte[4]));
    }

    @Test
    public void remoteDeviceSettingLayout() throws Exception {
        // The 20 bytes are the mode, then time, start time and periodic as 32-bit little-endian
        // ints, then y and x as 16-bit, then the QR text's length byte and its bytes:
        // 1+4+4+4+2+2+1+2 = 20.
        byte[] data = RemoteDeviceSetting.builder().mode((byte) 0x1f).time(0x11223344L).startTime(5)
                .periodic(3600).y(16).x(188).qrcode("AB").build().toByteArray();
        ByteBuffer expected = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x1f).putInt(0x11223344).putInt(5).putInt(3600).putShort((short) 16).putShort((short) 188)
                .put((byte) 2).put("AB".getBytes());
        assertArrayEquals(expected.array(), data);

        long before = System.currentTimeMillis() / 1000;
        // With defaults and a null QR text the record is 18 bytes and ends in a zero length byte.
        // Time defaults to the current Unix seconds, checked within a 2 s window, and periodic
        // defaults to 3600.
        byte[] now = RemoteDeviceSetting.builder().qrcode(null).build().toByteArray();
        assertEquals(18, now.length);
        // Masking with 0xffffffffL reads the 32-bit time as unsigned.
        long time = ByteBuffer.wrap(now, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
        assertTrue(time >= before && time <= before + 2);
        assertEquals(3600, ByteBuffer.wrap(now, 9, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(0, now[17]);

        // the length byte counts the text's bytes, not its characters
        byte[] text = RemoteDeviceSetting.builder().qrcode("Äpfel 3,50 €").build().toByteArray();
        // Ä takes two UTF-8 bytes and € takes three, so the 12 characters encode to 15 bytes, the
        // value expected at index 17.
        byte[] encoded = "Äpfel 3,50 €".getBytes(StandardCharsets.UTF_8);
        assertEquals(encoded.length, text[17]);
        assertArrayEquals(encoded, Arrays.copyOfRange(text, 18, text.length));
    }

    @Test
    public void byteHelpers() {
        assertEquals("NULL", BluetoothTransferDefinitions.byteToHexString(null));
        assertEquals("", BluetoothTransferDefinitions.byteToHexString(new byte[0]));
        assertEquals("0A:FF", BluetoothTransferDefinitions.byteToHexString(new byte[]{0x0a, (byte) 0xff}));
        // BUILD_UINT16 and BUILD_UINT32 take their bytes high first, while the TO_BYTES helpers
        // write the low byte first, so 0x12ab becomes ab 12.
        assertEquals(0x12ab, BluetoothTransferDefinitions.BUILD_UINT16((byte) 0x12, (byte) 0xab));
        assertArrayEquals(new byte[]{(byte) 0xab, 0x12}, BluetoothTransferDefinitions.BUILD_UINT16_TO_BYTES((short) 0x12ab));
        assertEquals(0x12345678L, BluetoothTransferDefinitions.BUILD_UINT32((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78));
        // Four 0xff bytes give 4294967295, so the result is unsigned in a long.
        assertEquals(0xffffffffL, BluetoothTransferDefinitions.BUILD_UINT32((byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff));
        assertArrayEquals(new byte[]{0x44, 0x33, 0x22, 0x11}, BluetoothTransferDefinitions.BUILD_UINT32_TO_BYTES(0x11223344L));
        // GET_BYTE_FROM_UINT32 counts from the low byte: index 0 gives 0x44, index 1 gives 0x33,
        // and so on down to 0x11. Index 4 is past the value and gives 0.
        for (int i = 0; i < 4; i++)
            assertEquals(0x44 - 0x11 * i, BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(0x11223344L, i));
        assertEquals(0, BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(0x11223344L, 4));
    }
}
