/*
 * Holds the five bytes of an RGB LED command (mode, flash time, red, green, blue) and converts
 * them to and from a byte array in that order.
 */
package com.prileren.BluetoothleTransfer;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BluetoothRGBLedParameter implements Serializable {

    public enum RGBLedMode {
        OFF((byte)0x00),
        ON((byte)0x01),
        FLASH((byte)0x02);

        private byte value;

        RGBLedMode(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    byte mode;
    byte flashTime;
    byte red;
    byte green;
    byte blue;

    public static BluetoothRGBLedParameter fromByteArray(byte[] data) {
        // size() is always 5, so any other length returns null instead of throwing.
        if (data.length != size()) {
            return null;
        }
        return BluetoothRGBLedParameter.builder()
                .mode(data[0])
                .flashTime(data[1])
                .red(data[2])
                .green(data[3])
                .blue(data[4])
                .build();
    }

    public byte[] toByteArray() {
        // ByteArrayOutputStream.write keeps the low 8 bits, so negative byte values such as
        // (byte)0xFF round-trip unchanged.
        return new ByteArrayOutputStream() {{
            write(mode);
            write(flashTime);
            write(red);
            write(green);
            write(blue);
        }}.toByteArray();
    }

    /**
     * Derives the length by serializing a default instance, so it always matches the number of
     * write calls in toByteArray.
     */
    public static int size() {
        return new BluetoothRGBLedParameter().toByteArray().length;
    }
}
