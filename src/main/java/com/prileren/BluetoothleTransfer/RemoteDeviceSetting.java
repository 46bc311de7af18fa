/*
 * Holds settings for a remote device and serializes them into a fixed byte layout. Lombok's
 * @Builder provides a builder whose unset fields take the @Builder.Default values, while the
 * explicit constructor and setters fill the same fields. toByteArray() is the only encoder: it
 * writes mode, three 32-bit times, two 16-bit coordinates and a length-prefixed QR string, and
 * fills in the current time when time is zero.
 */
package com.prileren.BluetoothleTransfer;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
public class RemoteDeviceSetting
{
    private static final String TAG="RemoteDeviceSetting";
    /**
     * Each mode flag is a single bit, so several can be combined into mode, e.g. 0x01|0x04 gives
     * 0x05.
     */
    public static final byte SETTING_SYNC_TIME=0x01;
    public static final byte SETTING_PERIODIC_TIME=0x02;
    public static final byte SETTING_DISPLAY_STRING=0x04;
    public static final byte SETTING_XY_POS=0x08;
    public static final byte SETTING_START_TIME=0x10;
    /*Data: mode|time|startTime|periodic|y|x|len|qrcode*/
    @Builder.Default
    byte mode=0;        //0x01:Set sync time 0x02:Set wake to sync status interval 0x04:Display QR code and Text
                        //0x08:xy position 0x10 Set sync status start time
    @Builder.Default
    long time=0;        //Current time in seconds, 0 means the time of serialization
    @Builder.Default
    int periodic=60*60; //wake up from sync state to execute sync operation with seconds, default 3600s
    @Builder.Default
    int x=0;            //QR code position
    @Builder.Default
    int y=0;            //display QR code at specified position
    @Builder.Default
    String qrcode="";   //QR code String
    @Builder.Default
    long startTime=0;   //sync operation start time with seconds, default 0

    /**
     * Returns Lombok's generated builder, whose build() passes every field to the all-field
     * constructor, so that constructor's parameters must stay in field order.
     */
    public static RemoteDeviceSettingBuilder builder()
    {
        return new RemoteDeviceSettingBuilder();
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setPeriodic(int periodic) {
        this.periodic = periodic;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public RemoteDeviceSetting(byte mode, long time, int periodic, int x, int y, String qrcode, long startTime) {
        this.mode = mode;
        this.time = time;
        this.periodic = periodic;
        this.x = x;
        this.y = y;
        this.qrcode = qrcode;
        this.startTime = startTime;
    }

    public byte getMode() {
        return mode;
    }

    public long getTime() {
        return time;
    }

    public int getPeriodic() {
        return periodic;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getQrcode() {
        return qrcode;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * With a null or empty qrcode the result is 18 bytes: 1 for mode, 4+4+4 for time, startTime
     * and periodic, 2+2 for y and x, and one zero length byte.
     */
    byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mode);//mode(1B)
        // A zero time is replaced by the current Unix time in seconds and stored back in the
        // field, so later calls reuse that value instead of taking a new one.
        if(time==0)
            time=System.currentTimeMillis()/1000;
        out.write(BluetoothTransferDefinitions.BUILD_UINT32_TO_BYTES(time));//time
        out.write(BluetoothTransferDefinitions.BUILD_UINT32_TO_BYTES(startTime));//startTime
        out.write(BluetoothTransferDefinitions.BUILD_UINT32_TO_BYTES(periodic));//periodic
        // y and x are narrowed to short first, so values outside the 16-bit range lose their high
        // bits.
        out.write(BluetoothTransferDefinitions.BUILD_UINT16_TO_BYTES((short) y));//y
        out.write(BluetoothTransferDefinitions.BUILD_UINT16_TO_BYTES((short) x));//x
        // TextUtils.isEmpty treats null and the empty string the same way, so both write only the
        // zero length byte.
        if(TextUtils.isEmpty(qrcode))
        {
            out.write(0);
        }
        else
        {
            // The length byte is the byte count modulo 256 of the string in the platform's default
            // charset; those bytes follow.
            byte[] text = qrcode.getBytes();
            out.write(text.length&0xff);
            out.write(text);
        }
        final byte[] data=out.toByteArray();
        out.close();
        return data;
    }

    @Override
    public String toString() {
        return "RemoteDeviceSetting{" +
                "mode=" + mode +
                ", time=" + time +
                ", periodic=" + periodic +
                ", x=" + x +
                ", y=" + y +
                ", qrcode='" + qrcode + '\'' +
                ", startTime=" + startTime +
                '}';
    }
}
