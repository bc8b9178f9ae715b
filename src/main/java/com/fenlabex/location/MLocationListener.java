/*
 * Callback that receives each location result, which may be null.
 */
package com.fenlabex.location;

public interface MLocationListener {

	void doLocation(IAddressTask.MLocation locstring);

}
