package com.jwkj.libzxing;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the QR library's manager, which no registry here serves: it asks a scanner app for
 * the code and hands the answer to the callback.
 */
public class QRCodeManager {
    /** Clashes with none of the app's request codes (600, 601, 1000-1002). */
    public static final int REQUEST_CODE = 2001;
    private static final QRCodeManager instance = new QRCodeManager();
    private Activity activity;
    private OnQRCodeScanCallback callback;

    public static QRCodeManager getInstance() {
        return instance;
    }

    public QRCodeManager with(Activity activity) {
        this.activity = activity;
        return this;
    }

    public QRCodeManager setReqeustType(int reqeustType) {
        return this;
    }

    public void scanningQRCode(OnQRCodeScanCallback callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onCompleted(data.getStringExtra("SCAN_RESULT"));
        } else {
            callback.onCancel();
        }
    }
}
