/*
 * Gathers the constants and byte helpers for an image-transfer protocol over Bluetooth LE. These
 * are the GATT service and characteristic UUIDs, the one-byte control-point command codes, and the
 * status values reported through BluetoothTransferClientProgressCallback.statusUpdate. Static
 * helpers format bytes as hex and pack or unpack 16- and 32-bit unsigned values. Everything is
 * static and holds no state.
 */
package com.prileren.BluetoothleTransfer;

import java.util.Formatter;

public class BluetoothTransferDefinitions {

    /**
     * These UUIDs use the 16-bit short form on the Bluetooth base UUID: 0xFEF0 for the service,
     * 0xFEF1 for control and 0xFEF2 for writes.
     */
    public static final String BLE_TRANSFER_SERVICE = "0000fef0-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TRANSFER_CONTROL_CHAR = "0000fef1-0000-1000-8000-00805f9b34fb";
    public static final String BLE_TRANSFER_WRITE_CHAR = "0000fef2-0000-1000-8000-00805f9b34fb";

    public static final byte CONTROL_POINT_CMD_GET_BLOCK_SIZE = 0x0001;
    public static final byte CONTROL_POINT_CMD_ENABLE_UPDATE_SCREEN = 0x0002;
    public static final byte CONTROL_POINT_CMD_START_PROCESS = 0x0003;
    public static final byte CONTROL_POINT_CMD_SET_NEW_ADDRESS = 0x0019;
    public static final byte CONTROL_POINT_CMD_IMAGE_BLOCK_WRITE_CHAR_RESPONSE = 0x0005;
    /**
     * Literals such as 0x0020 are hexadecimal, so this code is 32, not 20. Every code must fit in
     * one byte.
     */
    public static final byte CONTROL_POINT_CMD_REBOOT_TARGET = 0x0020;
    public static final byte CONTROL_POINT_CMD_CTRL_RGB_LED = 0x30;
    // time setting commands
    public static final byte CONTROL_POINT_CMD_CTRL_SET_TIME = 0x40;
    public static final byte CONTROL_POINT_CMD_CTRL_SET_TIME_EXIT = 0x50;

    public enum StatusEnumeration {
        ClientDeviceConnectTimeout,
        ClientDeviceConnecting,
        ClientDeviceDiscovering,
        ClientDeviceDiscoverTimeout,
        ClientDeviceMTUSet,
        ClientDeviceGotMTU,
        ClientDeviceMtuSetTimeoutFail,

        ClientInitializing,
        ClientServiceFounded,
        ClientServiceMissingOnPeripheral,
        ClientDeviceReady,

        ClientReady,

        ClientBlockSizeRequestSent,
        ClientGotBlockSizeResponse,
        ClientBlockSize244,
        ClientBlockSize20,

        ClientEnableUpdateScreenSent,
        ClientGotEnableUpdateScreenResponse,

        ClientSetNewAddressRequest,
        ClientGotSetNewAddressResponseFail,
        ClientGotSetNewAddressResponse,
        ClientSetNewAddressOK,

        ClientGotEnableUpdateScreenResponseFail,

        ClientProcessStartCommandSent,
        ClientProcessStartCommandSentFail,

        ClientImageTransfer,
        ClientImageTransferFailed,

        ClientImageTransferTimeoutFailed,

        ClientImageTransferOK,
        ClientCompleteFeedbackOK,
        ClientSendCtrlRgbLedCmd,
        ClientSendCtrlRgbLedCmdOK,
        ClientSendCtrlRgbLedCmdFail,
        ClientCompleteDeviceDisconnecting,
        ClientCompleteDeviceDisconnectedPositive,
        ClientCompleteDeviceDisconnectedDuringProgramming,

        ClientProgrammingAbortedByUser,

        ClientSetRemoteDeviceSettingRequestSend,
        ClientSetRemoteDeviceSettingRequestResponse,
        ClientSetRemoteDeviceSettingRequestResponseFail,
        ClientExitRemoteDeviceSettingRequestSend,
        ClientExitRemoteDeviceSettingRequestResponse,
        ClientExitRemoteDeviceSettingRequestResponseFail,

    }

    /**
     * Returns "NULL" for null and an empty string for an empty array. Otherwise it returns
     * uppercase two-digit hex joined by colons, with no trailing colon. %02X prints a negative
     * byte as its unsigned value, so {0x0A, (byte)0xFF} gives "0A:FF".
     */
    public static String byteToHexString(byte[] bytes) {
        if (bytes == null) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        Formatter formatter = new Formatter(sb);
        for (int index = 0; index < bytes.length; ++index) {
            if (index < bytes.length - 1) {
                formatter.format("%02X:", bytes[index]);
            } else {
                formatter.format("%02X", bytes[index]);
            }
        }
        formatter.close();

        return sb.toString();
    }
    public static int BUILD_UINT16(final byte hiByte, final byte loByte)
    {
        // Masking with 0xFF before shifting stops sign extension. BUILD_UINT16((byte)0x12,
        // (byte)0xAB) gives 0x12AB, whereas the unmasked -85 would set the high bits.
        return ((((int)(hiByte) & 0x00FF) << 8) & 0xFF00) |
                ((int)loByte & 0x00FF);
    }
    /**
     * Writes little-endian, low byte first, which is the reverse of BUILD_UINT16's argument order.
     * 0x12AB gives {0xAB, 0x12}, and BUILD_UINT16(bytes[1], bytes[0]) restores it.
     */
    public static byte[] BUILD_UINT16_TO_BYTES(final short UInt16) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte)((UInt16) & 0x000000FF);
        bytes[1] = (byte)((UInt16 >> 8) & 0x000000FF);
        return bytes;
    }
    public static long BUILD_UINT32(final byte Byte0, final byte Byte1,
            final byte Byte2, final byte Byte3) {
        // Reads big-endian, with Byte0 as the most significant byte. Each byte is masked to 0..255
        // and shifted in long arithmetic, so the result stays within 0..4294967295. The bytes
        // 0x12, 0x34, 0x56, 0x78 give 0x12345678.
        return ((((long)Byte0 & 0x00FF) << 24) & 0xFFFFFFFF) |
                ((((long)Byte1 & 0x00FF) << 16 )& 0xFFFFFFFF) |
                ((((long)Byte2 & 0x00FF) << 8) & 0xFFFFFFFF ) |
                (((long)Byte3 & 0x00FF) & 0xFFFFFFFF);

    }
    /**
     * Writes little-endian, the opposite of BUILD_UINT32's argument order, so 0x11223344 gives
     * {0x44, 0x33, 0x22, 0x11}. Bits above 32 are dropped.
     */
    public static byte[] BUILD_UINT32_TO_BYTES(final long UInt32) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)((UInt32) & 0x000000FF);
        bytes[1] = (byte)((UInt32 >> 8) & 0x000000FF);
        bytes[2] = (byte)((UInt32 >> 16) & 0x000000FF);
        bytes[3] = (byte)((UInt32 >> 24) & 0x000000FF);
        return bytes;
    }
    public static byte GET_BYTE_FROM_UINT32(final long UInt32, final int byteIndex)
    {
        byte rv = 0;

        // Index 0 is the least significant byte, matching BUILD_UINT32_TO_BYTES. Any index outside
        // 0..3 falls to default and returns 0.
        switch (byteIndex)
        {
            case 0:
                rv = (byte)((UInt32) & 0x000000FF);
                break;
            case 1:
                rv = (byte)((UInt32 >> 8) & 0x000000FF);
                break;
            case 2:
                rv = (byte)((UInt32>> 16) & 0x000000FF);
                break;
            case 3:
                rv = (byte)((UInt32 >> 24) & 0x000000FF);
                break;
            default:
                break;
        }

        return rv;
    }
}
