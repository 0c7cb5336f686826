package com.vs98.tsapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.vs98.tsapp.manager.UpdateManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	public enum MediaType {
		VS98_MEDIA_ROOT, VS98_MEDIA_PICTURE, VS98_MEDIA_VIDEO, VS98_MEDIA_VIDEO_PIC
	}

	public static void checkUpdate(Context context, UpdateManager.UpdateCallback callback) {
		// The dialog callback drives the update dialogs; the caller's callback is what gets
		// notified when the flow ends.
		UpdateDialogCallback dialogCallback = new UpdateDialogCallback(context);
		UpdateManager manager = new UpdateManager(context, callback, dialogCallback);
		manager.checkServerVersion();
	}
	
	/**
	  * @Description: 获取媒体存放目录
	  */
    public static String getMediaDir(MediaType type) {
    	String dir = Environment.getExternalStorageDirectory().getPath() + "/tsapp/";
    	// Root and any unlisted type give <external>/tsapp/. Video and video_pic are subfolders of
    	// it, while pictures go to the shared DCIM/Camera folder instead.
    	switch (type) {
    		case VS98_MEDIA_VIDEO:
    			dir += "video/";
    			break;
    		case VS98_MEDIA_PICTURE:
    			dir = Environment.getExternalStorageDirectory()+File.separator+ Environment.DIRECTORY_DCIM+File.separator+"Camera"+File.separator;
    			break;
    		case VS98_MEDIA_VIDEO_PIC:
    			dir += "video_pic/";
    			break;
    		default:
    			break;
    	}
        return dir;
    }

	public static boolean isNetworkConnected(Context context) {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();

			if (allNetworkInfo != null) {
				// Scans every network, not only the active one, and returns true at the first
				// connected Wi-Fi or mobile entry; other connected types leave the result false.
				for (int i = 0; i < allNetworkInfo.length; i++) {
					if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						if (allNetworkInfo[i].getType() == ConnectivityManager.TYPE_WIFI) {
							isConnected = true;
							return true;
						} else if (allNetworkInfo[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							isConnected = true;
							return true;
						}
					}
				}
			}
		}
		return isConnected;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    	// Unlike isNetworkConnected, this and isMobileConnected look only at the active network.
    	if(activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
    		return true;
    	}
    	return false;
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if(activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		return false;
	}

	public static boolean fileExists(String filePath){
		boolean isOK = false;
		// Any exception, such as the one a null path raises, gives false instead of propagating.
		try {
			File File = new File(filePath);
			if(File.exists()) {
				isOK = true;
			}
		} catch(Exception e) {
		}
		return isOK;
	}

	public static boolean createDir(String dirPath) {
		boolean isOK = false;
		try {
			File file = new File(dirPath);
			if(!file.exists()) {
				// mkdir creates only the last folder, so the parent must already exist; any
				// existing path counts as success.
				isOK = file.mkdir();
			} else {
				isOK = true;
			}
		} catch(Exception e) {
		}
		return isOK;
	}

	/*
     * 解析 p2p:// 格式的二维码
     */
	public static String[] parseQrCode(String qrCode) {
		String[] strings = null;
		String regex = "p2p://(.*):(.*)@([a-zA-Z0-9]{20,})";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(qrCode.trim());
		if (matcher.find()) {
			strings = new String[matcher.groupCount()];
			for (int i = 0; i < matcher.groupCount(); i++) {
				strings[i] = matcher.group(i + 1);
			}
			Log.i("parseQRCode", "parseQRCode: " + strings.toString());
		}

		return strings;
	}
}
