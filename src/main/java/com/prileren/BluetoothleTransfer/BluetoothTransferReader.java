/*
 * Compresses display data with a native library and cuts the compressed buffer into numbered
 * blocks for sending. Each constructor runs one native compressor (on one array, two or three
 * arrays, or two halves of one array), stores the result in data, and derives totalSize and
 * totalBlocks from the block size. next() builds the block at blockNumber as a 4-byte number
 * header followed by up to blockSize-4 payload bytes, and hasNext() and getPercent() read the same
 * counter. next() never advances blockNumber itself, so it only moves when it is set from outside,
 * such as through the setter @Data generates.
 */
package com.prileren.BluetoothleTransfer;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.Data;

@Data
public class BluetoothTransferReader
{
    private static final String TAG = "BluetoothTransferReader";

    //memory buffer for compressed data
    private byte[] data;

    private int totalSize;//total size after compress
    private int totalBlocks;//total blocks after compress
    private int blockSize;//block size for each transfer, including the 4 byte block number header
    private int blockNumber;//current block number

    static
    {
        // Runs once when the class loads; if ble_jni cannot be loaded, the native compress methods
        // below cannot be called.
        System.loadLibrary("ble_jni");
    }

    private static native byte[] compress(final byte[] input);
    private static native byte[] compress2(final byte[] input,final byte[] input2);
    private static native byte[] compress3(final byte[] input,final byte[] input2,final byte[] input3);

    /**
     * Writes the bytes to a mytest1 folder under the app's files directory, creating the folder
     * first; any exception is caught and ignored.
     */
    private void writeFile(Context context,byte[] data,String name)
    {
        try
        {
            String path=context.getFilesDir().getAbsolutePath()+"/mytest1";
            File folder = new File(path);
            if(!folder.exists())
            {
                folder.mkdirs();
            }
            Log.d(TAG,"path: "+path+" "+folder.getAbsolutePath());
            FileOutputStream out = new FileOutputStream(path + File.separator + name);
            out.write(data);
            out.close();
        }
        catch (Exception e)
        {

        }
    }


    /**
     * size is the full block length including the 4-byte header, so it must be larger than 4 for
     * the block arithmetic below.
     */
    public BluetoothTransferReader(Context context,final byte[] input,int size) throws IOException
    {
        Log.d(TAG,"=====>>>>>>>> source:"+input.length+" blockSize:"+size);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //compress the data with the native library
        byte[] compressData=compress(input);
        outputStream.write(compressData);
        this.data = outputStream.toByteArray();
        outputStream.close();
        this.blockSize = size;
        totalSize = data.length;
        // Ceiling division over the payload bytes per block: with size 20 each block carries 16
        // bytes, so totalSize 50 gives 50/16=3, plus one for the remainder of 2, which makes 4
        // blocks.
        totalBlocks=totalSize/(size-4);
        if(totalSize%(size-4)>0)
        {
            totalBlocks++;
        }
        Log.d(TAG," blockSize:"+blockSize+" totalSize:"+totalSize+" totalBlocks:"+totalBlocks);
        blockNumber=0;
    }

    /**
     * The device's mirror mode picks the compressor: DoubleMirror splits input into two equal
     * halves for compress2, and any other mode compresses input whole. With an odd input length,
     * the last byte falls in neither half.
     */
    BluetoothTransferReader(Context context, final byte[] input, int deviceType,int size) throws IOException
    {
        BluetoothLcdParameter lcd=new BluetoothLcdParameter(deviceType);
        if(lcd.getMirror()== BluetoothLcdParameter.LcdMirror.DoubleMirror)
        {
            byte[] left=new byte[input.length/2];
            byte[] right=new byte[input.length/2];
            System.arraycopy(input, 0, left, 0, left.length);
            System.arraycopy(input, left.length, right, 0, right.length);
            //compress both halves with the native library
            this.data = compress2(left,right);
        }
        else
        {
            //compress the data with the native library
            this.data = compress(input);
        }
        this.blockSize = size;
        totalSize = data.length;
        // Same block count rule as the first constructor.
        totalBlocks=totalSize/(size-4);
        if(totalSize%(size-4)>0)
        {
            totalBlocks++;
        }
        blockNumber=0;
    }

    /**
     * Compresses the two arrays together in one native call; the block arithmetic is the same as
     * in the other constructors.
     */
    public BluetoothTransferReader(final byte[] bw, final byte[] red,int size) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //compress the data with the native library
        outputStream.write(compress2(bw,red));
        this.data = outputStream.toByteArray();
        outputStream.close();
        this.blockSize = size;
        totalSize = data.length;
        totalBlocks=totalSize/(size-4);
        if(totalSize%(size-4)>0)
        {
            totalBlocks++;
        }
        blockNumber=0;
    }

    /**
     * Three-array version of the constructor above, using compress3.
     */
    public BluetoothTransferReader(final byte[] bw, final  byte[] red, final byte[] yellow,int size) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //compress the data with the native library
        outputStream.write(compress3(bw,red,yellow));
        this.data = outputStream.toByteArray();
        outputStream.close();
        this.blockSize = size;
        totalSize = data.length;
        totalBlocks=totalSize/(size-4);
        if(totalSize%(size-4)>0)
        {
            totalBlocks++;
        }
        blockNumber=0;
    }

    public float  getPercent()
    {
        // The cast comes before the division, so the division is done in floating point. The
        // current block counts as done, so block 0 of 4 reports 25 and the last block reports 100.
        return (float)(blockNumber+1)/totalBlocks*100;
    }

    byte[] next()
    {
        // Every block except the last is blockSize long; the last holds only the remaining payload
        // plus the header. With blockSize 20 and totalSize 50, block 3 has offset 16*3=48 and
        // length 50-48+4=6.
        int length=blockSize;
        int offset = (blockSize - 4) * blockNumber;
        if(blockNumber==totalBlocks-1)
        {
            length=totalSize-offset+4;
        }
        Log.d(TAG,"BluetoothLETransferReader next (length:"+length+" totalBlocks:"+totalBlocks+" blockNumber:"+blockNumber
                +" blockSize:"+blockSize+" totalSize:"+totalSize+")");
        final byte data[] = new byte[ length];
        //4 byte block number header
        for (int i = 0; i < 4; i++)
        {
            // The header bytes come from GET_BYTE_FROM_UINT32 for i from 0 to 3, in whatever byte
            // order that helper defines.
            data[i] = (byte) BluetoothTransferDefinitions.GET_BYTE_FROM_UINT32(blockNumber, i);
        }
        // Copies the payload after the header; given the length rule above, offset plus length-4
        // never goes past totalSize.
        System.arraycopy(this.data,offset, data, 4, length-4);
        return data;
    }

    boolean hasNext()
    {
        // Returns false only when blockNumber is on the last block; with 4 blocks it is true for
        // 0, 1 and 2.
        return (blockNumber!=totalBlocks-1);//last block at (totalBlocks-1)
    }
}
