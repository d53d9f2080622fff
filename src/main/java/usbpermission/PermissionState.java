package usbpermission;

// The states of the user's answer to a USB permission request (VP3300UsbManager.HAS_PERMISSION)
public enum PermissionState {
    NOT_SET,
    WAITING_FOR_USER,
    ALLOWED,
    DENIED
}
