package com.oblatix.smartdevicemanager.util;

/**
 * Implementers start a permission request for the given package name.
 */
public interface RequestPermissionsLauncher {
	public void launchPermissionRequest(String  package_name);
}
