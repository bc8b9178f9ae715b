/*
 * Detects whether the device is ARM, its ARM version, its processor count and whether it has NEON,
 * and caches the answers in static fields. Each public getter first calls init, which fills those
 * fields once from the os.arch property, Build's ABI fields and the text of /proc/cpuinfo.
 * reportCupInfo sends a separate report through the NetworkEngine singleton. That report holds
 * every declared Build field, the radio version and the same cpuinfo text, and building it leaves
 * the cached fields untouched.
 */
package com.fenlabex.utils;

import android.os.Build;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewCpuFeatures {
    private static boolean sInit;
    /**
     * Starts at 1 and init only ever raises it, so a missing or unparsable cpuinfo still reports
     * one CPU.
     */
    private static int sCpuCount = 1;
    private static boolean sIsArm;
    private static int sArmVer;
    private static boolean sSupportNeon = false;

    public static boolean isArm() {
        init();
        return sIsArm;
    }

    public static int armVersion() {
        init();
        return sArmVer;
    }

    public static int getCpuCount() {
        init();
        return sCpuCount;
    }

    public static boolean isSupportNeon() {
        init();
        return sSupportNeon;
    }

    private static void init() {
        if (!sInit) {
        	// Set before detection runs, so later getter calls return the cached values without
        	// reading cpuinfo again.
        	sInit = true;   
        	String arch = System.getProperty("os.arch");  
        	if (arch!=null && arch.startsWith("arm")) { 
        		sIsArm    = true;
        		// Captures the first run of digits. For os.arch "armv7l" the "armv" prefix is
        		// skipped and group(1) is "7". When the text has no digit, find fails and sArmVer
        		// stays 0.
        		Pattern p = Pattern.compile("[^\\d]*([\\d]+).*");
        		Matcher m = p.matcher(arch);
        		if(m.find() && m.groupCount() >= 1) {
        			String s = m.group(1);
        	        sArmVer = Integer.parseInt(s);
        		}
        	}
            // An armeabi-v7a primary or secondary ABI overrides whatever os.arch gave and sets ARM
            // version 7.
            if ("armeabi-v7a".equals(Build.CPU_ABI) || "armeabi-v7a".equals(Build.CPU_ABI2)) {
                sIsArm = true;
                sArmVer = 7;
            }
            String str = getCupInfo(); 
            str = str.toLowerCase();
            Pattern pattern = null;
            // The value must start with a digit, so a header such as "processor : armv7..." is not
            // counted. Example: entries numbered 0 to 3 give max(1, 3 + 1) = 4.
            pattern = Pattern.compile("processor[ \t]*:[ \t]*([0-9]+)");
            Matcher matcher = pattern.matcher(str);
            int processors = 1;
            // the highest processor index plus one is the cpu count
            while (matcher.find()) {
                try {
					String g = matcher.group(1);
					int cpu = Integer.parseInt(g);
					processors = Math.max(processors, cpu + 1);
				} catch (Exception e) {
					// A digit run too long for an int makes parseInt throw; that entry is logged
					// and skipped.
					e.printStackTrace();
				}
            }
            sCpuCount = Math.max(processors, sCpuCount);
            // The spaces on both sides mean only a separate "neon" word matches, not one inside a
            // longer token.
            pattern = Pattern.compile(" neon ");
            matcher = pattern.matcher(str);
            if (matcher.find()) {
                sSupportNeon = true;
            }  
        }
    }

    public static void reportCupInfo() {
        StringBuilder sb = new StringBuilder();
        // Each field is read with a null receiver, so only static values are read; a field that
        // throws is logged and left out.
        Field[] buildFields = Build.class.getDeclaredFields();
        for(int i=0; i < buildFields.length; i++) {
            Field field = buildFields[i];
            try {
                sb.append("Build.").append(field.getName()).append("=").append(field.get(null)).append("\n");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Any Throwable here only drops the radio line; the rest of the report is still sent.
        try {
            sb.append("radio=").append(Build.getRadioVersion()).append("\n");
        } catch (Throwable e) {
        }
        sb.append(getCupInfo());
        FastJSONObject dic = new FastJSONObject();
        dic.put("cpuinfo", sb.toString());
        NetworkEngine.getSingleton().RTCSendStatistics("1234567", dic.toString());
    }
    
    /**
     * Returns the file's lines, each ending in "\n". If /proc/cpuinfo does not exist it returns an
     * empty string, and after an IOException it returns whatever was read up to that point.
     */
    private static String getCupInfo() {
        StringBuffer sb = new StringBuffer();   
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;  
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
