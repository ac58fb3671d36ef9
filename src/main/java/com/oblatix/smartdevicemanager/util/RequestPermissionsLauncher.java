package com.oblatix.smartdevicemanager.util;

/**
 * Implementers start a permission request for the given permission.
 */
public interface RequestPermissionsLauncher {
	public void launchPermissionRequest(String  permission);
}
