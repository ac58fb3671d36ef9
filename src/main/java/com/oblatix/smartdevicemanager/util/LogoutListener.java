/*
 * Single-method callback interface; implementers supply the action that callers run through
 * onLogout.
 */
package com.oblatix.smartdevicemanager.util;

public interface LogoutListener {
	public void onLogout();
}
