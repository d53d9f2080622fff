/*
 * Stand-in for the android-serialport-api library's SerialPort, which no registry serves and
 * whose native part cannot load on this JVM. It opens the device node itself: the system property
 * serialport.device, when set, names the node to open in place of the one asked for.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    // No native library is loaded by this stand-in
    public static boolean FAILED_TO_LOAD_LIB = false;

    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        File node = new File(System.getProperty("serialport.device", device.getPath()));
        inputStream = new FileInputStream(node);
        try {
            outputStream = new FileOutputStream(node);
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
        }
    }
}
