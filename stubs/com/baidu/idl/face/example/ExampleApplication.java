package com.baidu.idl.face.example;

import com.baidu.idl.face.platform.LivenessTypeEnum;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the face SDK example module's shared liveness list, which Main fills. */
public class ExampleApplication {
    public static List<LivenessTypeEnum> livenessList = new ArrayList<>();
}
