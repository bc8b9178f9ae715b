package com.fenlabex.utils;

/**
 * Supplies a page count and one icon resource ID for each page index.
 */
public interface IconPagerAdapter {
	/**
     * Get icon representing the page.
     *
     * @return Resource ID of a icon
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
    
}
