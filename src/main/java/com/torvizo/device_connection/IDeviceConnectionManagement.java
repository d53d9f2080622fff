package com.torvizo.device_connection;

/**
 * This interface is implemented by classes that facilitate the connection of an Android device
 * to a payment device. Specific implementations would be required to handle
 * both Bluetooth and USB serial connections.
 */
public interface IDeviceConnectionManagement {

    /**
     * Close the connection to the device
     */
    void disconnect( );

    /**
     * Start the discovery of a compatible payment device that matches the specified address
     * @param address The address that identifies the device to be discovered
     * @return True if the process has started successfully
     *         False if an error occurs on startup.
     */
    boolean discoverDevice(String address, String hintUrl);

    /**
     * USB counterpart of discoverDevice, identified by the vendor ID and product ID pair.
     */
    boolean discoverUSBDevice(int depVID, int depPID);

    /**
     * Send a command to the device
     * @param commandBytes An array of the bytes to be sent to the device
     * @param numRetries The number of times to attempt the send before returning false
     * @return True if the operation is successful
     *         False if the operation fails
     */
    boolean sendCommand(byte[] commandBytes, int numRetries);

    /**
     * Return an indicator of the connection status of the device
     */
    String connectionStatus();

    /**
     * Boolean form of the state that connectionStatus() reports as text.
     */
    boolean isConnected();

    /**
     * Attempt to read data from the device into a byte array.
     *
     * @param timeOutSeconds The maximum amount of time to wait for the data in seconds
     * @return A byte array containing the data read from the device
     */
    byte[] read(long timeOutSeconds);

    /**
     * Setter and getter for a cancel flag held by the implementation.
     */
    void setCancelFlag( boolean cancel );
    boolean getCancelFlag();

    /**
     * Both take the port as text, and the response also needs the connection ID.
     */
    public String getConnectionRequest(String port);
    public String getConnectionResponse(String port, String connectionId);

    public boolean isInterfaceEnabled();
}
