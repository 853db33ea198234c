package com.jwkj.libzxing;

/** Stand-in for the QR library's scan callback. */
public interface OnQRCodeScanCallback {
    void onCompleted(String result);

    void onError(Throwable errorMsg);

    void onCancel();
}
