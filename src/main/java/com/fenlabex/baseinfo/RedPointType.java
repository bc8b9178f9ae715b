/*
 * Enum with three constants and no fields or methods of its own.
 */
package com.fenlabex.baseinfo;

public enum RedPointType {
			MainFrameOverflow,	
			OverflowPopupWindowSettingItem,
			Setting,	
			}
