package com.baidu.idl.face.example;

/** Stand-in for the face SDK example module's licence settings. It holds no key. */
public class Config {
    public static String licenseID = "";
    public static String licenseFileName = "";
}
