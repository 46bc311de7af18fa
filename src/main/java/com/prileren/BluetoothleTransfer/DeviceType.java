package com.prileren.BluetoothleTransfer;

/**
 * Gives each display model constant a fixed integer code, read through getValue(). The codes are
 * all different, and the last one is larger than 0xff, so it does not fit in a single byte.
 */
enum DeviceType
{
    EPA_LCD_212x104_BW(0x08),
    EPA_LCD_212x104_BWR(0x0b),
    EPA_LCD_296x128_BW(0x28),
    EPA_LCD_296x128_BW_1(0x30),
    EPA_LCD_296x128_BWR(0x2b),
    EPA_LCD_296x128_1_BWR(0x33),
    EPA_LCD_400x300_BW(0x48),
    EPA_LCD_400x300_BWR(0x4b),
    TFT_LCD_400x300_BW(0x40),
    TFT_LCD_400x300_BWR(0x42),
    EPA_LCD_640x384_BW(0x68),
    EPA_LCD_640x384_BWR(0x6a),
    EPA_LCD_640x384_BWR_ZP(0x7a),
    EPA_LCD_960x640_BWR(0x8b),
    EPA_LCD_250x132_BWR(0xa0),
    TFT_LCD_196x96_BWR(0xc0),
    TFT_LCD_640x360_BW(0xe0),
    EPA_LCD_250x122_BWR(0x10b)
    ;

    private final int value;

    DeviceType(final int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }
}
