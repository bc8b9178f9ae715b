/*
 * Declares an empty class with no fields or methods.
 */
package com.fenlabex.utils;

public class Defines {
}
