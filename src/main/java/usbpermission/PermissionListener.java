package usbpermission;

import com.torvizo.device_connection.usb.VP3300UsbManager;

// Records the user's answer to a USB permission request for VP3300UsbManager
public class PermissionListener {

    public void onPermissionResult(boolean granted) {
        VP3300UsbManager.HAS_PERMISSION = granted ? PermissionState.ALLOWED : PermissionState.DENIED;
    }
}
