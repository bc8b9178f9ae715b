package com.fenlabex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.fenlabex.view.DigiApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibInstallCheck {

	private static final String CACHE_LIB_DIR = "cache_lib";
	private static final String VERSION_FILE = "version";

	public static void loadLibrary(String libName) {
		try {
			System.loadLibrary(libName);
		} catch (Throwable e) {
			e.printStackTrace();

			File cacheLibDir = DigiApplication.getSingleton().getDir(CACHE_LIB_DIR, 0);
			File cacheLib = new File(cacheLibDir, "lib" + libName + ".so");
			if (cacheLib.exists() && cacheLib.canExecute()) {
				try {
					System.load(cacheLib.getAbsolutePath());
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private static int getVersionCode(File cacheLibDir) {
		File versionFile = new File(cacheLibDir, VERSION_FILE);

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(versionFile));
			return ois.readInt();
		} catch (Exception e) {
		} finally {
			try {
				if (ois != null)
					ois.close();
			} catch (IOException e) {
			}
		}
		return -1;
	}

	private static void setVersionCode(File cacheLibDir, int versionCode) {
		File versionFile = new File(cacheLibDir, VERSION_FILE);

		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(versionFile));
			oos.writeInt(versionCode);
		} catch (Exception e) {
		} finally {
			try {
				if (oos != null)
					oos.close();
			} catch (IOException e) {
			}
		}
	}

	public static void check(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ApplicationInfo info;
				File cacheLibDir;
				ZipFile zipFile = null;
				try {
					info = context.getApplicationInfo();
					cacheLibDir = context.getDir(CACHE_LIB_DIR, Context.MODE_PRIVATE);

					// check app version
					int oldVersionCode = getVersionCode(cacheLibDir);
					int newVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					if (oldVersionCode != newVersionCode || AVC.isDev()) {
						// remove lib under cache
						File[] files = cacheLibDir.listFiles();
						for (int i = 0; i < files.length; i++) {
							files[i].delete();
						}
					}

					// check lib
					String localLibDir = info.nativeLibraryDir;
					String apkPAth = info.publicSourceDir;

					zipFile = new ZipFile(apkPAth);
					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while (entries.hasMoreElements()) {
						ZipEntry zipEntry = entries.nextElement();
						String enrtyName = zipEntry.getName();
						if (!zipEntry.isDirectory() && enrtyName.startsWith("lib/armeabi")) {

							String libName = enrtyName.substring(enrtyName.lastIndexOf("/") + 1);
							File targetLibFile = new File(localLibDir, libName);
							File cacheLibFile = new File(cacheLibDir, libName);

							// if lib has not exist, then copy
							if (!targetLibFile.exists() && !cacheLibFile.exists()) {
								InputStream is = zipFile.getInputStream(zipEntry);
								FileOutputStream fout = new FileOutputStream(cacheLibFile);
								try {
									byte[] temp = new byte[1024];
									int c;
									while (true) {
										if (-1 == (c = is.read(temp))) {
											break;
										}
										fout.write(temp, 0, c);
									}
								} finally {
									is.close();
									fout.close();
								}
								cacheLibFile.setExecutable(true, true);
							}
						}
					}

					setVersionCode(cacheLibDir, newVersionCode);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (zipFile != null) {
						try {
							zipFile.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}).start();
	}

}
