package com.baidu.idl.face.platform;

/** Stand-in for the face-liveness SDK's liveness actions that the app asks for. */
public enum LivenessTypeEnum {
    Eye,
    Mouth
}
