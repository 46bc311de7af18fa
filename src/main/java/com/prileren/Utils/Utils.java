/*
 * Static helpers for parsing a short hex address, gzip compression of byte arrays, Otsu
 * binarisation through OtsuThresholder, and error-diffusion dithering of a Bitmap to 0/255 values.
 * None of them keep state between calls, and the dithering and threshold paths use the same
 * integer grey formula.
 */
package com.prileren.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utils {
    /**
     * Grey cut for dithering; only values above 128 become white.
     */
    private static final int LEVEL = 128;

    // 格式化mac地址
    public static byte[] getAddress (String mac) {
        String[] mArr;
        byte[] addr = new byte[6];
        addr[0] = (byte) 0xff;
        addr[1] = (byte) 0xff;
        if (mac.contains(":")) {
            mArr = mac.split("\\:");
        } else {
            mArr = mac.split("\\.");
        }
        if (mArr.length != 4) {
            return null;
        }
        for (int i = 0; i < mArr.length; i++) {
            addr[i + 2] = (byte) Integer.parseInt(mArr[i], 16);
        }
        return addr;
    }
    // 压缩
    public static byte[] gZip(byte[] data) {
        byte[] b = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.finish();
            gzip.close();
            b = bos.toByteArray();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }
    // 解压
    public static byte[] unGZip(byte[] data) {
        byte[] b = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            GZIPInputStream gzip = new GZIPInputStream(bis);
            byte[] buf = new byte[1024];
            int num = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((num = gzip.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, num);
            }
            b = baos.toByteArray();
            baos.flush();
            baos.close();
            gzip.close();
            bis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }
    /**
     * Otsu Thresholding，服务算法只需转换后的输出而不需要直方图时可用 输出为黑白二值bmp图
     */
    public static int doThreshold(int[] rgba, int width, int height, byte[] binaryBmp) {
        // A new thresholder per call, so callers share no histogram or threshold state.
        OtsuThresholder otsu = new OtsuThresholder();
        return otsu.doThreshold(rgba, width, height, binaryBmp);
    }
    
    public static int clamp(int value) {
        return value > 255 ? 255 : (value < 0 ? 0 : value);
    }

    // 抖动转换
    public static int[] floydSteinbergDithering(Bitmap bmp) {
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();
        int[] p = new int[w * h];
        bmp.getPixels(p, 0, w, 0, 0, w, h);

        int[] grayPixels = new int[w * h];
        int[] out_pixels = new int[w * h];

        for (int i = 0; i < h; i++) {
            int offset_ori = i * w;
            for (int j = 0; j < w; j++) {
                int pix_color = p[offset_ori + j];
                int r = Color.red(pix_color);
                int g = Color.green(pix_color);
                int b = Color.blue(pix_color);
                int colorV = (38 * r + 75 * g + 15 * b) >> 7;
                grayPixels[offset_ori + j] = colorV;
            }
        }

        int err;
        // Diffusion covers all rows but the last and all columns but the last. Each pixel passes
        // 7/16 of its error right, 3/16 down-left, 5/16 down and 1/16 down-right, clamped to
        // 0..255. For example, grey 200 outputs 0xff with error -55, so the right neighbour
        // changes by 7*-55/16 = -24.
        for (int i = 0; i < h - 1; i++) {
            int offset_ori = i * w;
            int offset_next = (i + 1) * w;

            for (int j = 0; j < w - 1; j++) {
                if (grayPixels[offset_ori + j] > LEVEL) {
                    err = grayPixels[offset_ori + j] - 0xff;
                    out_pixels[offset_ori + j] = 0xff;
                } else {
                    err = grayPixels[offset_ori + j];
                    out_pixels[offset_ori + j] = 0x00;
                }

                grayPixels[offset_ori + j + 1] = clamp(grayPixels[offset_ori + j + 1] + 7 * err / 16);

                if (j > 0) {
                    grayPixels[offset_next + j - 1] = clamp(grayPixels[offset_next + j - 1] + 3 * err / 16);
                }

                grayPixels[offset_next + j] = clamp(grayPixels[offset_next + j] + 5 * err / 16);
                grayPixels[offset_next + j + 1] = clamp(grayPixels[offset_next + j + 1] + err / 16);
            }

            // The last column receives error from its left neighbour but spreads none itself.
            out_pixels[offset_ori + w - 1] = grayPixels[offset_ori + w - 1] > LEVEL ? 0xff : 0x00;
        }

        // The last row is thresholded using only the error diffused from the row above.
        for (int i = w * (h - 1); i < w * h; i++) {
            out_pixels[i] = grayPixels[i] > LEVEL ? 0xff : 0x00;
        }

        return out_pixels;
    }
}
