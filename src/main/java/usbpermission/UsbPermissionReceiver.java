package usbpermission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

// Receives the system's answer to a USB permission request and hands it to its listener
public class UsbPermissionReceiver extends BroadcastReceiver {
    private final PermissionListener listener;

    public UsbPermissionReceiver(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onPermissionResult(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    }
}
