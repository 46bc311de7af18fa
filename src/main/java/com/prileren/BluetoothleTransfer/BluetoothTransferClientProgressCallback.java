package com.prileren.BluetoothleTransfer;

//将数据回调到外部
public interface BluetoothTransferClientProgressCallback {
    /**
     * this callback function will be call when the bytes of data has been up to dongle
     * 数据发送进度条
     *
     * @param deviceAddress The address  mac
     * @param percent       the percentage of current transfer progress
     * @param currentBlock  the number of the block being sent
     */
    void progressUpdate (final String deviceAddress, float percent , int currentBlock);
    /**
     * this callback function for the transfer status update
     * 数据发送状态
     * @param status    the status for client of the progress
     */
    void statusUpdate (final String deviceAddress ,final BluetoothTransferDefinitions.StatusEnumeration status);

}
