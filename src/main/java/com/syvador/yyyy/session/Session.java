/*
 * Static, process-wide settings shared by the app: the API base URL, the directory PicTool copies
 * images into, a shared string map, the runtime permissions to request, a broadcast action name,
 * and integer codes that tell handler messages or activity results apart.
 */
package com.syvador.yyyy.session;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

public class Session {
	public static String rooturl = "https://api.example/zyxy/";
	public static String FileRoot = "/storage/emulated/0/Android/data/com.syvador.yyyy/files/";
	/**
	 * One mutable map held for the whole process; every class that reads or writes it sees the
	 * same entries.
	 */
	public static Map<String, String> jsonmap = new HashMap<>();

	//权限组
	public static final String[] qx =
			new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,//文件读写
					Manifest.permission.READ_EXTERNAL_STORAGE, //读取权限
					Manifest.permission.ACCESS_FINE_LOCATION,    //定位权限
					Manifest.permission.CAMERA                 //拍照权限
			};

	public final static String GB_MAIN="com.syvador.yyyy.root.maingb"; //十年规划广播
	public final static int WEB_JS_FACELIFE_OK = 200; 	  //调用生活照底板
	public final static int WEB_JS_FACELIFE_ERR = 201;    //调用生活照底板
	public final static int WEB_JS_UPERR = 202;           //执行JS方法
	public final static int WEB_JS_OPGC = 203;            //js打开关册
	public final static int WEB_JS_PICRE = 204;           //立即拍照
	public final static int WEB_JS_SETPIC = 205;           //设置头像
	public final static int SETAPKVALUE = 206;            //设置apk的值
	public final static int CALLQR = 207;                 //调用扫码
	
	public final static int IMG_PZ =600;                 //拍照
	public final static int IMG_CH =601;

	
	
}
