/*
 * Decodes a packed integer describing a display into its size, panel type, colour set and mirror
 * mode, and formats it as type-size-colour. Lombok's @Data adds accessors, equals and hashCode,
 * and the class is Serializable.
 */
package com.prileren.BluetoothleTransfer;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
public class BluetoothLcdParameter implements Serializable {

    private int value;
    private LcdSize size;
    private LcdType type;
    private LcdColor color;
    private LcdMirror mirror;

    @AllArgsConstructor
    public enum LcdSize {

        LCD_212x104_PIXELS(0, 212, 104, "212x104"),
        LCD_296x128_PIXELS(1, 296, 128, "296x128"),
        LCD_400x300_PIXELS(2, 400, 300, "400x300"),
        LCD_640x384_PIXELS(3, 640, 384, "640x384"),
        LCD_960x640_PIXELS(4, 960, 640, "960x640"),
        LCD_250x132_PIXELS(5, 250, 132, "250x132"),
        LCD_196x96_PIXELS(6, 196,  96,  "196x96"),
        LCD_640x480_PIXELS(7, 640,  480,  "640x480"),
        LCD_250x122_PIXELS(8,  250,  122,  "250x122");

        private int value;
        private int width;
        private int height;
        private String desc;

        @Override
        public String toString() {
            return desc;
        }
    }

    @AllArgsConstructor
    public enum LcdType {

        TFT(0, "TFT"),
        EPA(1, "EPA"),
        EPA_1(2, "EPA_1"),
        EPA_2(3, "桌牌");

        private int value;
        private String desc;

        @Override
        public String toString() {
            return desc;
        }
    }

    @AllArgsConstructor
    public enum LcdColor {
        BLANK_WHITE(0, "blank/white"),
        BLANK_WHITE_RED(1, "blank/white/red"),
        BLANK_WHITE_YELLOW(2, "blank/white/yellow");
        ;
        private int value;
        private String desc;

        @Override
        public String toString() {
            return desc;
        }
    }

    public enum LcdMirror {
        SingleMirror,
        DoubleMirror
    }


    /**
     * The bit layout is: bit 0 mirror, bits 1-2 colour, bits 3-4 type, bits 5 and up size. Each
     * field is used as an ordinal index, so the enum constants must keep their declared order.
     * Example: 67 (binary 1000011) gives size 2 = LCD_400x300_PIXELS, type 0 = TFT, colour 1 =
     * BLANK_WHITE_RED and mirror 1 = DoubleMirror. A colour field of 3, a size above 8 or a
     * negative value throws ArrayIndexOutOfBoundsException.
     */
    public BluetoothLcdParameter(int value) {
        this.value = value;
        this.size = LcdSize.values()[value >> 5];
        this.type = LcdType.values()[(value >> 3) & 0x03];
        this.color = LcdColor.values()[(value >> 1) & 0x03];
        this.mirror = LcdMirror.values()[value & 0x01];
    }

    @Override
    public String toString() {
        return type.toString() + "-" + size.toString() + "-" + color.toString();
    }

}
