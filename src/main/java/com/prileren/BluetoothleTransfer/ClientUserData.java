/*
 * Lombok data holder for one client message record, with a builder; data defaults to null when
 * built.
 */
package com.prileren.BluetoothleTransfer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
class ClientUserData {
    String address;
    byte[] source;
    long time;
    int type;
    @Builder.Default
    Object data=null;
    int msgType;
}
