/*
 * Runs one Bluetooth L2CAP link in one of two roles. As a server, it advertises a fixed service
 * and waits on a background thread for one client. As a client, it inquires for nearby devices of
 * the same major and minor class as this one, searches each in turn for that service, and opens
 * the record the caller picks. Once connected, a ConnectionWatchdog thread polls receiveData,
 * which validates each packet and merges the fields flagged in its 5-byte header into the static
 * stateBuffer the game reads. Link status is shared with Game through static flags that
 * closeConnection resets and reportError drops.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Receives the JSR-82 discovery callbacks itself and is also the Runnable for the server thread
 * started by startServer.
 */
public final class BtConnection implements Runnable, DiscoveryListener {

    private LocalDevice localDevice;
    private DeviceClass deviceClass;
    private RemoteDevice[] discoveredDevices = new RemoteDevice[32];
    /**
     * connectedDevices, serviceRecords and deviceNames are parallel arrays filled at the same
     * index by servicesDiscovered, so an index picked from deviceNames selects the matching record
     * in connectToDevice.
     */
    private RemoteDevice[] connectedDevices = new RemoteDevice[32];
    private ServiceRecord[][] serviceRecords = new ServiceRecord[32][];
    public static String[] deviceNames = new String[32];
    /**
     * Holds -1 when no service search is pending; stopSearch cancels a search only when this is
     * not -1.
     */
    private int serviceSearchId;
    /**
     * Index into discoveredDevices of the device whose service search is running; -1 means the
     * next call to searchNextService starts at device 0.
     */
    private int searchIndex;
    private int deviceCount;
    public int serviceCount;
    public L2CAPConnection connection;
    private L2CAPConnectionNotifier notifier;
    private String serviceUuid = "05e46f4f160d464abcb00a3aa0b53593";
    private String serviceName = "RF2009";
    private String receiveMtuParam = ";ReceiveMTU=600";
    private String transmitMtuParam = ";TransmitMTU=600";
    /**
     * Built by a field initializer, which runs in textual order, so serviceUuid, the MTU
     * parameters and serviceName must stay declared above it. Both MTUs are 600, the same as
     * bufferSize, so one received packet fits in receiveBuffer.
     */
    private String serverUrl = new StringBuffer().append("btl2cap://localhost:")
            .append(this.serviceUuid).append(this.receiveMtuParam)
            .append(this.transmitMtuParam).append(";authenticate=false")
            .append(";authorize=false").append(";encrypt=false")
            .append(";name=").append(this.serviceName).toString();
    /**
     * True from startInquiry until stopSearch; searchNextService does nothing while it is false.
     */
    public boolean inquiring;
    /**
     * True when the previous inquiry or service search has finished, so the next service search
     * may start.
     */
    private boolean searchComplete;
    public static boolean enabledFlag = false;
    private Thread thread;
    public static String statusMessage = "";
    /**
     * Merged game state: Game.stateSize bytes of fields followed by 4 bytes holding the local time
     * of the last merge.
     */
    public static byte[] stateBuffer;
    public static byte[] receiveBuffer;
    /**
     * Copy of the first 5 bytes of the packet being handled. Bits 0 to 2 of byte 0 must all be
     * set, and bits 2 to 34 flag which fields follow.
     */
    private static byte[] header = new byte[5];
    public static boolean readyFlag = false;
    private static int counter = 0;
    public static int stateCode = 0;
    public static boolean packetReady = false;
    private static boolean replaying = false;
    /**
     * The sender's time read from field 2 of the last long packet; receiveData compares it with
     * the local elapsed time to detect lag.
     */
    private static long lastReceiveTime = 0L;
    private static int historyDepth = 3;
    private static int bufferSize = 600;
    /**
     * Ring of the last three bit-34 packets, each a full 600-byte copy of receiveBuffer.
     */
    private static byte[][] history = new byte[historyDepth][bufferSize];
    private static int historyCount = 0;
    /**
     * Slot the next stored packet is written to; -1 after a reset, meaning the ring is empty and
     * writing restarts at slot 0.
     */
    private static int historyIndex = -1;
    /**
     * Set after each packet without bit 34. While set, incoming bit-34 packets only fill the ring,
     * until three are stored.
     */
    private static boolean historyActive = false;
    public static long pollTimestamp = 0L;
    public static boolean errorState = false;
    public static boolean closing = false;

    /**
     * Throws BluetoothStateException when the local device cannot be obtained.
     * closeConnection(false) resets the shared link flags without sleeping.
     */
    public BtConnection() throws BluetoothStateException {
        this.inquiring = false;
        this.searchComplete = false;
        this.localDevice = LocalDevice.getLocalDevice();
        this.deviceClass = this.localDevice.getDeviceClass();
        this.serviceSearchId = -1;
        this.closeConnection(false);
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass cls) {
        statusMessage = "deviceDiscovered ";
        
        // Keeps only devices whose major and minor device class equal this device's own, so other
        // kinds of device are never searched.
        if (cls.getMajorDeviceClass() == this.deviceClass.getMajorDeviceClass() &&
                cls.getMinorDeviceClass() == this.deviceClass.getMinorDeviceClass()) {
            this.discoveredDevices[this.deviceCount++] = device;
            statusMessage = new StringBuffer().append(statusMessage)
                    .append(" num=").append(this.deviceCount).toString();
        }
    }

    public final void inquiryCompleted(int status) {
        String msg = new StringBuffer().append("inquiryCompleted, num=")
                .append(this.deviceCount).toString();

        // With nothing found, stopSearch clears inquiring and ends the search. Otherwise
        // searchIndex -1 and searchComplete true let the next searchNextService call start on
        // device 0.
        if (this.deviceCount == 0) {
            this.stopSearch();
        } else {
            this.searchIndex = -1;
            this.searchComplete = true;
        }
    }

    private int findDeviceIndex(int i1) {
        // Only callbacks carrying the current transaction id map to a device. Callbacks from a
        // search already cancelled or replaced get -1 and are ignored by both service callbacks.
        return i1 == this.serviceSearchId ? this.searchIndex : -1;
    }

    /**
     * Appends the found records, the device and its friendly name at serviceCount. Passing false
     * to getFriendlyName lets the stack answer from a cached name instead of asking the device.
     * Any failure here is reported with code 4.
     */
    public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
        int index;

        if ((index = this.findDeviceIndex(transactionId)) == -1) {
            return;
        }

        try {
            this.serviceRecords[this.serviceCount] = records;
            this.connectedDevices[this.serviceCount] = this.discoveredDevices[index];
            deviceNames[this.serviceCount] = this.discoveredDevices[index].getFriendlyName(false);
            ++this.serviceCount;

            String msg = new StringBuffer().append("servicesDiscovered, num=")
                    .append(this.serviceCount).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            reportError(4, ex.toString());
        }
    }

    public final void serviceSearchCompleted(int transactionId, int code) {
        String msg = new StringBuffer().append("serviceSearchCompleted, code=")
                .append(code).toString();
        int index;

        if ((index = this.findDeviceIndex(transactionId)) == -1) {
            return;
        }

        // The response code is not inspected, so a failed search or one that found nothing still
        // lets searchNextService move on to the next device.
        this.searchComplete = true;

        msg = new StringBuffer().append("serviceSearchCompleted, code=")
                .append(code).append(" ss=t").toString();
    }

    // Ranks a packet; a lower value wins when deciding whether it replaces the stored state.
    private static int classifyPacket(byte[] data) {
        // Any packet with flag 14 gets the best rank, 10.
        if (StateSerializer.isBitSet(14, data)) {
            return 10;
        }

        boolean matched = false;

        if (StateSerializer.isBitSet(8, receiveBuffer)) {
            matched = true;

            if ((data[Game.fieldOffsets[8]] & 0xff) != 207) {
                matched = false;
            }
        }

        if (matched) {
            return 20;
        }

        // Each of the three bytes of field 3 becomes the mask 1 << value, and 18 becomes 0. The
        // first byte is tested first, then the third, then the second. For example, a first byte
        // of 10 gives 0x400 and rank 30, a first byte of 8 gives 0x100 and rank 40, and any other
        // first byte except 18 gives rank 50.
        if (StateSerializer.isBitSet(3, data)) {
            int offset = Game.fieldOffsets[3];
            int bits1 = (data[offset] & 0xff);

            if (bits1 != 18) {
                bits1 = 1 << bits1;
            } else {
                bits1 = 0;
            }

            int bits2 = (data[offset + 1] & 0xff);

            if (bits2 != 18) {
                bits2 = 1 << bits2;
            } else {
                bits2 = 0;
            }

            int bits3 = (data[offset + 2] & 0xff);

            if (bits3 != 18) {
                bits3 = 1 << bits3;
            } else {
                bits3 = 0;
            }

            if ((bits1 & 0x400) != 0) return 30;
            if ((bits1 & 0x100) != 0) return 40;
            if (bits1 != 0) return 50;
            if ((bits3 & 0x400) != 0) return 60;
            if ((bits3 & 0x100) != 0) return 70;
            if (bits3 != 0) return 80;
            if (bits2 != 0) return 90;
        }

        // 1000 is also the rank given to a missing stored state, so even an unranked packet may
        // replace it, because the caller accepts equal ranks.
        return 1000;
    }

    /**
     * Meant to be called repeatedly, for example once per frame. It starts one service search at a
     * time and only after the previous one has completed. After the last device it stops the
     * search.
     */
    public final void searchNextService() {
        if (this.inquiring && this.deviceCount > 0 && this.searchComplete) {
            if (this.searchIndex < this.deviceCount - 1) {
                int next = this.searchIndex + 1;

                try {
                    // Cleared before the search starts, so a repeated call cannot launch a second
                    // search while this one runs.
                    this.searchComplete = false;
                    UUID[] uuids = new UUID[1];
                    uuids[0] = new UUID(this.serviceUuid, false);
                    this.searchIndex = next;
                    // A null attribute set asks the stack for its default attributes only; the
                    // result arrives in servicesDiscovered and serviceSearchCompleted.
                    this.serviceSearchId =
                            this.localDevice.getDiscoveryAgent().searchServices(
                                    null, uuids, this.discoveredDevices[next], this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    reportError(3, ex.toString());
                }
            } else {
                this.stopSearch();
            }
        }
    }

    /**
     * Returns whether the connection reported data waiting, not whether a valid packet was merged;
     * the watchdog treats true as proof the link is alive. Returns false without reading when
     * there is no connection or Game.linkState is -1.
     */
    public final boolean receiveData() {
        if (this.connection == null || Game.linkState == -1) {
            return false;
        }

        boolean ready = false;

        if (receiveBuffer == null) {
            receiveBuffer = new byte[bufferSize];
        }

        try {
            ready = this.connection.ready();

            if (ready) {
                int received = this.connection.receive(receiveBuffer);
                boolean valid = false;
                int payloadLen = 0;

                // A packet shorter than 13 bytes leaves payloadLen at 0 and is therefore rejected
                // below.
                if (received >= 13) {
                    System.arraycopy(receiveBuffer, 0, header, 0, 5);
                    // Only the low 16 bits of the int at offset 5 count, and they must equal the
                    // byte count actually received. For example, a 120-byte read whose length
                    // field says 120 is accepted, while a field saying 130 is not.
                    payloadLen = (StateSerializer.bytesToInt(receiveBuffer,
                            5) & 0xffff);
                }

                if (payloadLen > 0 && payloadLen == received &&
                        (header[0] & 7) == 7) {
                    valid = true;
                }

                // The sender's time is taken from any packet whose length field exceeds 13.
                if (payloadLen > 13) {
                    lastReceiveTime =
                            StateSerializer.bytesToInt(receiveBuffer,
                            Game.fieldOffsets[2]);
                }

                if (valid) {
                    long elapsed = StateSerializer
                            .elapsedMillis() - lastReceiveTime;

                    // When lagging behind, skip queued packets and keep only the newest.
                    if (elapsed >= 500L && Game.gameState == 103) {
                        // Reads at most 100 queued packets, so a busy sender cannot hold this loop
                        // forever; the header and length are then recomputed from the newest
                        // packet.
                        int drainCount = 0;

                        while (drainCount < 100 && this.connection.ready()) {
                            ++drainCount;
                            received = this.connection
                                    .receive(receiveBuffer);
                        }

                        if (received >= 13) {
                            System.arraycopy(receiveBuffer, 0,
                                    header, 0, 5);
                            payloadLen = (StateSerializer
                                    .bytesToInt(receiveBuffer,
                                            5) & 0xffff);
                        }

                        valid = payloadLen > 0 &&
                                payloadLen == received &&
                                (header[0] & 7) == 7;
                    }

                    if (valid) {
                        // Held false while the packet is being merged and set true once it has
                        // been handled.
                        packetReady = false;

                        // Bit-34 packets go into the history ring. While historyActive is set they
                        // are only buffered, with replaying true so the idle path does not replay
                        // them, until three are stored. Otherwise the packet is stored and, if the
                        // game wants one, the oldest stored packet is applied.
                        if (StateSerializer.isBitSet(34, receiveBuffer)) {
                            if (historyActive) {
                                if (historyActive) {
                                    storeHistory();
                                    replaying = true;

                                    if (historyCount == historyDepth) {
                                        historyActive = false;
                                        replaying = false;
                                    }
                                }
                            } else {
                                storeHistory();

                                if (Game.needsPacket) {
                                    processPacket(popHistory());
                                }
                            }
                        } else {
                            // When the game is not waiting for a packet and flag 14 is clear, the
                            // packet is applied only if its rank is no worse than the stored
                            // state's. For example, 30 against a stored 50 is applied, but 1000
                            // against a stored 10 is dropped.
                            if (!Game.needsPacket && !StateSerializer
                                    .isBitSet(14, receiveBuffer)) {
                                int incomingClass = classifyPacket(
                                        receiveBuffer);
                                int storedClass = 1000;

                                if (stateBuffer != null) {
                                    storedClass = classifyPacket(stateBuffer);
                                }

                                if (incomingClass <= storedClass) {
                                    processPacket(receiveBuffer);
                                }
                            } else {
                                processPacket(receiveBuffer);
                            }

                            // Any packet without bit 34 empties the ring and rearms buffering for
                            // the next bit-34 packets.
                            historyActive = true;
                            historyCount = 0;
                            historyIndex = -1;
                            replaying = false;
                        }

                        packetReady = true;
                    }
                }
            } else if (!replaying) {
                // With nothing to read and no replay in progress, a waiting game gets the oldest
                // buffered packet, or else receiveBuffer again. A buffer already applied has its
                // header zeroed by processPacket, so applying it again changes nothing.
                if (historyCount > 0 && Game.needsPacket) {
                    processPacket(popHistory());
                } else if (Game.needsPacket) {
                    processPacket(receiveBuffer);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Code 1 also sets errorState and stops the watchdog on the first error.
            reportError(1, ex.toString());
        }

        return ready;
    }

    // Keeps the last few received packets in a ring buffer for later replay.
    private static void storeHistory() {
        int length = receiveBuffer.length;

        // After a reset the ring is empty, so the first write goes to slot 0.
        if (historyIndex == -1) {
            historyIndex = 0;
        }

        // Copies all of receiveBuffer; each ring row has bufferSize bytes, the same length as
        // receiveBuffer.
        System.arraycopy(receiveBuffer, 0,
                history[historyIndex], 0, length);
        ++historyIndex;

        if (historyIndex >= historyDepth) {
            historyIndex = 0;
        }

        // The count stops at 3, so the oldest entry is overwritten. For example, after four stores
        // historyIndex is 1 and historyCount is 3.
        ++historyCount;

        if (historyCount > historyDepth) {
            historyCount = historyDepth;
        }
    }

    // Returns the oldest stored packet, or null when none is left.
    private static byte[] popHistory() {
        if (historyCount > 0) {
            // The oldest live slot lies historyCount slots behind the write slot. For example,
            // with historyIndex 1 and historyCount 3, (1 + 3 - 3) % 3 gives slot 1, which holds
            // the second store; the next pop gives slot 2.
            int index = (historyIndex + historyDepth - historyCount) %
                    historyDepth;

            --historyCount;
            // Returns the ring row itself, so processPacket zeroing its header also marks that
            // entry as used.
            return history[index];
        }

        return null;
    }

    // Copies each field flagged in the 5-byte header into its slot of the full state buffer.
    private static void processPacket(byte[] data) {
        if (data == null) {
            return;
        }

        if (stateBuffer == null) {
            // The 4 extra bytes after Game.stateSize receive the local merge time at the end of
            // this method.
            stateBuffer = new byte[Game.stateSize + 4];
        }

        int length = (StateSerializer.bytesToInt(data, 5) & 0xffff);
        System.arraycopy(data, 0, header, 0, 5);

        int offset = 9;

        // The 9 bytes of header and length are copied unchanged. The fields then follow packed one
        // after another from offset 9, in bit order.
        if ((header[0] & 7) == 7 && length > 0 && length <= stateBuffer.length) {
            try {
                System.arraycopy(data, 0, stateBuffer, 0, 9);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (int bit = 2; bit <= 34; ++bit) {
                // Bit b lives in header byte b >> 3 at position b % 8; for example, bit 34 is bit
                // 2 of header byte 4.
                int byteIdx = bit >> 3;
                int shift = bit % 8;

                if ((header[byteIdx] >> shift & 1) == 1) {
                    int size;

                    if (offset < 0 || offset >= data.length) {
                        break;
                    }

                    if (bit == 34) {
                        // Field 34 has a variable length: one count byte times 7, plus 1. For
                        // example, a first byte of 3 gives 22 bytes. A negative byte gives a
                        // negative size and stops the merge.
                        size = data[offset] * 7 + 1;
                    } else if (bit == 33) {
                        // Field 33 takes its size from an int stored at its own start; every other
                        // field's size is the gap between its offset and the next one in
                        // Game.fieldOffsets.
                        size = StateSerializer.bytesToInt(data, offset);
                    } else {
                        size = Game.fieldOffsets[bit + 1] - Game.fieldOffsets[bit];
                    }

                    // Merging stops at the first field that would overrun the packet or the state.
                    // Fields copied before it stay in stateBuffer.
                    if (size < 0 || size > data.length - offset ||
                            size > Game.stateSize - Game.fieldOffsets[bit]) {
                        break;
                    }

                    try {
                        System.arraycopy(data, offset, stateBuffer, Game.fieldOffsets[bit], size);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    offset += size;
                }
            }

            // Stamps the local elapsed time after the fields and clears Game.needsPacket, so
            // receiveData stops feeding replayed packets until the game asks again.
            System.arraycopy(StateSerializer.intToBytes(StateSerializer.elapsedMillis()),
                    0, stateBuffer, Game.stateSize, 4);
            Game.needsPacket = false;
            packetReady = true;
        }

        // The source header is zeroed even when the checks above failed, so the same buffer is
        // never merged twice.
        for (int i = 0; i < 5; ++i) {
            data[i] = 0;
        }
    }

    /**
     * Any failure, including a missing connection, is reported with code 0, which drops the link.
     */
    public final void sendData(byte[] data) {
        try {
            this.connection.send(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            reportError(0, ex.toString());
        }
    }

    /**
     * Resets the link, makes the device discoverable under the general inquiry code, then starts a
     * thread whose run method blocks until a client connects and sets connection.
     */
    public final void startServer() {
        try {
            this.closeConnection(false);
            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            reportError(5, ex.toString());
        }
    }

    /**
     * Undoes startServer: closes the notifier, hides the device and clears the found-device
     * counts. The thread reference is dropped but not interrupted.
     */
    public final void stopServer() {
        if (this.notifier != null) {
            try {
                ((Connection) this.notifier).close();
            } catch (IOException ignored) { }
            this.notifier = null;
        }

        try {
            this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (BluetoothStateException ex) {
            ex.printStackTrace();
        }

        this.deviceCount = 0;
        this.serviceCount = 0;
        this.thread = null;
    }

    /**
     * Hides this device while it inquires. Results arrive through deviceDiscovered and
     * inquiryCompleted, after which searchNextService takes over.
     */
    public final void startInquiry() {
        try {
            this.closeConnection(false);
            this.inquiring = true;
            this.searchComplete = false;
            this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            this.localDevice.getDiscoveryAgent().startInquiry(
                    DiscoveryAgent.GIAC, this);
        } catch (Exception ex) {
            ex.printStackTrace();
            reportError(6, ex.toString());
        }
    }

    public final void connectToDevice(int index) {
        try {
            this.stopSearch();
            // Uses the first service record found on the chosen device and appends the same
            // 600-byte MTU parameters the server side uses.
            String url = this.serviceRecords[index][0]
                    .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            this.connection = (L2CAPConnection) Connector.open(
                    new StringBuffer().append(url).append(this.receiveMtuParam)
                            .append(this.transmitMtuParam).toString());
        } catch (Exception ex) {
            // The class name is compared exactly, so only a plain SecurityException sets the
            // permission flag.
            if (ex.getClass().getName().equals("java.lang.SecurityException")) {
                Game.btPermissionDenied = true;
            }

            ex.printStackTrace();
            reportError(7, ex.toString());
        }
    }

    /**
     * Cancels the inquiry and any pending service search, yielding after each cancel so the stack
     * can run its callbacks. serviceSearchId is set to -1 before cancelling, so the completion
     * callback for the cancelled search is ignored.
     */
    private void stopSearch() {
        if (this.inquiring) {
            this.inquiring = false;
            this.searchComplete = false;
            this.localDevice.getDiscoveryAgent().cancelInquiry(this);
            Thread.yield();
            this.searchIndex = -1;

            int searchId = this.serviceSearchId;

            if (searchId != -1) {
                this.serviceSearchId = -1;
                this.localDevice.getDiscoveryAgent().cancelServiceSearch(searchId);
                Thread.yield();
            }
        }
    }

    /**
     * Reads and discards every packet waiting on the connection; receiveBuffer is created here if
     * no receive has happened yet.
     */
    public final void drainInput() {
        if (receiveBuffer == null) {
            receiveBuffer = new byte[bufferSize];
        }

        try {
            while (this.connection != null && this.connection.ready()) {
                this.connection.receive(receiveBuffer);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void disconnect() {
        this.closeConnection(true);
    }

    /**
     * Resets every shared link flag, then stops the watchdog. With delay, it waits up to 100 ms
     * for the watchdog to finish and 1 s after closing the connection. It then closes the
     * notifier, hides the device, clears the counts and stops any search. An exception is only
     * printed, and the remaining steps are skipped.
     */
    public final void closeConnection(boolean delay) {
        System.out.println("btCloseConnection");

        try {
            Game.linkState = -1;
            Game.linkActive = false;
            closing = false;
            errorState = false;
            Game.remoteReady = false;
            Game.linkTimer = 0L;
            lastReceiveTime = 0L;

            if (Game.watchdog != null) {
                ConnectionWatchdog.running = false;

                if (delay) {
                    Thread.sleep(50L);
                }

                if (!ConnectionWatchdog.finished && delay) {
                    Thread.sleep(50L);
                }

                Game.watchdog = null;
            }

            Game.lastPacketTime = 0L;
            Game.linkAlive = false;

            if (this.connection != null) {
                this.connection.close();

                try {
                    if (delay) {
                        Thread.sleep(1000L);
                    }
                } catch (Exception ignored) { }

                this.connection = null;
            }

            if (this.notifier != null) {
                try {
                    ((Connection) this.notifier).close();
                } catch (IOException ignored) { }

                this.notifier = null;
            }

            this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            this.deviceCount = 0;
            this.serviceCount = 0;
            this.stopSearch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always logs the code and drops the link state. Only the first call after closeConnection
     * clears errorState stops the watchdog. Codes used in this class: 0 send, 1 receive, 3 service
     * search, 4 service results, 5 server start, 6 inquiry, 7 connect, 9 accept; the watchdog uses
     * 8.
     */
    public static void reportError(int code, String message) {
        System.out.println(new StringBuffer().append("ERR=").append(code)
                .append(" OC=").append(errorState).append(" TD=")
                .append(Game.watchdog == null ? "null" :
                        new StringBuffer().append("")
                        .append(ConnectionWatchdog.finished).toString())
                .toString());

        System.out.println(new StringBuffer().append("EX=").append(message).toString());

        Game.linkState = -1;
        Game.linkActive = false;

        if (errorState) {
            return;
        }

        errorState = true;

        if (Game.watchdog != null) {
            ConnectionWatchdog.running = false;
            Thread.yield();
        }
    }

    /**
     * Server thread body: opens the notifier once from serverUrl, then blocks until a client
     * connects and stores that connection.
     */
    public final void run() {
        try {
            if (this.notifier == null) {
                this.notifier = (L2CAPConnectionNotifier) Connector.open(this.serverUrl);
            }

            this.connection = this.notifier.acceptAndOpen();
        } catch (Exception ex) {
            if (ex.getClass().getName().equals("java.lang.SecurityException")) {
                Game.btPermissionDenied = true;
            }

            ex.printStackTrace();
            reportError(9, ex.getClass().getName());
        }
    }
}
