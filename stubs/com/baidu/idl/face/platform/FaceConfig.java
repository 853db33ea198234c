package com.baidu.idl.face.platform;

import java.util.List;

/** Stand-in for the face-liveness SDK's settings: the liveness actions to ask for. */
public class FaceConfig {
    private List<LivenessTypeEnum> livenessTypeList;

    public void setLivenessTypeList(List<LivenessTypeEnum> livenessTypeList) {
        this.livenessTypeList = livenessTypeList;
    }
}
