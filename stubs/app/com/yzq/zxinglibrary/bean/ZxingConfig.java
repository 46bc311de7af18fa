/*
 * Stand-in for the settings class of the QR-code scanner library com.yzq.zxinglibrary, which no
 * registry serves: it holds what MainActivity sets, and CaptureActivity reads whether bar codes
 * are decoded too.
 */
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
public class ZxingConfig implements Serializable {
    private boolean playBeep;
    private boolean shake;
    @Getter
    private boolean decodeBarCode;
    private int reactColor;
    private int frameLineColor;
    private int scanLineColor;
    private boolean fullScreenScan;
}
