/*
 * Drives the window's capture paths on the loopback interface: the interface list and MAC label,
 * tcpdump started from the Start button, stopping before any frame arrives, a missing interface,
 * and the jnetpcap CaptureCDP thread. Frames are injected on lo through a pcap4j handle opened
 * once for the class. Progress is judged from the log lines that Window's appender collects, from
 * the widgets' text read on the UI thread, and from the system's process list.
 */
package uk.co.valnotor.UNCLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.valnotor.UNCLE.Window.*;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.jnetpcap.Pcap;
import org.jnetpcap.PcapIf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.core.Pcaps;

/**
 * The interface list and the captures, on the loopback interface (as root).
 * The window takes its macOS branch here (interfaces from NetworkInterface, capture through tcpdump);
 * CaptureCDP, the Windows capture, is set up by hand as the Windows branch sets it up.
 */
public class CaptureTest
{
    /**
     * Several steps poll for up to about 20 seconds, so this limit ends a test that hangs.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(90);

    private static PcapHandle lo;

    @BeforeClass
    public static void startWindowAsOnMac() throws Exception
    {
        start();
        set("osName", "mac os x");
        ui(() -> { UNCLE.getNetworkInterfaces(); return null; });
        // This handle only sends frames: 65536-byte snapshot length, non-promiscuous, 10 ms read
        // timeout.
        lo = Pcaps.getDevByName("lo").openLive(65536, PromiscuousMode.NONPROMISCUOUS, 10);
    }

    @AfterClass
    public static void closeSender()
    {
        lo.close();
    }

    private static Combo combo(String name)
    {
        return (Combo) get(name);
    }

    private static void select(String name, int index)
    {
        // A programmatic select fires no Selection event, so the listener is notified here as a
        // user's choice would notify it.
        ui(() -> { combo(name).select(index); combo(name).notifyListeners(SWT.Selection, new Event()); return null; });
    }

    private static void press(String button)
    {
        ui(() -> { ((Button) get(button)).notifyListeners(SWT.Selection, new Event()); return null; });
    }

    private static boolean tcpdumpRunning()
    {
        // Looks at every process on the machine, not only children of this JVM, for a command path
        // ending in tcpdump.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().command().orElse("").endsWith("tcpdump"));
    }

    /**
     * Sends each frame on lo, waits a little, and again, until one is decoded into the window
     * (libpcap hands frames on when its 10 second timeout ends, as WinPcap does).
     * @return what was logged meanwhile
     */
    private static List<String> sendUntilDecoded(byte[]... frames) throws Exception
    {
        // Everything logged from this index on belongs to this call, so older "Updating GUI!"
        // lines from earlier tests are not counted.
        int found = log.size();
        // Gives the capture time to start before the first frame, which it would otherwise miss.
        Thread.sleep(1000);
        // Up to 100 rounds of sending and 200 ms waits, about 20 seconds, stopping as soon as a
        // decode has updated the window.
        for (int i = 0; i < 100 && !log.subList(found, log.size()).contains("Updating GUI!"); i++)
        {
            for (byte[] frame : frames)
                lo.sendPacket(frame);
            Thread.sleep(200);
        }
        return log.subList(found, log.size());
    }

    private static int loIndex()
    {
        // The combo lists interfaces as "name - display name", so loopback appears as "lo - lo".
        return ui(() -> combo("cboInterface").indexOf("lo - lo"));
    }

    @Test
    public void interfaceListShowsTheMACAndAClickCopiesIt() throws Exception
    {
        NetworkInterface withMAC = null;
        // Keeps the last interface that has a hardware address and whose display name contains
        // neither "virtual" nor "0000".
        for (NetworkInterface net : java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (net.getHardwareAddress() != null && !net.getDisplayName().matches("(?i).*(virtual|0000).*"))
                withMAC = net;
        byte[] mac = withMAC.getHardwareAddress();
        String name = withMAC.getName() + " - " + withMAC.getDisplayName();
        select("cboInterface", ui(() -> combo("cboInterface").indexOf(name)));
        Label label = (Label) get("lblInterfaceMAC");
        // Each byte prints as two upper-case hex digits, a negative byte too: -86 prints "AA".
        assertEquals(String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]), ui(label::getText));
        // A mouse-down on the label copies its text, which the next line reads back from the
        // clipboard.
        ui(() -> { label.notifyListeners(SWT.MouseDown, new Event()); return null; });
        assertEquals(ui(label::getText), ui(() -> new Clipboard(display).getContents(TextTransfer.getInstance())));
    }

    @Test
    public void startCapturesTheFirstFrameOfTheChosenTypeThroughTcpdump() throws Exception
    {
        select("cboInterface", loIndex());
        // Type 0 takes the first matching frame, so the CDP frame alone is enough; lblPackets
        // shows tcpdump's own count of 1.
        select("cboCaptureType", 0);
        press("start");
        sendUntilDecoded(CDP);
        assertEquals("Cisco CDP Version: 2", text("lblPacketVersion"));
        assertEquals("SW1", text("txtDeviceID"));
        assertEquals("1", text("lblPackets"));

        // CDP only: the LLDP frames sent first pass by (one would be decoded as an unknown packet)
        select("cboCaptureType", 1);
        press("start");
        List<String> logged = sendUntilDecoded(LLDP, CDP);
        assertTrue(logged.contains("**** FOUND CDP PACKET ****"));
        assertEquals("SW1", text("txtDeviceID"));
        // Once the frame is decoded, Start is enabled again, tcpdump has exited, and the chosen
        // interface index has been saved as defaultInterface.
        assertTrue(ui(() -> ((Button) get("start")).getEnabled()));
        assertFalse(tcpdumpRunning());
        Properties stored = new Properties();
        new PropertyManager(".").loadProperties(stored);
        assertEquals(String.valueOf(loIndex()), stored.getProperty("defaultInterface"));
    }

    @Test
    public void stopBeforeAnyFrameEndsTcpdumpQuietly() throws Exception
    {
        select("cboInterface", loIndex());
        press("start");
        // Waits up to 5 seconds for tcpdump to appear, then half a second more, so the stop meets
        // a running capture rather than one still starting.
        for (int i = 0; i < 50 && !tcpdumpRunning(); i++)
            Thread.sleep(100);
        Thread.sleep(500);
        press("stop");
        for (int i = 0; i < 50 && tcpdumpRunning(); i++)
            Thread.sleep(100);
        Thread.sleep(500);
        assertFalse(tcpdumpRunning());
        // A stop must not be reported as a failure, so no message box may be open.
        assertFalse(messageBoxOpen());
        assertTrue(log.contains("Capture Stopped Running!"));
    }

    @Test
    public void startWithNoInterfaceSelectedAsksForOne() throws Exception
    {
        ui(() -> { combo("cboInterface").deselectAll(); return null; });
        // The prompt for an interface is answered with Enter, and nothing may be logged after
        // "Start Pressed!", so no capture began.
        assertTrue(dialog(SWT.CR, () -> press("start")));
        assertEquals("Start Pressed!", log.get(log.size() - 1));
        assertTrue(ui(() -> ((Button) get("start")).getEnabled()));
    }

    @Test
    public void tcpdumpOnAMissingInterfaceFails() throws Exception
    {
        TCPDump tcpDump = new TCPDump();
        tcpDump.interfaceID = "nosuch0";
        tcpDump.filter = "ether[12:2] == 0x88CC";
        // tcpdump exits at once on an unknown interface, the pcap header read hits end of stream,
        // and run takes its failure path, which opens a dialog.
        assertTrue(dialog(tcpDump::run));
        assertTrue(log.contains("Capture FAILED ABORTING!"));
    }

    private static CaptureCDP windowsCapture() throws Exception
    {
        List<PcapIf> alldevs = new ArrayList<>();
        // jnetpcap returns 0 when the device list was read.
        assertEquals(0, Pcap.findAllDevs(alldevs, new StringBuilder()));
        CaptureCDP capture = new CaptureCDP();
        for (PcapIf device : alldevs)
            if (device.getName().equals("lo"))
                capture.device = device;
        // CaptureCDP reads only these two fields here, as the Windows branch fills them, and the
        // selection is read on the UI thread.
        capture.captureType = ui(() -> combo("cboCaptureType").getSelectionIndex());
        return capture;
    }

    @Test
    public void captureCDPStopsOrEndsAfterTheFirstFrameOfTheChosenType() throws Exception
    {
        select("cboCaptureType", 1);
        CaptureCDP capture = windowsCapture();
        Thread thread = new Thread(capture);
        thread.start();
        // The first capture is stopped after a second with no frame sent, and must end within 10
        // seconds with the stop message last.
        Thread.sleep(1000);
        capture.stopCapture();
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(log.get(log.size() - 1).equals("Capture Stopped Running!"));

        capture = windowsCapture();
        thread = new Thread(capture);
        thread.start();
        List<String> logged = sendUntilDecoded(LLDP, CDP);
        assertTrue(logged.contains("CDP Packet Found Passing To Main Thread."));
        assertFalse(logged.contains("LLDP Packet Found Passing To Main Thread."));
        assertEquals("Cisco CDP Version: 2", text("lblPacketVersion"));
        // The second capture ends by itself after the CDP frame; its pcap statistics show at least
        // one frame received.
        assertTrue(capture.getPcapStats().getRecv() > 0);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(log.get(log.size() - 1).equals("Capture Stopped Running!"));
    }

    @Test
    public void captureCDPFailsOnAFrameTooShortToRead() throws Exception
    {
        CaptureCDP capture = windowsCapture();
        assertTrue(dialog(() ->
        {
            // The frames are sent from another thread because run blocks the dialog's thread until
            // it ends.
            new Thread(() -> sendShortFrames()).start();
            capture.run();
        }));
        assertTrue(log.contains("Capture FAILED ABORTING!"));
    }

    private static void sendShortFrames()
    {
        try
        {
            for (int i = 0; i < 20; i++)
            {
                Thread.sleep(250);
                // Each frame is 16 bytes: destination, source, the LLDP EtherType 0x88CC and two
                // zero bytes.
                lo.sendPacket(hex("0180C200000E 00000C123456 88CC 0000"));
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
