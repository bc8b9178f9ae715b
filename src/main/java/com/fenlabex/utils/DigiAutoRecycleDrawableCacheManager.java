/*
 * Offers one cache manager instance, created when the class loads, with GIF support turned off.
 * The private constructor prevents any other instance.
 */
package com.fenlabex.utils;

import net.frakbot.imageviewex.AutoRecycleDrawableCacheManager;

public class DigiAutoRecycleDrawableCacheManager extends AutoRecycleDrawableCacheManager {
	private static DigiAutoRecycleDrawableCacheManager sSingleton = new DigiAutoRecycleDrawableCacheManager();

	public static AutoRecycleDrawableCacheManager getSingleton() {
		return sSingleton;
	}

	private DigiAutoRecycleDrawableCacheManager() {
		super();
		enableGif(false);
	}
}
