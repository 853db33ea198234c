package com.baidu.idl.face.platform;

import android.content.Context;

/**
 * Stand-in for the vendor's face-liveness SDK manager, which no registry here serves. It accepts
 * no licence, so no liveness check can pass through it.
 */
public class FaceSDKManager {
    private static final FaceSDKManager instance = new FaceSDKManager();
    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return instance;
    }

    /** The real SDK checks the licence here; this stand-in has none to accept. */
    public void initialize(Context context, String licenseID, String licenseFileName) {
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }
}
