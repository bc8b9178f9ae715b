package com.ralmevex.digisocial;

/**
 * The loudness of recorded 16-bit little-endian mono PCM, 0 (silence) to 100 (full scale),
 * from the RMS level in dB over the last 60 dB.
 */
public class SpeechLevelGenerator {

	public int update(byte[] buffer, int offset, int length) {
		long sum = 0;
		int n = length / 2;
		for (int i = 0; i < n; i++) {
			int s = (short) ((buffer[offset + 2 * i] & 0xff) | (buffer[offset + 2 * i + 1] << 8));
			sum += (long) s * s;
		}
		if (n == 0 || sum == 0) {
			return 0;
		}
		double db = 20 * Math.log10(Math.sqrt((double) sum / n) / 32768.0);
		int level = (int) ((db + 60) * 100 / 60);
		return Math.max(0, Math.min(100, level));
	}
}
