package com.selnoto.features;

/**
 * @Description CPU信息工具类
 */
public class CpuFeatures {

	
	static {
		// Loading this class fails with UnsatisfiedLinkError if the native library is missing.
		System.loadLibrary("cpu_features");
	}
	
	
	// 定义android cpu family的类型
	public enum AndroidCpuFamily {
		FAMILY_UNKNOWN, // 未知
		FAMILY_ARM, // ARM系列
		FAMILY_X86, // X86系列
		FAMILY_MIPS, // MIPS系列
		FAMILY_MAX
	}
	
	// 定义arm feature的类型
	public static class ARM_FEATURE {
		
		/**
		 * Bit masks to test against getCpuFeatures(), e.g. (getCpuFeatures() & NEON) != 0.
		 */
		public static long ARMv7 = 1 << 0;
		public static long VFPv3 = 1 << 1;
		public static long NEON = 1 << 2;
		public static long LDREX_STREX = 1 << 3;
		public static long VFPv2 = 1 << 4;
		public static long VFP_D32 = 1 << 5;
		public static long VFP_FP16 = 1 << 6;
		public static long VFP_FMA = 1 << 7;
		public static long NEON_FMA = 1 << 8;
		public static long IDIV_ARM = 1 << 9;
		public static long IDIV_THUMB2 = 1 << 10;
		public static long iWMMXt = 1 << 11;
	}

	// 定义x86 feature的类型
	public static class X86_FEATURE {
		
		/**
		 * These reuse the ARM_FEATURE bit values, so a mask only means something for the matching
		 * CPU family.
		 */
		public static long SSSE3 = 1 << 0;
		public static long POPCNT = 1 << 1;
		public static long MOVBE = 1 << 2;
	}

	// 返回 Android cpu feature
	public static native long getCpuFeatures();

	// 返回 Android cpu count
	public static native int getCpuCount();

	// 返回 Android cpu family
	public static native int getCpuFamily();

}
