/*
 * Exercises the window's jobs without capturing: importing raw and hex frames, decoding every CDP
 * and LLDP field into the widgets, vendor lookup, exporting and copying, error dialogs, the About
 * and close prompts, the footer link and the settings file. A second JVM checks start-up settings
 * and File > Exit. Frames come from Window's builders and are written to a temporary folder or fed
 * straight to decodePacket; message boxes are detected on the UI thread's stack and dismissed by
 * posted keys.
 */
package uk.co.valnotor.UNCLE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.valnotor.UNCLE.Window.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The window's jobs, through UNCLE's own methods as its menu items call them. */
public class UNCLETest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(90);

    @BeforeClass
    public static void startWindow() throws Exception
    {
        start();
    }

    /**
     * Writes the fixed CDP frame as a raw file and opens it through the same method as the import
     * menu item, on the UI thread.
     */
    private Path importCDP() throws Exception
    {
        Path file = tmp.newFile("frame.cdp").toPath();
        Files.write(file, CDP);
        call("openPacket", file.toString());
        return file;
    }

    @Test
    public void startOpensTheWindowWithMenusImagesVendorsAndSettings()
    {
        Shell shell = (Shell) get("shell");
        // The title and version checked here also head the text export.
        assertEquals("U.N.C.L.E. (Universal Network CDP / LLDP Evaluator) v2.2.6", ui(shell::getText));
        assertEquals("&File &Help", ui(() -> shell.getMenuBar().getItem(0).getText() + " " + shell.getMenuBar().getItem(1).getText()));
        Menu file = ui(() -> shell.getMenuBar().getItem(0).getMenu());
        // Exit is the sixth item of the File menu.
        assertEquals("E&xit", ui(() -> file.getItem(5).getText()));
        assertTrue(ui(() -> shell.getImage() != null && ((Label) get("logo")).getImage() != null));
        // Vendor keys are the first three MAC bytes as hyphen-separated upper-case hex, and the
        // vendor file gives nine entries.
        assertEquals("CISCO SYSTEMS, INC", ((Properties) get("MACVendorMap")).getProperty("00-00-0C"));
        assertTrue(log.contains("loadMacVendorMap: Finished reading 9 entries from 'MacVendors.txt'"));
        assertTrue(get("properties") != null);
    }

    /** A second JVM: the settings it finds at start, no interfaces on Linux, and File > Exit ends it. */
    public static class Exit
    {
        /**
         * Exit code 0 shows that doClose ended the JVM; if it has not ended within 30 seconds, the
         * code is 3 and the test fails.
         */
        public static void main(String[] args) throws Exception
        {
            start();
            UNCLE.doClose();
            Thread.sleep(30000);
            System.exit(3);
        }
    }

    @Test
    public void startReadsTheSettingsAndExitEndsTheProgram() throws Exception
    {
        File dir = tmp.newFolder();
        // The child runs in this folder, so it finds these settings at start and writes UNCLE.log
        // here.
        Files.writeString(dir.toPath().resolve("UNCLE.properties"), "defaultDirectory=/srv/frames\ndefaultInterface=3\n");
        // Same java binary and classpath as the tests, so the child runs the same classes.
        Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Exit.class.getName())
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        // A hang would fail the 60-second wait; a JVM that outlived doClose would exit with 3.
        assertEquals(0, program.exitValue());
        String log = Files.readString(dir.toPath().resolve("UNCLE.log"));
        assertTrue(log.contains("Default Interface: 3"));
        assertTrue(log.contains("Default Directory: /srv/frames"));
        // Linux gives the window no interface list, so the child logs that none were found.
        assertTrue(log.contains("No Network Interfaces Found!"));
        assertTrue(log.contains("Exit chosen, closing app."));
    }

    @Test
    public void importCDPDecodesEveryFieldIntoTheWindow() throws Exception
    {
        importCDP();
        assertEquals("Cisco CDP Version: 2", text("lblPacketVersion"));
        assertEquals("SW1", text("txtDeviceID"));
        assertEquals("00:00:0C:12:34:56", text("txtMAC"));
        assertEquals("GigabitEthernet1/0/1", text("txtPortID"));
        assertEquals("Cisco IOS Software", text("txtSoftwareVer"));
        // The frame carries "cisco WS-C2960", yet the field shows "Cisco WS-C2960".
        assertEquals("Cisco WS-C2960", text("txtPlatform"));
        assertEquals("LAB", text("txtVTPDomain"));
        assertEquals("1", text("txtNativeVLAN"));
        assertEquals("FULL DUPLEX", text("txtDuplex"));
        // The TLV 14 value 0x0064 is VLAN 100, and the TTL byte 0xB4 in the CDP header is 180.
        assertEquals("100", text("txtAuxVLAN"));
        assertEquals("180", text("txtTTL"));
        String addresses = text("txtIPaddrInfo");
        assertTrue(addresses.matches("(?s)Address No. 1.*Address: 10.0.0.1\\s+Address No. 2.*Address: 192.168.1.2\\s*"));
        String capabilities = text("txtCapabilities");
        // Capabilities 0x29 are 0x01 + 0x08 + 0x20, so the bits 0x02 and 0x10 must not be listed.
        assertTrue(capabilities.matches("(?s)0x01 - Performs level 3 routing.*0x08 - Performs level 2 switching.*0x20 - .*"));
        assertFalse(capabilities.contains("0x02") || capabilities.contains("0x10"));
        String info = text("txtAdditionalInfo");
        assertTrue(info.startsWith("Vendor Name from MAC lookup: CISCO SYSTEMS, INC"));
        assertTrue(info.matches("(?s).*Management Addresses:.*Address Len: 4\\s+Address: 10.0.0.1.*Address Len: 4\\s+Address: 192.168.1.2.*"));
        // TLV 99 has length 6, a 4-byte header plus "AB", which shows as 0x4142.
        assertTrue(info.contains("UNKNOWN Type: 99 Length: 6 - Value: 0x4142 - ASCII: AB"));
    }

    @Test
    public void importHEXDecodesAnLLDPFrameIntoTheWindow() throws Exception
    {
        Path file = tmp.newFile("frame.cdph").toPath();
        // HexFormat writes lower-case digits with no separators; a newline ends the line.
        Files.writeString(file, HexFormat.of().formatHex(LLDP) + "\n");
        call("openHEXPacket", file.toString());
        assertEquals("LLDP Packet Found:", text("lblPacketVersion"));
        assertEquals("Port Int Name:", text("lblVTPDomain"));
        // LLDP puts the port ID "Gi1/0/7" in the VTP domain field under a relabelled caption, and
        // the port description in the device ID field.
        assertEquals("Gi1/0/7", text("txtVTPDomain"));
        assertEquals("Uplink", text("txtDeviceID"));
        assertEquals("sw2", text("txtPlatform"));
        assertEquals("JunOS 21", text("txtSoftwareVer"));
        // The TTL TLV value 0x0078 is 120 seconds.
        assertEquals("120", text("txtTTL"));
        assertTrue(text("txtIPaddrInfo").endsWith("MAC Address: 70:B3:D5:F2:F0:01"));
        String capabilities = text("txtCapabilities");
        // System capabilities 0x0014 are bridge 0x04 and router 0x10; enabled 0x0010 leaves only
        // the router enabled.
        assertTrue(capabilities.matches("(?s)0x04 - Bridge Capable: Disabled\\s+0x10 - Router Capable: Enabled\\s*"));
        String info = text("txtAdditionalInfo");
        assertTrue(info.startsWith("Vendor Name from MAC lookup: TELEPLATFORMS"));
        assertTrue(info.matches("(?s).*Address: 10.0.0.9\\s+Interface Type: ifIndex.*"));
        // The 802.1 subtype 3 carries VLAN 0x000A, that is 10, and the name "DATA"; the 802.3
        // subtype 4 carries 0x05EE, that is 1518.
        assertTrue(info.contains("IEEE 802.1: VLAN ID/Name: 10 - DATA"));
        assertTrue(info.contains("IEEE 802.3: Maximum Frame Size: 1518"));

        // an odd last digit is no byte; an empty file is no frame
        Files.writeString(file, HexFormat.of().formatHex(cdp("00000C123456", cdpTLV(1, "ODD".getBytes()))) + "0\n");
        call("openHEXPacket", file.toString());
        assertEquals("ODD", text("txtDeviceID"));
        // With an empty file there is no frame to decode, so a dialog must open.
        Files.writeString(file, "");
        assertTrue(dialog(() ->
        {
            try
            {
                call("openHEXPacket", file.toString());
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void importCDPDecodesAShortLLDPFramePaddedToSixtyBytes() throws Exception
    {
        // the odd padding byte left after End of LLDPDU; the locally assigned port ID is a string
        Path file = tmp.newFile("short.cdp").toPath();
        // The frame is 25 bytes (14 header, a 9-byte port ID TLV, a 2-byte end TLV), and padding
        // it to 60 adds 35 zero bytes.
        Files.write(file, Arrays.copyOf(lldp("00000C123456", lldpTLV(2, join("07", "Gi0/23".getBytes()))), 60));
        call("openPacket", file.toString());
        assertEquals("Gi0/23", text("txtPortID"));
    }

    @Test
    public void vendorLookupFallsBackToTheRegistryOrNothing()
    {
        // The prefix 70B3D5 maps to the registry entry, while 0A0B0C is not in the vendor map, so
        // no vendor line is written at all.
        decode(cdp("70B3D5AAAAAA", cdpTLV(1, "SW1".getBytes())));
        assertTrue(text("txtAdditionalInfo").startsWith("Vendor Name from MAC lookup: IEEE REGISTRATION AUTHORITY"));
        decode(cdp("0A0B0C0D0E0F", cdpTLV(1, "SW1".getBytes())));
        assertFalse(text("txtAdditionalInfo").contains("Vendor Name"));
    }

    @Test
    public void exportAsCDPWritesTheFrameAndAddsTheExtension() throws Exception
    {
        File export = new File(tmp.getRoot(), "export");
        // nothing captured or opened yet: an IOException, which the menu item logs
        UNCLE.packet = null;
        try
        {
            // call hands back what the method threw as the cause of an AssertionError.
            call("saveCDPPacket", export.getPath());
            // fail() throws an AssertionError with no cause, which the catch below also takes but
            // then rejects as not an IOException.
            fail();
        }
        catch (AssertionError e)
        {
            assertTrue(e.getCause() instanceof IOException);
        }
        importCDP();
        call("saveCDPPacket", export.getPath());
        // The export appends ".cdp" to the chosen name and writes exactly the bytes that were
        // imported.
        assertArrayEquals(CDP, Files.readAllBytes(Paths.get(export.getPath() + ".cdp")));
    }

    @Test
    public void exportAsTextWritesTheDecodedFields() throws Exception
    {
        importCDP();
        File export = new File(tmp.getRoot(), "export");
        call("saveTXTPacket", export.getPath());
        String text = Files.readString(Paths.get(export.getPath() + ".txt"));
        // Text export uses CRLF line endings and starts with the program name and build number.
        assertTrue(text.startsWith("Text Output from UNCLE v2.2.6-162\r\nCisco CDP Version: 2\r\n"));
        assertTrue(text.contains("Device ID: SW1\r\nMAC: 00:00:0C:12:34:56\r\n"));
        assertTrue(text.contains("     Duplex: FULL DUPLEX\r\n"));
    }

    @Test
    public void copyAllTextPutsTheExportTextOnTheClipboard() throws Exception
    {
        importCDP();
        call("copyAllToClipboard");
        String copied = ui(() -> (String) new Clipboard(display).getContents(TextTransfer.getInstance()));
        // The clipboard must hold the same text that outputToString builds for the text export.
        assertEquals(call("outputToString"), copied);
        assertTrue(copied.contains("Platform: Cisco WS-C2960"));
    }

    @Test
    public void brokenFramesAreReportedInADialog() throws Exception
    {
        // a TLV longer than the whole CDP payload
        assertTrue(dialog(() -> decode(cdp("00000C123456", hex("0001FFFF")))));
        assertTrue(log.contains("Houston we have a problem!"));
        // a TLV whose length does not cover its own header
        assertTrue(dialog(() -> decode(cdp("00000C123456", hex("00050000"), cdpTLV(1, "SW1".getBytes())))));
        // frames cut short, as a hex line missing its last digit leaves them: inside the CDP payload, inside an LLDP TLV
        assertTrue(dialog(() -> decode(Arrays.copyOf(CDP, CDP.length - 1))));
        assertTrue(dialog(() -> decode(Arrays.copyOf(LLDP, LLDP.length - 3))));
        // a frame too short for the CDP or LLDP header
        assertTrue(dialog(() -> decode(hex("01000CCCCCCC00000C123456"))));
        // an IPv4 frame: neither CDP nor LLDP
        assertTrue(dialog(() -> decode(hex("FFFFFFFFFFFF 00000C123456 0800 4500001C0000000040110000 7F000001 7F000001 0000000000000000"))));
        // EtherType 0x0800 is IPv4, which is logged as unknown before the dialog.
        assertTrue(log.contains("**** UNKNOWN PACKET ****"));
    }

    @Test
    public void aboutOpensADialogFromTheMenuAndTheMacApplicationMenu() throws Exception
    {
        assertTrue(dialog(UNCLE::doAbout));
        assertTrue(dialog(() -> new MacEventHandler().handleAbout(new com.apple.eawt.AppEvent.AboutEvent())));
        assertTrue(log.contains("Mac About"));
    }

    @Test
    public void closingWhileACaptureRunsAsksFirst() throws Exception
    {
        Shell shell = (Shell) get("shell");
        set("timerRunning", true);
        try
        {
            assertTrue(dialog(() ->
            {
                UNCLE.doClose();
                // doClose leaves the prompt to the UI thread, and this empty syncExec waits there
                // until the prompt has opened and been answered.
                display.syncExec(() -> { });
            }));
            // Closing the shell directly prompts too; Escape declines, so the shell must not be
            // disposed.
            assertTrue(dialog(() -> display.syncExec(shell::close)));
            assertFalse(ui(shell::isDisposed));
        }
        finally
        {
            set("timerRunning", false);
        }
    }

    @Test
    public void footerLinkLaunchesTheMailProgram()
    {
        ui(() -> { ((StyledText) get("emailLink")).notifyListeners(SWT.MouseDown, new Event()); return null; });
        assertTrue(log.contains("Contact URL MouseListener Clicked"));
    }

    @Test
    public void settingsAreWrittenAndReadBackWithTheirRules() throws Exception
    {
        PropertyManager settings = new PropertyManager(".");
        settings.setProperty("defaultDirectory", "/srv/frames");
        // A value that is not a number: getIntegerProperty falls back to its default, 7, and a
        // missing key without a default gives -1.
        settings.setProperty("count", "seven");
        settings.setProperty("flag", "T");
        Properties stored = new Properties();
        assertTrue(settings.loadProperties(stored));
        assertEquals("/srv/frames", stored.getProperty("defaultDirectory"));
        assertEquals(7, settings.getIntegerProperty("count", 7));
        assertEquals(-1, settings.getIntegerProperty("missing"));
        // "T" reads as true; "no" reads as false even with a default of true, and only a missing
        // key takes that default.
        assertTrue(settings.getBoolProperty("flag"));
        settings.setProperty("flag", "no");
        assertFalse(settings.getBoolProperty("flag", true));
        assertTrue(settings.getBoolProperty("missing", true));
    }
}
