package com.fenlabex.constant;

/**
 * Package-private with no members, so it is visible only in com.fenlabex.constant.
 */
class UsingResourceId{
	public UsingResourceId(){
		
	}
}
