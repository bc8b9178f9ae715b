/*
 * Declares an empty StringUtils class with no fields or methods.
 */
package com.fenlabex.utils;

public class StringUtils {
}
