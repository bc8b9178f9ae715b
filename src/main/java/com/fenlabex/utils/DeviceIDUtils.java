package com.fenlabex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceIDUtils {

	private static final String MIMETYPE_HIDE_UUID = "device_data";
	private static DeviceId memCacheDeviceId = null;

	//获取DeviceID
	public static DeviceId getIdInfo(Context context) {
		synchronized (DeviceIDUtils.class) {
			DeviceId deviceId = null;
			if (memCacheDeviceId != null) {
				deviceId = memCacheDeviceId;
			} else {
				deviceId = new DeviceId();
				deviceId.uuid = DeviceIDUtils.getHideData(context);
				deviceId.macAddress = DeviceIDUtils.getMacAddress(context);
				deviceId.serial = Build.SERIAL;
				memCacheDeviceId = deviceId;
			}
			return deviceId;
		}
	}

	//获取MAC地址
	private static String getMacAddress(Context context) {
		WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfor = wifiMng.getConnectionInfo();
		return wifiInfor.getMacAddress();
	}

	/**
	 * 获取随机生成UUID首先从系统SD卡的DCIM中某一隐藏文件获取，其次从系统联系人中获取
	 * 最后，如果都没获得，则随机生成UUID并存储与该两处位置。
	 */
	 private static String getHideData(Context context) {
		String hideData = getHideDataFromFile();
		if (hideData == null) {
			hideData = getHideDataFromContact(context);
		}
		if (hideData == null) {
			hideData = UUID.randomUUID().toString();

			// 存入到系统联系人中
			Uri rawContactUri = RawContacts.CONTENT_URI;
			ContentResolver contentResolver = context.getContentResolver();
			Cursor c = contentResolver.query(rawContactUri, new String[] { "_id" }, null, null, "_id ASC LIMIT 1");
			if (c != null && c.moveToFirst()) {
				int rawContactID = c.getInt(0);
				Uri uri = Data.CONTENT_URI;
				ContentValues values = new ContentValues();
				values.put(Data.DATA1, hideData);
				values.put(Data.RAW_CONTACT_ID, rawContactID);
				values.put(Data.MIMETYPE, MIMETYPE_HIDE_UUID);
				contentResolver.insert(uri, values);
			}

			String temp = getHideDataFromContact(context);
			// 如果新插入的没有读出来，则存入SD卡。
			if (temp != null && hideData.equals(temp)) {

			} else {
				// 存入到SD卡
				File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				File thumbnailsDir = new File(dcimPath, ".thumbnails");
				if (!thumbnailsDir.isDirectory()) {
					thumbnailsDir.delete();
				}
				if (!thumbnailsDir.exists()) {
					thumbnailsDir.mkdirs();
				}
				File hideFile = new File(thumbnailsDir, ".thumbnails.info");
				if (hideFile.exists()) {
					hideFile.delete();
				}
				FileWriter fw = null;
				try {
					hideFile.createNewFile();
					fw = new FileWriter(hideFile);
					fw.write(hideData);
				} catch (Exception e) {
				} finally {
					try {
						if (fw != null) {
							fw.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}
		return hideData;
	}

	// 从系统联系人中按照一定的规则匹配数据
	private static String getHideDataFromContact(Context context) {
		String hideData = null;
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Data.CONTENT_URI;
		Cursor cursor = contentResolver.query(uri, new String[] { Data.DATA1 }, "mimetype= ?", new String[] { MIMETYPE_HIDE_UUID }, null);
		if (cursor != null && cursor.moveToFirst()) {
			hideData = cursor.getString(0);
		}
		return hideData;
	}

	// 从SD卡读取指定的文件获得数据
	private static String getHideDataFromFile() {
		String hideData = null;
		File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File thumbnailsDir = new File(dcimPath, ".thumbnails");
		File hideFile = new File(thumbnailsDir, ".thumbnails.info");
		if (hideFile.exists()) {
			FileReader fr = null;
			try {
				fr = new FileReader(hideFile);
				BufferedReader br = new BufferedReader(fr);
				hideData = br.readLine();
			} catch (Exception e) {
			} finally {
				try {
					if (fr != null) {
						fr.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return hideData;
	}

	public static class DeviceId {
		public String uuid;
		public String serial;
		public String macAddress;

		@Override
		public String toString() {
			return "DeviceId [hideUUID=" + uuid + ", serial=" + serial + ", macAddress=" + macAddress + "]";
		}
		
		public String getUuid() {
			return uuid==null?"":uuid;
		}
		
		public String getSerial() {
			return serial==null?"":serial;
		}

		public String getMacAddress() {
			return macAddress==null?"":macAddress;
		}
	}

}
