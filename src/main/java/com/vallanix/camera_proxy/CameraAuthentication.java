package com.vallanix.camera_proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Camera authentication class
 * 
 */
public class CameraAuthentication {
	private String TAG = "CameraAuthentication";
	private Context context = null;
	private CameraBroadcastReceiver cameraBroadcastReceiver;
	private IntentFilter intentFilter;
	private final int LEVEL_1 = 1;
	private final int LEVEL_2 = 2;
	private final int LEVEL_3 = 3;
	private final int LEVEL_4 = 4;
	private final long RELEASE_TIMEOUT = 5000;
	private static String appName = "";
	private static boolean iswaiting = false;

	// Application names allowed to request the camera
	private final HashMap<String, Integer> map = new HashMap<String, Integer>() {
		{ // 构造代码块
			put("rvc", LEVEL_1);
			put("dvr", LEVEL_2);
			put("adas", LEVEL_2);
			put("avm", LEVEL_2);
			put("4corner", LEVEL_2);
		}
	};

	private static ICameraAuthenticationListener mListener;
	/**
	 * Register callback function
	 * @param cal
	 */
	public void registerCameraListener(ICameraAuthenticationListener cal) {

		mListener = cal;
	}

	/**
	 * Unregister callback function
	 */
	public void unregisterCameraListener() {
		mListener = null;
	}

	private static CameraAuthentication cameraAuthentication = null;

	public interface ICameraAuthenticationListener {
		void closeCameraCallback();
		void otherReleaseCamera();
	}

	/**
	 * Construct and register the broadcast receiver that monitors whether
	 * other applications release the camera
	 * 
	 * @param ctx
	 * @param app_name
	 */
	private CameraAuthentication(Context ctx, String app_name) {
		this.context = ctx;
		appName = app_name;
		// 注册广播
		cameraBroadcastReceiver = new CameraBroadcastReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("android.vallanix.camera.broadcast");
		context.registerReceiver(cameraBroadcastReceiver, intentFilter);
	}

	/**
	 * Singleton mode to create object 
	 * @param ctx
	 * @param app_name
	 * @return
	 */
	public static CameraAuthentication getInstance(Context ctx, String app_name) {
		if (cameraAuthentication == null) {
			cameraAuthentication = new CameraAuthentication(ctx, app_name);
		}
		return cameraAuthentication;
	}

	private final Lock lock = new ReentrantLock();
	private final Condition condition = lock
			.newCondition();

	/**
	 * Requesting the camera
	 * @return
	 */
	public boolean reqCameraAuthentication() {
		Log.i(TAG, " reqCameraAuthentication pid=" + Binder.getCallingPid()
				+ ", uid=" + Binder.getCallingUid());
		if (!map.containsKey(appName)) {
			Log.e(TAG, " Set wrong type ,make sure type in \"dvr\" \"avm\" \"rvc\" \"adas\" \"4corner\" ");
			return false;
		}
		String curType = getSystemProperty("vallanix.camera.type");
		if (curType != null && !curType.isEmpty() && !curType.equals(appName)) {
			sendBroadcast("openCamera");
			// Wait until the current owner has released the camera, at most RELEASE_TIMEOUT ms
			long deadline = SystemClock.elapsedRealtime() + RELEASE_TIMEOUT;
			while (!getSystemProperty("vallanix.camera.type").isEmpty()) {
				if (SystemClock.elapsedRealtime() > deadline) {
					Log.e(TAG, " The camera was not released in time");
					return false;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		setProperty("vallanix.camera.type", appName);

		Log.i(TAG, " condition.await() End");
		return true;
	}

	/**
	 * The camera is released
	 */
	public void setCloseCameraOver() {
		Log.i(TAG, " setCloseCameraOver pid=" + Binder.getCallingPid()
				+ ", uid=" + Binder.getCallingUid());
		setProperty("vallanix.camera.type", "");
		sendBroadcast("closeCamera");
	}

	/**
	 * Send broadcast
	 * @param state
	 */
	private void sendBroadcast(String state) {
		Intent intent = new Intent();
		intent.setAction("android.vallanix.camera.broadcast");
		intent.putExtra("appname", appName);
		intent.putExtra("state", state); // closeCamera or openCamera
		context.sendBroadcast(intent);
	}

	/**
	 * The receiving class of the broadcast
	 */
	private class CameraBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.vallanix.camera.broadcast".equals(action)) {
				/* Release the resource callback to the app */
				Bundle bundle = intent.getExtras();
				/* Get the APP name */
				String fromApp = bundle.getString("appname");
				Log.i(TAG, " Current receive android.vallanix.camera.broadcast is APP "
						+ appName + " From APP =" + fromApp);
				if (fromApp == null)
					return;
				if (!fromApp.equals(appName)) {
					/* The camera opens */
					if (bundle.getString("state").equals("openCamera")) {

						if(mListener != null){
							mListener.closeCameraCallback();
							Log.i(TAG, " closeCameraCallback "+appName);
						}
					}
					/* The camera was released successfully */
					else if (bundle.getString("state").equals("closeCamera")) {
						if (mListener != null) {
							/* 判断是否可以开启 */
							String type = getSystemProperty("vallanix.camera.type");
							if (!type.equals(appName)) {
								mListener.otherReleaseCamera();
								Log.i(TAG, " otherReleaseCamera "+appName);
							}
						}
					}
				}
			}
		}
	}

	/**
	* Set the system property value
	* 
	* @param key
	*          Property name
	* @param value
	*          The property value
	*/
	private void setProperty(String key, String value) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method set = c.getMethod("set", String.class, String.class);
			set.invoke(c, key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	* Get the system property value
	* 
	* @param key
	*          Property key
	* @return System property values
	*/
	private String getSystemProperty(String key) {
		String result = "";

		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			result = get.invoke(c, key, "").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
