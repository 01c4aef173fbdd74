/*
 * Runs a single-window SWT tool that listens on a chosen network interface for CDP or LLDP
 * discovery frames, decodes the frame held in the shared packet array, and shows each field in a
 * read-only text box. All state is static and shared by the UI thread, a one-second Timer thread
 * and the capture thread that Start launches: a TCPDump runner on macOS or a CaptureCDP runner
 * over jNetPcap on Windows. decodePacket parses packet into the string fields and adds the MAC
 * vendor, then updateGUI copies those fields into the widgets on the display thread and re-enables
 * Start. Frames can also be imported from raw .cdp or hex .cdph files, and exported as raw bytes
 * or as a text report built from the widget contents.
 */
package uk.co.valnotor.UNCLE;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jnetpcap.Pcap;
import org.jnetpcap.PcapIf;
import org.jnetpcap.PcapStat;

/**
 * Every member is static, so the UI thread, the Timer thread and any capture thread all read and
 * write the same widgets, strings and packet buffer.
 */
public class UNCLE {
	private static PropertyManager properties;
	private static Properties MACVendorMap;
	private static String osName;
	/**
	 * Capture-type combo index for "both protocols". It has the same value, 0, as UNKNOWN, which
	 * is the packetType result of decodePacket rather than a combo index.
	 */
	static final int BOTH = 0;
	/**
	 * Serve two purposes. They are combo indexes that match the order of items added to
	 * cboCaptureType (1 = CDP only, 2 = LLDP only), and they are packetType results set by
	 * decodePacket.
	 */
	static final int UNKNOWN = 0, CDP = 1, LLDP = 2;
	private static Button start = null;
	private static Button stop = null;
	private static Combo cboInterface, cboCaptureType;
	/**
	 * Index into cboInterface, stored as the "defaultInterface" property. On Windows the same
	 * index also selects from alldevs, because getNetworkInterfaces adds exactly one combo item
	 * per pcap device, in list order.
	 */
	private static int defaultInterface;
	/**
	 * Last folder chosen in any file dialog. Each dialog stores and persists it, so the next
	 * dialog opens in that folder.
	 */
	private static String defaultDirectory;
	/**
	 * Set by decodePacket and read by updateGUI, which uses it to choose both the captions and the
	 * displayed fields.
	 */
	private static int packetType;
	private static Label logo, lblInterface, lblInterfaceMAC, lblInformation, lblPayloadSize, lblPacketVersion,
			lblPacketsCap, lblPackets, lblCaptureType, lblDeviceID, lblMAC, lblIPaddrInfo, lblSoftwareVer;
	private static Label lblCapabilities, lblAdditionalInfo, lblPlatform, lblVTPDomain, lblPortID, lblDuplex, lblTTL,
			lblNativeVLAN, lblAuxVLAN, lblTimer;
	private static Text txtDeviceID, txtMAC, txtIPaddrInfo, txtSoftwareVer, txtCapabilities, txtAdditionalInfo, txtPlatform;
	private static Text txtVTPDomain, txtPortID, txtDuplex, txtTTL, txtNativeVLAN, txtAuxVLAN;
	/**
	 * Taken from a CDP frame: the version from byte 22 and the payload size from bytes 12–13. They
	 * appear only in the CDP labels.
	 */
	private static int cdpVersion, payloadSize;
	/**
	 * Decoded text for each field. decodePacket clears and refills these strings, and updateGUI
	 * copies them into the matching txt widgets. For LLDP several of them hold other data, which
	 * matches the captions that updateGUI switches to for LLDP.
	 */
	private static String DeviceID = "";
	/**
	 * Once decoded, the source MAC is 17 characters in the form XX:XX:XX:XX:XX:XX. The vendor
	 * lookup depends on that exact length and layout.
	 */
	private static String MAC = "";
	private static String IPaddrInfo = "";
	private static String SoftwareVer = "";
	private static String Capabilities = "";
	private static String AdditionalInfo = "";
	private static String Platform = "";
	private static String VTPDomain = "";
	private static String PortID = "";
	private static String Duplex = "";
	private static String TTL = "";
	private static String NativeVLAN = "";
	private static String AuxVLAN = "";
	/**
	 * The timer, its task, timerRunning and timerCount drive the elapsed-time label. timerRunning
	 * also tells the close handlers and updateGUI whether a capture is in progress.
	 */
	private static Timer timer;
	private static boolean timerRunning;
	private static TimerTask tt;
	private static int timerCount;
	private static Shell shell;
	private static Display display;
	/**
	 * Filled only on Windows by Pcap.findAllDevs; its order defines the meaning of each
	 * cboInterface index.
	 */
	private static List<PcapIf> alldevs = null; // Will be filled with NICs
	public static CaptureCDP capture = null;
	public static TCPDump tcpDump = null;
	public static String workingDirectory = "";
	/**
	 * Raw bytes of the current Ethernet frame. File imports set it; decodePacket, the exports and
	 * the length labels in updateGUI read it.
	 */
	public static byte[] packet = null;
	/**
	 * Packet-count text that updateGUI shows on systems other than Windows. On Windows, the timer
	 * tick fills the count label from pcap statistics instead.
	 */
	public static String packets = "";
	public static Enumeration<NetworkInterface> nets = null;
	/**
	 * Extra vertical offset in pixels, 20 on macOS and 0 elsewhere. It is added to the
	 * decoded-field widgets, and the footer underline is lengthened by the same amount.
	 */
	private static int macGUIShift = 0;
	public static StyledText emailLink = null;

	private static final Logger log = Logger.getLogger(UNCLE.class);
	/**
	 * Console appender placed on the root logger for the first start-up messages. configureLogger
	 * removes it once the real appenders are attached.
	 */
	private static Appender _bootstrapAppender = null;

	/**
	 * Start-up sequence: start logging, load the saved settings and the vendor map, build every
	 * widget at fixed pixel positions, fill the interface list, then run the SWT event loop. When
	 * the shell is disposed, the process exits with status 0.
	 */
	public static void main(String[] args) {

		// Magic effort to work out if runnning on OS X.
		osName = System.getProperty("os.name").toLowerCase();

		// Gives early log calls somewhere to go before configureLogger runs. configureLogger then
		// detaches this appender again.
		_bootstrapAppender = new ConsoleAppender(new PatternLayout("%d [%t] %-5p %m%n"));
		Logger.getRootLogger().addAppender(_bootstrapAppender);

		if (osName.contains("mac")) {
			macGUIShift = 20;
			// The working directory holds the log file and the tmp.cdp copy. On macOS it sits
			// under the user's Library folder; elsewhere it is the current directory.
			workingDirectory = "/Users/" + System.getProperty("user.name") + "/Library/Application Support/UNCLE";
		} else
			workingDirectory = ".";

		// The log file name gets ".log" appended, so on Windows this becomes ./UNCLE.log.
		configureLogger(workingDirectory + File.separatorChar + "UNCLE");
		log.info("UNCLE Capture Tool v2.2.6-162 started.");

		// Load up the property manager
		properties = new PropertyManager(workingDirectory);
		// Whatever the PropertyManager returns here is checked later in getNetworkInterfaces: -1,
		// or an index past the end of the list, falls back to 0.
		defaultInterface = properties.getIntegerProperty("defaultInterface");
		defaultDirectory = properties.getProperty("defaultDirectory", ".");

		// Load up the MAC / vendor prefix map
		MACVendorMap = new Properties();
		loadMacVendorMap();

		if (osName.contains("mac")) {
			new MacEventHandler();
			// Re-reads the same property. This value replaces the one read a few lines above, so
			// on macOS an unset directory defaults to the user's home folder instead of ".".
			defaultDirectory = properties.getProperty("defaultDirectory",
					"/Users/" + System.getProperty("user.name"));
		} else {
			defaultDirectory = properties.getProperty("defaultDirectory", ".");
		}

		log.info("Default Interface: " + defaultInterface);
		log.info("Default Directory: " + defaultDirectory);

		// Build the display and SWT components
		display = new Display();
		// DIALOG_TRIM with MIN gives no resize or maximise control, so the fixed pixel layout
		// below always fits the 790x660 window.
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.MIN | SWT.APPLICATION_MODAL);

		shell.setText("U.N.C.L.E. (Universal Network CDP / LLDP Evaluator) v2.2.6");
		shell.setSize(790, 660);

		Image imgIcon = null;

		try {
			// The icon is looked up first as a classpath resource and then as a relative file. If
			// both fail, the stack trace is printed and setImage receives null, leaving the
			// default icon.
			InputStream iconStream = UNCLE.class.getResourceAsStream("/resources/UNCLE.ico");
			if (iconStream != null) {
				imgIcon = new Image(display, iconStream);
				iconStream.close();
			} else {
				imgIcon = new Image(display, "resources/UNCLE.ico");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		shell.setImage(imgIcon);

		// *************** Build the menu **************
		log.info("Shell Built Adding Menu");
		Menu bar = new Menu(shell, SWT.BAR);

		MenuItem fileItem = new MenuItem(bar, SWT.CASCADE);
		fileItem.setText("&File");

		Menu submenu = new Menu(shell, SWT.DROP_DOWN);
		fileItem.setMenu(submenu);

		MenuItem subItem = new MenuItem(submenu, SWT.PUSH);
		subItem.setText("Import CDP (.cdp)");
		// Cancelling the dialog returns null and leaves packet and defaultDirectory untouched.
		// Otherwise the folder is stored and persisted before the file is read, so it is
		// remembered even if opening fails; an IOException is only logged.
		subItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterNames(new String[] { "CDP Files" });
				dialog.setFilterExtensions(new String[] { "*.cdp" });
				dialog.setFilterPath(defaultDirectory); // Windows path
				String stringPath = dialog.open();

				if (stringPath == null)
					return;

				defaultDirectory = dialog.getFilterPath();
				properties.setProperty("defaultDirectory", defaultDirectory);

				try {
					log.info("Open CDP File: " + stringPath);
					openPacket(stringPath);
				} catch (IOException e) {
					log.warn("IOException while opening file: " + e.getLocalizedMessage());
				}

				return;
			}
		});

		subItem = new MenuItem(submenu, SWT.PUSH);
		subItem.setText("Import HEX (.cdph)");
		// Same flow as the .cdp import, but the file is read as one line of hex text by
		// openHEXPacket.
		subItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterNames(new String[] { "CDPH Files" });
				dialog.setFilterExtensions(new String[] { "*.cdph" });
				dialog.setFilterPath(defaultDirectory); // Windows path
				String stringPath = dialog.open();

				if (stringPath == null)
					return;

				defaultDirectory = dialog.getFilterPath();
				properties.setProperty("defaultDirectory", defaultDirectory);

				try {
					log.info("Open CDPH File: " + stringPath);
					openHEXPacket(stringPath);
				} catch (IOException e) {
					log.warn("IOException while opening file: " + e.getLocalizedMessage());
				}

				return;
			}
		});

		subItem = new MenuItem(submenu, SWT.PUSH);
		subItem.setText("Export as CDP (.cdp)");
		// Unlike the imports, export failures open an error dialog. saveCDPPacket also throws when
		// nothing has been captured or opened yet, so that case lands in the same dialog.
		subItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFilterNames(new String[] { "CDP Files" });
				dialog.setFilterExtensions(new String[] { "*.cdp" });
				dialog.setFilterPath(defaultDirectory); // Windows path
				dialog.setFileName("CDPExport.cdp");
				String stringPath = dialog.open();

				if (stringPath == null)
					return;

				defaultDirectory = dialog.getFilterPath();
				properties.setProperty("defaultDirectory", defaultDirectory);

				try {
					log.info("Save CDP File: " + stringPath);
					saveCDPPacket(stringPath);
				} catch (IOException e) {
					log.warn("IOException while saving file: " + e.getLocalizedMessage());
					MessageBox errorDialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					errorDialog.setText("Export Failed");
					errorDialog.setMessage("The file was not saved." + "\r\n" + "\r\n" + e.getLocalizedMessage());
					errorDialog.open();
				}

				return;
			}
		});

		subItem = new MenuItem(submenu, SWT.PUSH);
		subItem.setText("Export as Text (.txt)");
		// The text export writes the report produced by outputToString, which reads the widgets'
		// current text rather than the backing strings.
		subItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFilterNames(new String[] { "Text Files" });
				dialog.setFilterExtensions(new String[] { "*.txt" });
				dialog.setFilterPath(defaultDirectory); // Windows path
				dialog.setFileName("CDPExport.txt");
				String stringPath = dialog.open();

				if (stringPath == null)
					return;

				defaultDirectory = dialog.getFilterPath();
				properties.setProperty("defaultDirectory", defaultDirectory);

				try {
					log.info("Save CDP TXT File: " + stringPath);
					saveTXTPacket(stringPath);
				} catch (IOException e) {
					log.warn("IOException while saving file: " + e.getLocalizedMessage());
					MessageBox errorDialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					errorDialog.setText("Export Failed");
					errorDialog.setMessage("The file was not saved." + "\r\n" + "\r\n" + e.getLocalizedMessage());
					errorDialog.open();
				}

				return;
			}
		});

		subItem = new MenuItem(submenu, SWT.PUSH);
		subItem.setText("Copy All Text To Clipboard");
		subItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				copyAllToClipboard();
			}
		});

		// Exit is added only when not on macOS. doClose asks its own question and then calls
		// System.exit, without going through the shell's Close listener.
		if (!osName.contains("mac")) {
			subItem = new MenuItem(submenu, SWT.PUSH);
			subItem.setText("E&xit");
			subItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					doClose();
				}
			});
		}

		// Setting doit to false vetoes the close. Answering No keeps the window and the capture
		// running; with no capture running, the window closes without a prompt.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				if (timerRunning) {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					messageBox.setMessage("Do you really want to exit while the capture is running?");
					messageBox.setText("Exit Application");
					int response = messageBox.open();
					event.doit = (response == SWT.YES);
				}
			}
		});

		MenuItem helpItem = new MenuItem(bar, SWT.CASCADE);
		helpItem.setText("&Help");

		Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
		helpItem.setMenu(helpMenu);

		subItem = new MenuItem(helpMenu, SWT.PUSH);
		subItem.setText("&About");
		subItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				doAbout();
			}
		});

		shell.setMenuBar(bar);

		// ****************** End of menu section ************************
		log.info("Menu Created Building GUI");

		// ***** Setup timer counter label ****

		lblTimer = new Label(shell, SWT.NONE);
		lblTimer.setText("");
		lblTimer.setAlignment(SWT.CENTER);
		// Takes the label's current font data and changes only its height and style. The new Font
		// is built once and kept for the label's lifetime.
		FontData timerFontData = lblTimer.getFont().getFontData()[0];
		timerFontData.setHeight(14);
		timerFontData.setStyle(SWT.BOLD);
		lblTimer.setFont(new Font(display, timerFontData));
		lblTimer.setSize(80, 20);
		lblTimer.setLocation(540, 24);

		// ***** Setup Choose interface combo ****

		lblInterface = new Label(shell, SWT.NONE);
		lblInterface.setText("Choose Interface:");
		lblInterface.setSize(100, 20);
		lblInterface.setLocation(10, 5);

		lblInterfaceMAC = new Label(shell, SWT.NONE);
		lblInterfaceMAC.setSize(150, 20);
		lblInterfaceMAC.setLocation(110, 5);
		// A mouse click on the interface MAC label copies its text to the system clipboard when
		// the label is not empty. The Clipboard is disposed after every click.
		lblInterfaceMAC.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				Clipboard cb = new Clipboard(display);
				if (null != cb && lblInterfaceMAC.getText().length() != 0) {
					TextTransfer textTransfer = TextTransfer.getInstance();
					cb.setContents(new Object[] { lblInterfaceMAC.getText() }, new Transfer[] { textTransfer });
					log.info("CopyMAC: Copied MAC to Clipboard: " + lblInterfaceMAC.getText());
				} else {
					log.info("CopyMAC: (Mousedown) clipboard is null, cannot setContents");
				}
				cb.dispose();
			}
		});

		cboInterface = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		cboInterface.setSize(350, 20);
		cboInterface.setLocation(10, 25);
		// Each selection change re-reads the hardware address, so the MAC label always matches the
		// chosen interface.
		cboInterface.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				getIntefaceMAC();
			}
		});

		// ****** Setup start / stop buttons ****

		start = new Button(shell, SWT.PUSH);
		stop = new Button(shell, SWT.PUSH);

		start.setText("Start");
		start.setToolTipText("Start Packet Capture");
		start.setSize(80, 25);
		start.setLocation(370, 24);
		// Start handler: validate the selection, clear all decoded data, lock the controls, start
		// the platform's capture runner on a new thread and start the elapsed-time timer.
		start.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				log.info("Start Pressed!");

				// With nothing selected, a prompt is shown and the handler returns once it is
				// dismissed with OK.
				if (cboInterface.getSelectionIndex() == -1) {
					MessageBox errorDialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK);
					errorDialog.setMessage("Please Select A Capture interface");
					errorDialog.setText("No Interface Selected");
					if (errorDialog.open() == SWT.OK) {
						return;
					}
				} else {
					// The chosen index is persisted here so that the next launch preselects the
					// same interface.
					defaultInterface = cboInterface.getSelectionIndex();
					properties.setProperty("defaultInterface", "" + defaultInterface);
				}

				// Reset all the data
				lblPacketVersion.setText("");
				lblPayloadSize.setText("");
				lblTimer.setText("");
				lblPacketsCap.setText("Packets Captured:");
				lblPackets.setText("");
				txtDeviceID.setText("");
				txtMAC.setText("");
				txtIPaddrInfo.setText("");
				txtSoftwareVer.setText("");
				txtCapabilities.setText("");
				txtAdditionalInfo.setText("");
				txtPlatform.setText("");
				txtVTPDomain.setText("");
				txtPortID.setText("");
				txtDuplex.setText("");
				txtTTL.setText("");
				txtNativeVLAN.setText("");
				txtAuxVLAN.setText("");
				DeviceID = "";
				MAC = "";
				IPaddrInfo = "";
				SoftwareVer = "";
				Capabilities = "";
				AdditionalInfo = "";
				Platform = "";
				VTPDomain = "";
				PortID = "";
				Duplex = "";
				TTL = "";
				NativeVLAN = "";
				AuxVLAN = "";

				// Interface and capture type are locked while capturing. They are re-enabled by
				// Stop, updateGUI or captureFailed.
				cboCaptureType.setEnabled(false);
				cboInterface.setEnabled(false);
				start.setEnabled(false);
				stop.setEnabled(true);
				stop.setFocus();

				Thread packetCapture = null;

				log.info("Using '" + cboInterface.getItem(defaultInterface) + "' as capture interface.");

				// Mac captures through tcpdump, Windows through jNetPcap
				if (osName.contains("mac")) {
					tcpDump = new TCPDump();
					// The interface name is the text before " - ", which is how the macOS combo
					// items are built; for example "en0 - en0" gives "en0".
					tcpDump.interfaceID = cboInterface.getItem(defaultInterface).substring(0,
							cboInterface.getItem(defaultInterface).indexOf(" - "));

					// tcpdump filter for the selected capture type:
					// CDP is matched on the SNAP protocol ID 0x2000,
					// LLDP on the EtherType 0x88CC
					switch (cboCaptureType.getSelectionIndex()) {

					case BOTH:
						tcpDump.filter = "ether[20:2] == 0x2000 || ether[12:2] == 0x88CC";
						break;

					case CDP:
						tcpDump.filter = "ether[20:2] == 0x2000";
						break;

					case LLDP:
						tcpDump.filter = "ether[12:2] == 0x88CC ";
						break;
					}

					packetCapture = new Thread(tcpDump);
				} else if (osName.contains("win")) {
					// The combo index selects the matching pcap device, because both lists were
					// filled in the same order.
					PcapIf device = alldevs.get(defaultInterface);
					capture = new CaptureCDP();
					capture.device = device;
					// The combo index is passed through unchanged: 0 both, 1 CDP, 2 LLDP.
					capture.captureType = cboCaptureType.getSelectionIndex();
					packetCapture = new Thread(capture);
				}

				// Start the capture!
				packetCapture.start();

				timerCount = -1; // Force an increment to zero
				timerRunning = true;

				// A new Timer is created for every capture, because Stop and updateGUI cancel it,
				// and a cancelled java.util.Timer cannot schedule tasks again.
				timer = new Timer();
				tt = new TimerTask() {
					public void run() {
						// Runs on the Timer thread. The label changes are wrapped in syncExec
						// because SWT widgets may only be touched on the display thread.
						timerCount++;
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								// Worked example: counts 0 to 58 show as "Ns", while 59 shows as
								// "0m 59s". A count of 125 gives min = 2 and sec = 125 - 120 = 5,
								// which shows as "2m 5s".
								if (timerCount < 59) {
									lblTimer.setText(timerCount + "s");
								} else {
									int min = timerCount / 60;
									int sec = timerCount - (min * 60);
									lblTimer.setText(min + "m " + sec + "s");
								}
								if (osName.contains("win")) {
									// On Windows the packet count comes from the live pcap
									// statistics of the running CaptureCDP at every tick.
									PcapStat stats = capture.getPcapStats();
									lblPackets.setText("" + stats.getRecv());
								}
							}
						});
					}
				};
				// The first tick fires after one second and raises timerCount from -1 to 0; it
				// then repeats every second.
				timer.schedule(tt, 1000, 1000);
			}
		});

		stop.setText("Stop");
		stop.setToolTipText("Stop Packet Capture");
		stop.setSize(80, 25);
		stop.setLocation(455, 24);
		stop.setEnabled(false);
		stop.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				log.info("Stop Pressed - Stopping Timer!");

				// Stop cancels the timer, asks the active runner to stop, and restores the
				// controls. No decoding happens here, so the fields keep whatever was last shown.
				tt.cancel();
				timer.cancel();

				if (osName.contains("mac"))
					tcpDump.stopCapture();
				else if (osName.contains("win"))
					capture.stopCapture();

				timerRunning = false;

				start.setEnabled(true);
				stop.setEnabled(false);
				start.setFocus();
				cboCaptureType.setEnabled(true);
				cboInterface.setEnabled(true);
			}
		});

		// ****** Setup logo *****

		logo = new Label(shell, SWT.NONE);
		Image logoIMG = null;

		try {
			// Uses the same classpath-then-file fallback as the window icon; if both fail, the
			// logo label stays empty.
			InputStream logoIMGStream = UNCLE.class.getResourceAsStream("/resources/UNCLE.png");
			if (logoIMGStream != null) {
				logoIMG = new Image(display, logoIMGStream);
				logoIMGStream.close();
			} else {
				logoIMG = new Image(display, "resources/UNCLE.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logo.setImage(logoIMG);
		logo.setSize(120, 120);
		logo.setLocation(650, 10);

		// ******** Setup capture data labels *********

		lblPacketVersion = new Label(shell, SWT.NONE);
		lblPacketVersion.setText("");
		lblPacketVersion.setSize(375, 14);
		lblPacketVersion.setLocation(100, 115 + macGUIShift);

		lblPayloadSize = new Label(shell, SWT.NONE);
		lblPayloadSize.setText("");
		lblPayloadSize.setSize(375, 15);
		lblPayloadSize.setLocation(100, 132 + macGUIShift);

		lblPacketsCap = new Label(shell, SWT.RIGHT);
		lblPacketsCap.setText("");
		lblPacketsCap.setSize(120, 20);
		lblPacketsCap.setLocation(400, 65);

		lblPackets = new Label(shell, SWT.CENTER);
		FontData packetsFontData = lblPackets.getFont().getFontData()[0];
		packetsFontData.setHeight(12);
		packetsFontData.setStyle(SWT.BOLD);
		lblPackets.setFont(new Font(display, packetsFontData));
		lblPackets.setText("");
		lblPackets.setSize(80, 20);
		lblPackets.setLocation(540, 60);

		// ****** Setup Capture type Combo box *****

		lblCaptureType = new Label(shell, SWT.RIGHT);
		lblCaptureType.setText("Capture Type:");
		lblCaptureType.setSize(80, 20);
		lblCaptureType.setLocation(437, 96);

		cboCaptureType = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		cboCaptureType.setSize(110, 40);
		cboCaptureType.setLocation(525, 90);
		// The order of these three items fixes the meaning of the BOTH, CDP and LLDP index
		// constants used by Start and decodePacket.
		cboCaptureType.add("CDP & LLDP");
		cboCaptureType.add("CDP Only");
		cboCaptureType.add("LLDP Only");
		// Defaults to capturing both protocols.
		cboCaptureType.select(0);

		// ******** Text Information *****

		lblInformation = new Label(shell, SWT.WRAP);
		String info = "By default all Cisco devices transmit a CDP Packet every 60 seconds. LLDP devices transmit "
				+ "every 15 minutes, hence after clicking Start you may have to wait up to 15 minutes for a response. ";
		lblInformation.setText(info);
		lblInformation.setSize(330, 70);
		lblInformation.setLocation(10, 60);

		// ******** Setup decoded data fields ******* 
		
		Color txtBG = new Color(display, 255, 255, 255); // Yes this is
															// display

		Font txtFont = new Font(Display.getCurrent(), "Lucida Console", 9, SWT.NORMAL);

		// Each decoded field is a read-only Text with a white background, so the user can select
		// and copy values. The vertical position includes macGUIShift.
		lblDeviceID = new Label(shell, SWT.RIGHT);
		lblDeviceID.setText("Device ID:");
		lblDeviceID.setSize(60, 20);
		lblDeviceID.setLocation(30, 152 + macGUIShift);

		txtDeviceID = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtDeviceID.setEditable(false);
		txtDeviceID.setBackground(txtBG);
		txtDeviceID.setFont(txtFont);
		txtDeviceID.setSize(200, 20);
		txtDeviceID.setLocation(95, 150 + macGUIShift);

		lblMAC = new Label(shell, SWT.RIGHT);
		lblMAC.setText("MAC:"); 
		lblMAC.setSize(33, 20);
		lblMAC.setLocation(297, 152 + macGUIShift);

		txtMAC = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtMAC.setEditable(false);
		txtMAC.setBackground(txtBG);
		txtMAC.setFont(txtFont);
		txtMAC.setSize(130, 20);
		txtMAC.setLocation(330, 150 + macGUIShift);
		
		lblIPaddrInfo = new Label(shell, SWT.NONE);
		lblIPaddrInfo.setText("IP Address Info:");
		lblIPaddrInfo.setSize(90, 20);
		lblIPaddrInfo.setLocation(2, 182 + macGUIShift);

		// The longer values (address list, software, capabilities, additional info) use multi-line
		// wrapping boxes with a vertical scroll bar.
		txtIPaddrInfo = new Text(shell,
				SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		txtIPaddrInfo.setEditable(false);
		txtIPaddrInfo.setBackground(txtBG);
		txtIPaddrInfo.setFont(txtFont);
		txtIPaddrInfo.setSize(365, 110);
		txtIPaddrInfo.setLocation(95, 180 + macGUIShift);

		lblPlatform = new Label(shell, SWT.RIGHT);
		lblPlatform.setText("Platform:");
		lblPlatform.setSize(80, 20);
		lblPlatform.setLocation(460, 152 + macGUIShift);

		txtPlatform = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtPlatform.setEditable(false);
		txtPlatform.setBackground(txtBG);
		txtPlatform.setFont(txtFont);
		txtPlatform.setSize(225, 20);
		txtPlatform.setLocation(545, 150 + macGUIShift);

		lblVTPDomain = new Label(shell, SWT.RIGHT);
		lblVTPDomain.setText("VTP Domain:");
		lblVTPDomain.setSize(92, 20);
		lblVTPDomain.setLocation(448, 182 + macGUIShift);

		txtVTPDomain = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtVTPDomain.setEditable(false);
		txtVTPDomain.setBackground(txtBG);
		txtVTPDomain.setFont(txtFont);
		txtVTPDomain.setSize(225, 20);
		txtVTPDomain.setLocation(545, 180 + macGUIShift);

		lblPortID = new Label(shell, SWT.RIGHT);
		lblPortID.setText("Port ID:");
		lblPortID.setSize(45, 20);
		lblPortID.setLocation(495, 212 + macGUIShift);

		txtPortID = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtPortID.setEditable(false);
		txtPortID.setBackground(txtBG);
		txtPortID.setFont(txtFont);
		txtPortID.setSize(225, 20);
		txtPortID.setLocation(545, 210 + macGUIShift);

		lblDuplex = new Label(shell, SWT.RIGHT);
		lblDuplex.setText("Duplex:");
		lblDuplex.setSize(45, 20);
		lblDuplex.setLocation(495, 242 + macGUIShift);

		txtDuplex = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtDuplex.setEditable(false);
		txtDuplex.setBackground(txtBG);
		txtDuplex.setFont(txtFont);
		txtDuplex.setSize(90, 20);
		txtDuplex.setLocation(545, 240 + macGUIShift);

		lblTTL = new Label(shell, SWT.RIGHT);
		lblTTL.setText("TTL:");
		lblTTL.setSize(30, 20);
		lblTTL.setLocation(510, 272 + macGUIShift);

		txtTTL = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtTTL.setEditable(false);
		txtTTL.setBackground(txtBG);
		txtTTL.setFont(txtFont);
		txtTTL.setSize(45, 20);
		txtTTL.setLocation(545, 270 + macGUIShift);

		lblNativeVLAN = new Label(shell, SWT.RIGHT);
		lblNativeVLAN.setText("Native VLAN:");
		lblNativeVLAN.setSize(75, 20);
		lblNativeVLAN.setLocation(640, 242 + macGUIShift);

		txtNativeVLAN = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtNativeVLAN.setEditable(false);
		txtNativeVLAN.setBackground(txtBG);
		txtNativeVLAN.setFont(txtFont);
		txtNativeVLAN.setSize(50, 20);
		txtNativeVLAN.setLocation(720, 240 + macGUIShift);

		lblAuxVLAN = new Label(shell, SWT.RIGHT);
		lblAuxVLAN.setText("Auxiliary / VoIP VLAN:");
		lblAuxVLAN.setSize(125, 20);
		lblAuxVLAN.setLocation(592, 272 + macGUIShift);

		txtAuxVLAN = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtAuxVLAN.setEditable(false);
		txtAuxVLAN.setBackground(txtBG);
		txtAuxVLAN.setFont(txtFont);
		txtAuxVLAN.setSize(50, 20);
		txtAuxVLAN.setLocation(720, 270 + macGUIShift);

		lblSoftwareVer = new Label(shell, SWT.RIGHT);
		lblSoftwareVer.setText("Software Ver:");
		lblSoftwareVer.setSize(80, 20);
		lblSoftwareVer.setLocation(10, 300 + macGUIShift);

		txtSoftwareVer = new Text(shell,
				SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		txtSoftwareVer.setEditable(false);
		txtSoftwareVer.setBackground(txtBG);
		txtSoftwareVer.setFont(txtFont);
		txtSoftwareVer.setSize(675, 80);
		txtSoftwareVer.setLocation(95, 300 + macGUIShift);

		lblCapabilities = new Label(shell, SWT.RIGHT);
		lblCapabilities.setText("Capabilities:");
		lblCapabilities.setSize(70, 20);
		lblCapabilities.setLocation(20, 390 + macGUIShift);

		txtCapabilities = new Text(shell,
				SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		txtCapabilities.setEditable(false);
		txtCapabilities.setBackground(txtBG);
		txtCapabilities.setFont(txtFont);
		txtCapabilities.setSize(675, 80);
		txtCapabilities.setLocation(95, 390 + macGUIShift);

		lblAdditionalInfo = new Label(shell, SWT.RIGHT);
		lblAdditionalInfo.setText("Additional Info:\r\n(Inc Unknowns)");
		lblAdditionalInfo.setSize(90, 40);
		lblAdditionalInfo.setLocation(0, 480 + macGUIShift);

		txtAdditionalInfo = new Text(shell,
				SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		txtAdditionalInfo.setEditable(false);
		txtAdditionalInfo.setBackground(txtBG);
		txtAdditionalInfo.setFont(txtFont);
		txtAdditionalInfo.setSize(675, 110);
		txtAdditionalInfo.setLocation(95, 480 + macGUIShift);

		// ******** Footer link **********

		emailLink = new StyledText(shell, SWT.READ_ONLY);
		emailLink.setText("Created By Jordan Sample");
		emailLink.setSize(160, 20);
		emailLink.setLocation(610, 593 + macGUIShift);

		// Clicking the footer asks the platform to open a mailto link through Program.launch,
		// which hands it to the default mail handler.
		emailLink.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				log.info("Contact URL MouseListener Clicked");
				Program.launch(
						"mailto:contact@mail.example?Subject=UNCLE CDP/LLDP Analysis Tool");
			}
		});

		// The colour and hand cursor make the StyledText look like a hyperlink; the paint listener
		// below adds the underline.
		Color linkColour = new Color(Display.getCurrent(), 15, 135, 248);
		emailLink.setForeground(linkColour);
		emailLink.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		Cursor linkCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_HAND);
		emailLink.setCursor(linkCursor);

		// Underline the link text
		emailLink.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				// Draws the underline 14 pixels down. It is 140 pixels long, or 160 on macOS where
				// macGUIShift is 20.
				int endPosition = 140 + macGUIShift;
				e.gc.drawLine(0, 14, endPosition, 14);
			}
		});

		// ******* End of GUI Section *********

		getNetworkInterfaces();

		// Open the window
		try {
			// Standard SWT loop: readAndDispatch returns false when the queue is empty, and sleep
			// then blocks until another event arrives.
			shell.open();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			display.dispose();
		} catch (Exception e) {
			System.out.println("Exception: " + e.getLocalizedMessage());
		}

		log.info("Finished!");
		// System.exit also ends any capture thread and the Timer thread. Both are created as
		// non-daemon threads, so they would otherwise keep the JVM alive after the window is gone.
		System.exit(0);
	}

	/**
	 * Queued with asyncExec, so it runs on the display thread after the current event finishes. It
	 * ends the process directly, asking first only while a capture is running; answering No leaves
	 * everything as it was.
	 */
	public static void doClose() {
		log.info("doClose");
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (timerRunning) {
					MessageBox message = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					message.setMessage("Do you really want to exit while the capture is running?");
					message.setText("Exit Application");
					if (message.open() == SWT.YES) {
						log.info("Exit Confirmed, closing app.");
						System.exit(0);
					}
				} else {
					log.info("Exit chosen, closing app.");
					System.exit(0);
				}
			}
		});
	}

	/**
	 * syncExec blocks the calling thread until the About box is dismissed; on the display thread
	 * it runs immediately.
	 */
	public static void doAbout() {
		log.info("doAbout");
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// display about infomation to the user
				MessageBox aboutBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				aboutBox.setMessage("This Application was created by Jordan Sample" + "\r\n\r\n"
						+ "Comments / Bugs / Suggestions to:\r\n\r\n" + "contact@mail.example");
				aboutBox.setText("UNCLE About");
				aboutBox.open();
			}
		});
	}

	/**
	 * Fills cboInterface for the current platform and preselects the saved interface. It uses
	 * cboInterface, start and lblInterfaceMAC, so it must run after those widgets are built and
	 * before the shell opens.
	 */
	static void getNetworkInterfaces() {
		log.info("Get a list of network devices on this system and populate the combo");

		if (osName.contains("mac")) {
			try {
				nets = NetworkInterface.getNetworkInterfaces();
				// Interfaces whose display name contains "virtual" or "0000" (ignoring case) are
				// left out of the list.
				for (NetworkInterface netint : Collections.list(nets)) {
					if (!netint.getDisplayName().toLowerCase().contains("virtual")
							&& !netint.getDisplayName().toLowerCase().contains("0000")) {
						cboInterface.add(netint.getName() + " - " + netint.getDisplayName());
						log.info("Name: " + netint.getName() + " - " + netint.getDisplayName());
					}
				}
			} catch (SocketException e) {
				log.error("SocketException Occured: " + e.getLocalizedMessage());
			}
		} else if (osName.contains("win")) {
			// --------------------------------------------------------------
			// First get a list of devices on this system
			// --------------------------------------------------------------

			try {
				// Asks jNetPcap to fill alldevs with the capture devices; errbuf receives any
				// error text.
				alldevs = new ArrayList<PcapIf>(); // Will be filled with NICs
				StringBuilder errbuf = new StringBuilder(); // For any error
															// msgs

				int findResult = Pcap.findAllDevs(alldevs, errbuf);
				log.info("Got List Of Devices: " + findResult);

				// An empty or failed device list shows the error box and ends the process. The
				// return after System.exit is never reached.
				if (findResult == Pcap.NOT_OK || alldevs.isEmpty()) {
					log.info("Can't read list of devices, error is: " + errbuf.toString());
					log.info("OOOOOPS No WinPCAP?");

					MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					messageBox.setMessage("It appears you may not have WinPCAP installed this is" + "\r\n"
							+ "a pre-requisite for UNCLE. WinPCAP is avaliable from" + "\r\n"
							+ "the internal SCCM Software Mall or from:" + "\r\n" + "\r\n"
							+ "http://www.winpcap.org/install/default.htm" + "\r\n" + "\r\n"
							+ "After WinPCAP is installed this error should disapear." + "\r\n" + "\r\n"
							+ "Click OK to close this program");
					messageBox.setText("UNCLE Error");
					messageBox.open();
					System.exit(0);
					return;
				}
			} catch (Exception e) {
				// Any other exception is only logged. The loop below then lists whatever alldevs
				// already holds, possibly nothing.
				log.error("Error while enumerating devices: " + e.getLocalizedMessage());
			}

			// -------------------------------------------------------------
			// List the devices found and populate the GUI drop down
			// -------------------------------------------------------------

			log.info("Network devices found:");
			int i = 0;
			// Every device adds exactly one combo item: the friendly name on success, or the raw
			// device name if the lookup throws. This keeps combo indexes aligned with alldevs.
			for (PcapIf device : alldevs) {
				try {
					log.info("HardwareID: " + device.getName());
					// Removing the driver prefix from the device name leaves the adapter
					// identifier. That identifier is the registry subkey whose Connection key
					// holds the user-visible Name value.
					String hwid = device.getName().replace("\\Device\\NPF_", "");
					String nicName = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
							"SYSTEM\\CurrentControlSet\\Control\\Network\\{4D36E972-E325-11CE-BFC1-08002BE10318}\\"
									+ hwid + "\\Connection",
							"Name");
					log.info("#" + i++ + ": " + device.getName() + " " + nicName + " [" + device.getDescription() + "]");
					cboInterface.add(nicName + " - " + device.getDescription());
				} catch (Exception e) {
					log.error("Exception Occured: " + e.getLocalizedMessage());
					cboInterface.add(device.getName() + " - " + device.getDescription());
				}
			}
		} // End of Windows Check

		// With no usable interface, Start is disabled and the message is shown as the combo's
		// text.
		if (cboInterface.getItemCount() == 0) {
			log.warn("No Network Interfaces Found!");
			start.setEnabled(false);
			cboInterface.setText("No Network Interfaces Found!");
		} else {
			log.info("Interface Count: " + cboInterface.getItemCount());
			log.info("Attempting to set Default Interface to: " + defaultInterface);

			// If the selected NIC is no longer available - select the first
			if (cboInterface.getItemCount() <= defaultInterface || defaultInterface == -1) {
				defaultInterface = 0;
			}

			// Select the NIC
			cboInterface.select(defaultInterface);
			getIntefaceMAC();
			start.setFocus();
		}
	}

	/**
	 * Reads the hardware address of the selected interface and shows it as upper-case,
	 * colon-separated hex. If the address is missing or not 6 bytes long, the label is set to an
	 * empty string.
	 */
	private static void getIntefaceMAC() {
		int int_id = cboInterface.getSelectionIndex();
		byte[] ifac = null;

		if (osName.contains("mac")) {
			try {
				// The macOS lookup is by the interface name before " - " in the combo item,
				// matching how getNetworkInterfaces built it.
				ifac = NetworkInterface.getByName(cboInterface.getItem(int_id).substring(0,
						cboInterface.getItem(int_id).indexOf(" - "))).getHardwareAddress();
			} catch (SocketException e) {
				log.error("getInterfaceMAC Exception: " + e.getLocalizedMessage());
			}
		} else if (osName.contains("win")) {
			try {
				ifac = alldevs.get(int_id).getHardwareAddress();
			} catch (IOException e) {
				log.error("getInterfaceMAC Exception: " + e.getLocalizedMessage());
			}
		}

		String sMAC = "";

		// Masking with 0xFF turns a signed byte such as -1 into 255 before hex conversion. For
		// example, bytes 0x0A and 0xFF become "0A" and "FF", with a zero added in front of single
		// digits.
		if (ifac != null && ifac.length == 6) {
			for (int i = 0; i < 6; i++) {
				String sHex = Integer.toHexString(ifac[i] & 0xFF).toUpperCase();
				sMAC += (sHex.length() == 1 ? "0" + sHex : sHex);
				if (i < 5)
					sMAC += ":";
			}
		}

		lblInterfaceMAC.setText(sMAC);
		log.info("Current Interface MAC: " + sMAC);

	}

	/**
	 * Parses packet as CDP or LLDP according to its header bytes and the chosen capture type, then
	 * shows the result. The parse runs through syncExec, which executes immediately on the display
	 * thread or blocks any other thread until it is done, because it reads cboCaptureType and may
	 * open dialogs.
	 */
	static void decodePacket() {
		try {
			// The raw frame is first copied to tmp.cdp in the working directory, the file named in
			// the unknown-packet message. A failure to write it is only logged.
			saveCDPPacket(workingDirectory + File.separatorChar + "tmp.cdp");
		} catch (IOException e) {
			log.info("Unable to save temporary packet: " + e.getLocalizedMessage());
		}

		// The fields are cleared before parsing because several TLV handlers append to them with
		// += and Capabilities is built by prepending.
		DeviceID = "";
		MAC = "";
		IPaddrInfo = "";
		SoftwareVer = "";
		Capabilities = "";
		AdditionalInfo = "";
		Platform = "";
		VTPDomain = "";
		PortID = "";
		Duplex = "";
		NativeVLAN = "";
		AuxVLAN = "";
		log.info("Full Packet Byte Length: " + packet.length);

		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// Check if its a CDP Packet
				if (packet.length > 25 && (packet[20] & 0xFF) == 32 && (packet[21] & 0xFF) == 0
						&& (cboCaptureType.getSelectionIndex() == BOTH || cboCaptureType.getSelectionIndex() == CDP)) {
					// A frame counts as CDP only if it is longer than 25 bytes, bytes 20–21 are
					// 0x20 0x00 (the SNAP protocol value used in the tcpdump filter), and the
					// capture type allows CDP.
					log.info("**** FOUND CDP PACKET ****");

					packetType = CDP;

					// The source MAC is bytes 6–11, formatted the same way as the interface MAC.
					for (int k = 6; k < 12; k++) {

						String sHex = Integer.toHexString(packet[k] & 0xFF).toUpperCase();

						MAC += (sHex.length() == 1 ? "0" + sHex : sHex);

						if (k < 11) {
							MAC += ":";
						}
					}
					log.info("MAC: " + MAC);

					String sLenMSB = "";

					// Payload length is big-endian in bytes 12–13; for example 0x01 0x2C gives
					// "012C", which parses to 300.
					for (int k = 12; k < 14; k++) {
						String sHex = Integer.toHexString(packet[k] & 0xFF).toUpperCase();
						sLenMSB += (sHex.length() == 1 ? "0" + sHex : sHex);
					}

					log.info("PayloadSize: " + Integer.parseInt(sLenMSB, 16));
					payloadSize = Integer.parseInt(sLenMSB, 16);

					// The version is byte 22 and the TTL is byte 23, both read as unsigned values.
					cdpVersion = packet[22] & 0xFF;

					TTL = "" + (packet[23] & 0xFF);
					log.info("TTL: " + TTL);

					// The frame is cut short of the payload its length field gives
					if (payloadSize + 14 > packet.length) {
						// The payload is counted from byte 14, so a 300-byte payload needs a frame
						// of at least 314 bytes.
						log.info("Houston we have a problem!");
						MessageBox errorDialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						errorDialog.setMessage("An error occured, the CDP Payload looks to be corrupt");
						errorDialog.setText("UNCLE Error");
						errorDialog.open();
						// This return only leaves the Runnable. decodePacket then still runs the
						// vendor lookup and updateGUI with the MAC and TTL already set.
						return;
					}

					// Starting here in the first TLV relating to CDP data
					int counter = 26;

					// Each pass reads one TLV: a two-byte type, then a two-byte length that
					// includes those four header bytes. Example: a TLV at 26 with length 12 has
					// its value at bytes 30–37, and the next TLV starts at 38.
					while (counter < payloadSize + 13) {

						String sTypeMSB = "";

						for (int k = 0; k < 2; k++) {
							String sHex = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
							sTypeMSB += (sHex.length() == 1 ? "0" + sHex : sHex);
						}

						int type = Integer.parseInt(sTypeMSB, 16);

						String sValLengthMSB = "";

						for (int k = 2; k < 4; k++) {
							String sHex = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
							sValLengthMSB += (sHex.length() == 1 ? "0" + sHex : sHex);
						}

						int lengthVal = Integer.parseInt(sValLengthMSB, 16);

						// Houston we have a problem!
						if (lengthVal > payloadSize || lengthVal < 4) {
							// A length under 4 would not even cover the header and would leave
							// counter where it is; a length over the payload size cannot fit.
							// Either way parsing stops with an error dialog.
							log.info("Houston we have a problem!");
							MessageBox errorDialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							errorDialog.setMessage("An error occured, the CDP Payload looks to be corrupt");
							errorDialog.setText("UNCLE Error");
							errorDialog.open();
							return;
						}

						String sValue = "";

						// Extract the Value from the packet
						for (int k = counter + 4; k < lengthVal + counter; k++) {
							// Each byte is cast to a char with the same code point (0–255), so
							// text values are read byte by byte without any charset decoding.
							sValue += (char) (packet[k] & 0xFF);
						}
						// These scratch strings are reused by every case below to build hex and
						// dotted values.
						String sTLVName = "", temp = "", t2 = "";

						log.info("Type: " + type + " - Length: " + lengthVal + " - Value: " + sValue);

						// Types handled explicitly are filed into the named fields or appended to
						// AdditionalInfo. Any other type goes to the default branch, which shows
						// it in both hex and ASCII.
						switch (type) {
						case 1:
							DeviceID = sValue;
							break;
						case 2:
							// Address TLV layout: a 4-byte address count at offsets 4–7, then
							// entries starting at offset 8. Each entry has a protocol type, a
							// protocol length, the protocol bytes, an address length and the
							// address bytes.
							t2 = "";
							for (int k = 4; k < 8; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							int numIPs = Integer.parseInt(t2, 16);
							int lPos = 8;

							// A TLV of 8 bytes or fewer holds only the count, so no entries are
							// read.
							if (lengthVal > 8) {
								for (int k = 1; k < numIPs + 1; k++) {
									t2 = "";
									IPaddrInfo += "Address No. " + k + "\r\n" + "     Protocol: "
											+ (packet[counter + lPos] & 0xFF) + "\r\n" + " Protocol Len: "
											+ (packet[counter + lPos + 1] & 0xFF) + "\r\n";
									// After this step lPos points at the protocol-length byte, and
									// that many following bytes are read as one hex string.
									lPos++;
									for (int p = 1; p < (packet[counter + lPos] & 0xFF) + 1; p++) {
										temp = Integer.toHexString(packet[counter + lPos + p] & 0xFF).toUpperCase();
										t2 += (temp.length() == 1 ? "0" + temp : temp);
									}
									// For example, a single protocol byte 0xCC gives "CC", which
									// is 204 and picks up the first label below; unmatched values
									// are shown as bare hex.
									int protType = Integer.parseInt(t2, 16);

									switch (protType) {
									case 204:
										t2 += " - IP (Protocol Type 3D 1)";
										break;
									case 129:
										t2 += " - ISO CLNS (Protocol Type 3D 1)";
										break;
									}
									IPaddrInfo += " Protocol Val: " + t2;
									// Moves past the length byte, the protocol bytes and one more
									// byte, so that the next read is the address length.
									lPos += (packet[counter + lPos] & 0xFF) + 2;

									IPaddrInfo += "\r\n" + "  Address Len: " + (packet[counter + lPos] & 0xFF)
											+ "\r\n" + "      Address: ";

									for (int p = 1; p < (packet[counter + lPos] & 0xFF) + 1; p++) {
										IPaddrInfo += (packet[counter + lPos + p] & 0xFF);
										if (p < 4)
											IPaddrInfo += ".";
									}
									// Steps past the length byte and the address so that lPos
									// points at the next entry.
									lPos += (packet[counter + lPos] & 0xFF) + 1;
									IPaddrInfo += "\r\n\r\n";
								}
							}
							break;
						case 3:
							PortID = sValue;
							break;
						case 4:
							t2 = "";
							// All value bytes after the header are joined as hex and parsed as one
							// number.
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							// If the value is empty, the parse throws and capBits stays 0, so no
							// capability lines are produced.
							int capBits = 0;
							try {
								capBits = Integer.parseInt(t2, 16);
							} catch (Exception e) {
								log.info("Exception Thrown Converting to INT: " + t2);
							}
							// Bits are tested highest first by subtracting each one, and each
							// matching line is prepended. Example: 0x29 (41) matches 32, then 8,
							// then 1, so the final text lists 0x01, 0x08 and 0x20 in that order.
							if (capBits - 64 >= 0) {
								capBits -= 64;
								Capabilities = "0x40 - Provides level 1 functionality." + "\r\n" + Capabilities;
							}
							if (capBits - 32 >= 0) {
								capBits -= 32;
								Capabilities = "0x20 - The bridge or switch does not forward IGMP Report "
										+ "packets on non-router ports." + "\r\n" + Capabilities;
							}
							if (capBits - 16 >= 0) {
								capBits -= 16;
								Capabilities = "0x10 - Sends and receives packets for at least one "
										+ "network layer protocol." + "\r\n" + Capabilities;
							}
							if (capBits - 8 >= 0) {
								capBits -= 8;
								Capabilities = "0x08 - Performs level 2 switching." + "\r\n" + Capabilities;
							}
							if (capBits - 4 >= 0) {
								capBits -= 4;
								Capabilities = "0x04 - Performs level 2 source-route bridging." + "\r\n"
										+ Capabilities;
							}
							if (capBits - 2 >= 0) {
								capBits -= 2;
								Capabilities = "0x02 - Performs level 2 transparent bridging." + "\r\n"
										+ Capabilities;
							}
							if (capBits - 1 >= 0) {
								Capabilities = "0x01 - Performs level 3 routing for at least one "
										+ "network layer protocol." + "\r\n" + Capabilities;
							}
							break;
						case 5:
							SoftwareVer = sValue;
							break;
						case 6:
							// Only the lower-case form of the vendor word in the platform string
							// is capitalised; the rest of the value is shown as received.
							if (sValue.contains("cisco")) {
								sValue = sValue.replace("cisco", "Cisco");
							}
							Platform = sValue;
							break;
						case 7:
							// Only the first value byte is shown, as unpadded hex.
							temp = Integer.toHexString(packet[counter + 4] & 0xFF).toUpperCase();
							AdditionalInfo += "Prefixes: 0x" + temp + "\r\n" + "\r\n";
							break;

						case 8:
							// This TLV carries a 3-byte OUI at offsets 4–6 and a 2-byte protocol
							// ID at offsets 7–8, each read as one big-endian number.
							String OUI = "";
							String PROTOCOL = "";

							temp = "";
							for (int k = 4; k < 7; k++) {
								sTLVName = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								temp += (sTLVName.length() == 1 ? "0" + sTLVName : sTLVName);
							}
							int iOUI = Integer.parseInt(temp, 16);

							temp = "";
							for (int k = 7; k < 9; k++) {
								sTLVName = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								temp += (sTLVName.length() == 1 ? "0" + sTLVName : sTLVName);
							}
							int iPROTOCOL = Integer.parseInt(temp, 16);

							log.info("OUI: " + iOUI + " - Proto: " + iPROTOCOL);

							// Only the single OUI tested here gets a named decode. With that OUI
							// but a different protocol ID nothing is appended, because the break
							// below leaves the switch in both cases.
							if (iOUI == 12) {
								OUI = "Cisco";

								// HAVE CISCO OUI!!!
								if (iPROTOCOL == 274) {
									PROTOCOL = "Cluster Management";
									AdditionalInfo += "       Protocol Hello: " + OUI + " - " + PROTOCOL + "\r\n";

									temp = "";
									// Offsets 9–12 and 13–16 are printed as dotted decimal
									// addresses.
									for (int k = 9; k < 13; k++) {
										temp += (packet[counter + k] & 0xFF);
										if (k < 12)
											temp += ".";
									}

									AdditionalInfo += "    Cluster Master IP: " + temp + "\r\n";

									temp = "";
									for (int k = 13; k < 17; k++) {
										temp += (packet[counter + k] & 0xFF);
										if (k < 16)
											temp += ".";
									}

									AdditionalInfo += "  Cluster Master MASK: " + temp + "\r\n";

									// Offsets 17–20 are printed as single unsigned bytes.
									AdditionalInfo += "              Version: " + (packet[counter + 17] & 0xFF) + "\r\n";
									AdditionalInfo += "          Sub Version: " + (packet[counter + 18] & 0xFF) + "\r\n";
									AdditionalInfo += "               Status: " + (packet[counter + 19] & 0xFF) + "\r\n";
									AdditionalInfo += "              UNKNOWN: " + (packet[counter + 20] & 0xFF) + "\r\n";

									temp = "";
									// Offsets 21–26 and 27–32 are formatted as colon-separated MAC
									// addresses.
									for (int k = 21; k < 27; k++) {
										sTLVName = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
										temp += (sTLVName.length() == 1 ? "0" + sTLVName : sTLVName);
										if (k < 26)
											temp += ":";
									}

									AdditionalInfo += "Cluster Commander MAC: " + temp + "\r\n";

									temp = "";
									for (int k = 27; k < 33; k++) {
										sTLVName = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
										temp += (sTLVName.length() == 1 ? "0" + sTLVName : sTLVName);
										if (k < 32)
											temp += ":";
									}

									AdditionalInfo += "         Switches MAC: " + temp + "\r\n";

									AdditionalInfo += "              UNKNOWN: " + (packet[counter + 33] & 0xFF) + "\r\n";

									temp = "";
									// The value from offset 33 to the end of the TLV is parsed as
									// one big-endian number.
									for (int k = 33; k < lengthVal; k++) {
										sTLVName = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
										temp += (sTLVName.length() == 1 ? "0" + sTLVName : sTLVName);
									}

									AdditionalInfo += "      Management VLAN: " + Integer.parseInt(temp, 16) + "\r\n";
								}

								break;
							}

							// Any other OUI reaches here and is reported with its raw numeric OUI
							// and protocol ID.
							OUI = "Unknown OUI (" + iOUI + ")";
							PROTOCOL = "Unknown ProtocolID (" + iPROTOCOL + ")";
							AdditionalInfo += "Protocol Hello: " + OUI + " - " + PROTOCOL + "\r\n" + "\r\n";
							break;
						case 9:
							VTPDomain = sValue;
							break;
						case 10:
							t2 = "";
							// The value bytes are read as one number, so 0x00 0x01 gives native
							// VLAN 1.
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							NativeVLAN = "" + Integer.parseInt(t2, 16);
							break;
						case 11:
							// A first value byte of 1 means full duplex; any other value is shown
							// as half duplex.
							if ((packet[counter + 4] & 0xFF) == 1)
								Duplex = "FULL DUPLEX";
							else
								Duplex = "HALF DUPLEX";
							break;
						case 14:
							t2 = "";
							// Reading starts at offset 5, so the first value byte is skipped
							// before the remaining bytes are parsed as the VLAN number.
							for (int k = 5; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							AuxVLAN = "" + Integer.parseInt(t2, 16);
							break;
						case 15:
							t2 = "";
							// Types 15 to 19 share one pattern: all value bytes are read as a
							// single big-endian number and appended as a labelled line.
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							AdditionalInfo += "VoIP VLAN Assignment: " + Integer.parseInt(t2, 16) + "\r\n" + "\r\n";
							break;
						case 16:
							t2 = "";
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							AdditionalInfo += "Power Consumption (mW): " + Integer.parseInt(t2, 16) + "\r\n" + "\r\n";
							break;
						case 17:
							t2 = "";
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							AdditionalInfo += "MTU (Max Transmission Unit): " + Integer.parseInt(t2, 16) + "\r\n"
									+ "\r\n";
							break;
						case 18:
							t2 = "";
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							AdditionalInfo += "      AVVID Trust Bitmap: " + Integer.parseInt(t2, 16) + "\r\n" + "\r\n";
							break;
						case 19:
							t2 = "";
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							AdditionalInfo += "AVVID Untrusted Port CoS: " + Integer.parseInt(t2, 16) + "\r\n" + "\r\n";
							break;
						case 20:
							AdditionalInfo += "System Name: " + sValue + "\r\n" + "\r\n";
							break;
						case 21:
							t2 = "";
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							// The object identifier is kept as raw hex and is not parsed.
							AdditionalInfo += "System Object ID (Not Decoded): " + t2 + "\r\n" + "\r\n";
							break;
						case 22:
							// Uses the same entry layout as the address TLV above, but the output
							// is appended to AdditionalInfo under a management heading for each
							// entry.
							t2 = "";
							for (int k = 4; k < 8; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								t2 += (temp.length() == 1 ? "0" + temp : temp);
							}
							int numMGMTAddrs = Integer.parseInt(t2, 16);
							int lPos2 = 8;

							if (lengthVal > 8) {
								for (int k = 1; k < numMGMTAddrs + 1; k++) {
									t2 = "";
									AdditionalInfo += "Management Addresses:\r\n" + "Address No. " + k + "\r\n"
											+ "     Protocol: " + (packet[counter + lPos2] & 0xFF) + "\r\n"
											+ " Protocol Len: " + (packet[counter + lPos2 + 1] & 0xFF) + "\r\n";
									lPos2++;
									for (int p = 1; p < (packet[counter + lPos2] & 0xFF) + 1; p++) {
										temp = Integer.toHexString(packet[counter + lPos2 + p] & 0xFF).toUpperCase();
										t2 += (temp.length() == 1 ? "0" + temp : temp);
									}

									int protType = Integer.parseInt(t2, 16);

									switch (protType) {
									case 204:
										t2 += " - IP (Protocol Type 3D 1)";
										break;
									case 129:
										t2 += " - ISO CLNS (Protocol Type 3D 1)";
										break;
									}

									AdditionalInfo += " Protocol Val: " + t2;

									lPos2 += (packet[counter + lPos2] & 0xFF) + 2;
									AdditionalInfo += "\r\n" + "  Address Len: " + (packet[counter + lPos2] & 0xFF)
											+ "\r\n" + "      Address: ";

									for (int p = 1; p < (packet[counter + lPos2] & 0xFF) + 1; p++) {
										AdditionalInfo += (packet[counter + lPos2 + p] & 0xFF);
										if (p < 4)
											AdditionalInfo += ".";
									}
									lPos2 += (packet[counter + lPos2] & 0xFF) + 1;
									AdditionalInfo += "\r\n" + "\r\n";
								}
							}

							break;
						case 23:
							AdditionalInfo += "Physical Location: " + sValue + "\r\n" + "\r\n";
							break;
						default:
							// The bytes cast to characters are kept in sTLVName, and sValue is
							// rebuilt as hex, so unknown TLVs are shown both ways.
							sTLVName = sValue;
							sValue = "";
							for (int k = 4; k < lengthVal; k++) {
								temp = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
								sValue += (temp.length() == 1 ? "0" + temp : temp);
							}
							AdditionalInfo += "UNKNOWN Type: " + type + " Length: " + lengthVal + " - Value: 0x"
									+ sValue + " - ASCII: " + sTLVName + "\r\n";
						}

						// The TLV length covers its own 4 byte header
						counter = counter + lengthVal;
					}

					// Check if its a LLDP Packet
				} else if (packet.length > 13 && (packet[12] & 0xFF) == 136 && (packet[13] & 0xFF) == 204
						&& (cboCaptureType.getSelectionIndex() == BOTH || cboCaptureType.getSelectionIndex() == LLDP)) {
					// This branch is reached only when the CDP test failed. It needs EtherType
					// 0x88CC in bytes 12–13 and a capture type that allows LLDP.
					log.info("**** FOUND LLDP PACKET ****");
					packetType = LLDP;
					MAC = "";

					// Source MAC
					for (int k = 6; k < 12; k++) {
						// The source MAC is formatted exactly as in the CDP branch, so the
						// 17-character vendor check also works for LLDP.
						String sHex = Integer.toHexString(packet[k] & 0xFF).toUpperCase();
						MAC += (sHex.length() == 1 ? "0" + sHex : sHex);
						if (k < 11)
							MAC += ":";
					}

					// 0-6 = destination MAC
					// 6-12 = source MAC
					// 12-14 = EtherType

					int counter = 14;

					// The header is two bytes holding a 7-bit type and a 9-bit length; TLVs start
					// at byte 14, right after the EtherType.
					String val = "";
					String typ = "";

					// Begin reading through packet
					while (counter + 1 < packet.length) {

						// First 7 Bits = Type
						// Next 9 Bits = Length

						typ = "";
						for (int k = 0; k < 2; k++) {
							String sHex = Integer.toHexString(packet[counter + k] & 0xFF).toUpperCase();
							typ += (sHex.length() == 1 ? "0" + sHex : sHex);
						}

						// hexToBinary drops leading zeros, so the result is padded to 16 bits. For
						// example 0x0206 gives "1000000110", padded to "0000001000000110": type
						// "0000001" = 1 and length "000000110" = 6.
						typ = hexToBinary(typ);

						while (typ.length() < 16) {
							typ = "0" + typ;
						}

						int tlvT = Integer.parseInt(typ.substring(0, 7), 2);
						int tlvL = Integer.parseInt(typ.substring(7, 16), 2);
						// pos is the first value byte. Each pass ends by moving counter past the
						// two header bytes and tlvL value bytes, whatever the type.
						int pos = counter + 2;
						String sTLVName = "", temp = "";

						// The TLV runs past the end of the frame
						if (pos + tlvL > packet.length) {
							// The TLV is rejected when its value would run past the end of the
							// frame, which keeps every read below within bounds.
							log.info("Houston we have a problem!");
							MessageBox errorDialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							errorDialog.setMessage("An error occured, the LLDP Payload looks to be corrupt");
							errorDialog.setText("UNCLE Error");
							errorDialog.open();
							return;
						}

						val = "";

						switch (tlvT) {
						case 1:
							sTLVName = "Chassis ID";
							// The first value byte is the subtype, which chooses how the rest of
							// the value is read.
							int subType = packet[counter + 2] & 0xFF;
							String subTypeDesc = "";

							switch (subType) {
							case 1:
								subTypeDesc = "entPhysicalAlias - Chassis";
								break;
							case 2:
								subTypeDesc = "ifAlias";
								break;
							case 3:
								subTypeDesc = "entPhysicalAlias - Port";
								break;
							case 4: // MAC Address
								subTypeDesc = "MAC Address";
								// Bytes after the subtype are shown as hex with a colon after each
								// of the first five; a 6-byte MAC comes with tlvL 7.
								for (int k = 1; k < tlvL; k++) {
									String sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
									val += (sHex.length() == 1 ? "0" + sHex : sHex);
									if (k < 6)
										val += ":";
								}
								// The chassis MAC is stored in IPaddrInfo and replaces any earlier
								// text there, so it appears in the IP Address Info box.
								IPaddrInfo = sTLVName + "\r\n" + subTypeDesc + ": " + val;
								break;
							case 5:
								subTypeDesc = "Management Address";
								break;
							default:
								subTypeDesc = "Unknown (" + subType + ")";
							}
							break;
						// Only the MAC, interface-name and locally-assigned subtypes are
						// displayed. The interface name goes into VTPDomain, which updateGUI
						// captions "Port Int Name" for LLDP.
						case 2: // Port ID
							sTLVName = "Port ID";
							subType = packet[counter + 2] & 0xFF;
							subTypeDesc = "";
							switch (subType) {
							case 1:
								subTypeDesc = "ifAlias - Port";
								break;
							case 2:
								subTypeDesc = "entPhysicalAlias - Port";
								break;
							case 3: // MAC Address
								subTypeDesc = "MAC Address";
								for (int k = 1; k < tlvL; k++) {
									String sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
									val += (sHex.length() == 1 ? "0" + sHex : sHex);
									if (k < 6)
										val += ":";
								}

								PortID = val;
								break;
							case 4:
								subTypeDesc = "Management Address - Port";
								break;
							case 5: // Port ID 5 = Interface Name
								subTypeDesc = "Interface Name";
								for (int k = pos + 1; k < tlvL + pos; k++) {
									val += (char) (packet[k] & 0xFF);
								}
								VTPDomain = val;
								break;
							case 7:
								subTypeDesc = "Locally Assigned";
								for (int k = pos + 1; k < tlvL + pos; k++) {
									val += (char) (packet[k] & 0xFF);
								}
								PortID = val;
								break;
							default:
								subTypeDesc = "Unknown (" + subType + ")";
							}
							break;
						case 3:
							sTLVName = "Time To Live";
							String sHex = "";
							// Value bytes are big-endian, so 0x00 0x78 gives a TTL of 120.
							for (int k = 0; k < tlvL; k++) {
								sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
								val += (sHex.length() == 1 ? "0" + sHex : sHex);
							}
							val = "" + Integer.parseInt(val, 16);
							TTL = val;
							break;
						case 4:
							sTLVName = "Port Description";
							log.info("Start: " + pos);
							log.info("Length: " + tlvL);
							// The port description is stored in DeviceID, which updateGUI captions
							// "Port Desc" for LLDP.
							for (int k = pos; k < tlvL + pos; k++) {
								val += (char) (packet[k] & 0xFF);
							}
							DeviceID = val;
							break;
						case 5:
							sTLVName = "System Name";
							// The system name goes into Platform and the system description into
							// SoftwareVer, matching the LLDP captions.
							for (int k = pos; k < tlvL + pos; k++) {
								val += (char) (packet[k] & 0xFF);
							}
							Platform = val;
							break;
						case 6:
							sTLVName = "System Description";
							for (int k = pos; k < tlvL + pos; k++) {
								val += (char) (packet[k] & 0xFF);
							}
							SoftwareVer = val;
							break;
						case 7:
							sTLVName = "System Capabilities";

							String scSys = "";

							// Two 16-bit fields follow: supported capabilities, then enabled
							// capabilities. Each supported bit becomes one line, marked Enabled
							// only when the same bit is still present in the enabled value.
							for (int k = 0; k < 2; k++) {
								sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
								scSys += (sHex.length() == 1 ? "0" + sHex : sHex);
							}

							int sysCap = Integer.parseInt(scSys, 16);

							String scEnab = "";

							for (int k = 2; k < 4; k++) {
								sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
								scEnab += (sHex.length() == 1 ? "0" + sHex : sHex);
							}

							int enabSysCap = Integer.parseInt(scEnab, 16);

							val = "Capabilities: 0x" + scSys + " - Enabled: 0x" + scEnab;

							String enabDis = "Disabled";

							// Example: supported 0x0014 and enabled 0x0010. The 16 bit leaves 4
							// and 0, so Router is Enabled; the 4 bit leaves 0 and fails the
							// enabled test, so Bridge is Disabled. Lines are prepended, so Bridge
							// is listed first.
							if (sysCap - 128 >= 0) {
								sysCap -= 128;
								enabDis = "Disabled";

								if (enabSysCap - 128 >= 0) {
									enabSysCap -= 128;
									enabDis = "Enabled";
								}
								Capabilities = "0x80 - Station Only Capable: " + enabDis + "\r\n" + Capabilities;
							}
							if (sysCap - 64 >= 0) {
								sysCap -= 64;
								enabDis = "Disabled";

								if (enabSysCap - 64 >= 0) {
									enabSysCap -= 64;
									enabDis = "Enabled";
								}
								Capabilities = "0x40 - DOCSIS cable device Capable: " + enabDis + "\r\n"
										+ Capabilities;
							}
							if (sysCap - 32 >= 0) {
								sysCap -= 32;
								enabDis = "Disabled";

								if (enabSysCap - 32 >= 0) {
									enabSysCap -= 32;
									enabDis = "Enabled";
								}
								Capabilities = "0x20 - Telephone Capable: " + enabDis + "\r\n" + Capabilities;
							}
							if (sysCap - 16 >= 0) {
								sysCap -= 16;
								enabDis = "Disabled";

								if (enabSysCap - 16 >= 0) {
									enabSysCap -= 16;
									enabDis = "Enabled";
								}
								Capabilities = "0x10 - Router Capable: " + enabDis + "\r\n" + Capabilities;
							}
							if (sysCap - 8 >= 0) {
								sysCap -= 8;
								enabDis = "Disabled";

								if (enabSysCap - 8 >= 0) {
									enabSysCap -= 8;
									enabDis = "Enabled";
								}
								Capabilities = "0x08 - WLAN Access Point Capable: " + enabDis + "\r\n" + Capabilities;
							}
							if (sysCap - 4 >= 0) {
								sysCap -= 4;
								enabDis = "Disabled";

								if (enabSysCap - 4 >= 0) {
									enabSysCap -= 4;
									enabDis = "Enabled";
								}
								Capabilities = "0x04 - Bridge Capable: " + enabDis + "\r\n" + Capabilities;
							}
							if (sysCap - 2 >= 0) {
								sysCap -= 2;
								enabDis = "Disabled";

								if (enabSysCap - 2 >= 0) {
									enabSysCap -= 2;
									enabDis = "Enabled";
								}
								Capabilities = "0x02 - Repeater Capable: " + enabDis + "\r\n" + Capabilities;
							}
							if (sysCap - 1 >= 0) {
								enabDis = "Disabled";

								if (enabSysCap - 1 >= 0) {
									enabSysCap -= 1;
									enabDis = "Enabled";
								}
								Capabilities = "0x01 - Other Capable: " + enabDis + "\r\n" + Capabilities;
							}
							break;
						case 8:
							sTLVName = "Management Address";
							// The first value byte is the length of the subtype plus address, and
							// the next byte is the address subtype. For example, length 5 with
							// subtype 1 means four address bytes.
							int mgmAddrLen = packet[pos] & 0xFF;
							int mgmAddrType = packet[pos + 1] & 0xFF;

							String mgmAddrSubType = "";

							switch (mgmAddrType) {
							case 1:
								mgmAddrSubType = "IPv4";
								break;
							default:
								mgmAddrSubType = "Unknown: " + mgmAddrType;
							}

							AdditionalInfo += sTLVName + ":\r\n" + "            Address Len: " + mgmAddrLen
									+ "\r\n" + "        Address Subtype: " + mgmAddrSubType;

							AdditionalInfo += "\r\n" + "                Address: ";

							// Address bytes start at pos + 2 and are written in dotted decimal.
							for (int p = 1; p < mgmAddrLen; p++) {
								AdditionalInfo += (packet[pos + p + 1] & 0xFF);
								if (p < 4)
									AdditionalInfo += ".";
							}

							// The byte right after the address is the interface numbering subtype.
							int mgmAddrIntType = packet[pos + mgmAddrLen + 1] & 0xFF;
							switch (mgmAddrIntType) {
							case 2:
								mgmAddrSubType = "ifIndex";
								AdditionalInfo += "\r\n" + "      Interface Type: " + mgmAddrSubType + "\r\n";
								break;
							default:
								mgmAddrSubType = "Unknown: " + mgmAddrIntType;
								AdditionalInfo += "\r\n" + "      Interface Type: " + mgmAddrSubType + "\r\n";
							}

							AdditionalInfo += "\r\n" + "\r\n";
							break;
						case 127:
							sTLVName = "Org Specific";
							val = "";
							String OUINoHex = "";
							temp = "";
							// An organisation-specific TLV starts with a 3-byte OUI and a one-byte
							// subtype; the payload begins at offset 4.
							for (int k = 0; k < 3; k++) {
								temp = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
								OUINoHex += (temp.length() == 1 ? "0" + temp : temp);
							}
							int OUINo = Integer.parseInt(OUINoHex, 16);
							int sub = packet[pos + 3] & 0xFF;
							subTypeDesc = "";
							String sOrgName = "";

							switch (OUINo) {
							case 4623:
								sOrgName = "IEEE 802.3";
								switch (sub) {
								case 3:
									subTypeDesc = "Link Aggregation";
									// The status byte selects a text; the four bytes that follow
									// are read as the aggregated port ID.
									int agrOK = packet[pos + 4];
									String agrOKDesc = "";
									switch (agrOK) {
									case 0:
										agrOKDesc = "Link Aggregation NOT Supported and NOT Enabled (0x00)";
										break;
									case 1:
										agrOKDesc = "Link Aggregation Supported but NOT Enabled (0x01)";
										break;
									case 3:
										agrOKDesc = "Link Aggregation Supported and Enabled (0x03)";
										break;
									default:
										agrOKDesc = "Link Aggregation Support Unknown (Value: " + agrOK + ")";
									}

									String portID = "";
									for (int k = 5; k < 9; k++) {
										sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
										portID += (sHex.length() == 1 ? "0" + sHex : sHex);
									}
									int pid = Integer.parseInt(portID, 16);

									val = agrOKDesc + ": PortID: " + pid;
									break;
								case 4:
									subTypeDesc = "Maximum Frame Size";
									String mfsVal = "";
									// Two bytes, big-endian; for example 0x05 0xEE gives 1518.
									for (int k = 4; k < 6; k++) {
										sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
										mfsVal += (sHex.length() == 1 ? "0" + sHex : sHex);
									}
									int mfsInt = Integer.parseInt(mfsVal, 16);
									val = mfsInt + "";
									break;
								case 1:
									subTypeDesc = "MAC/PHY Configuration/Status";
									// The auto-negotiation status is shown. The two
									// advertised-capability bytes are parsed but only written to
									// the log.
									int pmdOK = packet[pos + 4];
									String pmdOKDesc = "";
									switch (pmdOK) {
									case 0:
										pmdOKDesc = "Auto Negotiation NOT Supported and NOT Enabled (0x00)";
										break;
									case 1:
										pmdOKDesc = "Auto Negotiation Supported but NOT Enabled (0x01)";
										break;
									case 3:
										pmdOKDesc = "Auto Negotiation Supported and Enabled (0x03)";
										break;
									default:
										pmdOKDesc = "Auto Negotiation Support Unknown (Value: " + pmdOK + ")";
									}
									val = pmdOKDesc;

									int pmdAdvert = 0;
									String advertVal = "";
									for (int k = 5; k < 7; k++) {
										sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
										advertVal += (sHex.length() == 1 ? "0" + sHex : sHex);
									}
									pmdAdvert = Integer.parseInt(advertVal, 16);
									log.info("PMD Advert: " + pmdAdvert);
									break;
								default:
									subTypeDesc = "Unknown Subtype (" + sub + ")";
									val = "TODO NEEDS DECODING";

								}
								break;
							case 4795:
								sOrgName = "TIA TR-41 Committee";
								switch (sub) {
								case 1: // TIA-1057
									subTypeDesc = "Media Capabilities";
									val = "";

									String tiaMedia = "";
									// The two capability bytes are shown only as raw hex, followed
									// by a class label.
									for (int k = 4; k < 6; k++) {
										sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
										tiaMedia += (sHex.length() == 1 ? "0" + sHex : sHex);
									}

									String device = Integer.toHexString(packet[pos + 3]);
									String tiaDevC = "0x0" + device;

									if (device.equalsIgnoreCase("1")) {
										tiaDevC = "Endpoint Class I (0x0" + device + ")";
									}

									val = "0x" + tiaMedia + " - TODO NEEDS DECODING" + ": Class Type: " + tiaDevC;
									break;
								case 2:
									subTypeDesc = "Unknown Subtype (" + sub + ")";
									val = "TODO NEEDS DECODING";
									break;
								default:
									subTypeDesc = "Unknown Subtype (" + sub + ")";
									val = "";
									for (int k = 4; k < tlvL; k++) {
										val += (char) (packet[pos + k] & 0xFF);
									}
								}
								break;
							case 32962:
								sOrgName = "IEEE 802.1";
								switch (sub) {
								case 3:
									subTypeDesc = "VLAN ID/Name";
									val = "";
									String vlan = "";
									for (int k = 4; k < 6; k++) {
										sHex = Integer.toHexString(packet[pos + k] & 0xFF).toUpperCase();
										vlan += (sHex.length() == 1 ? "0" + sHex : sHex);
									}

									// A 2-byte VLAN ID is followed by a one-byte name length and
									// then the name characters.
									int vlanID = Integer.parseInt(vlan, 16);
									String tVlanID = vlanID + " - ";
									int len2 = packet[pos + 6];

									String vlanName = "";

									for (int k = 7; k < 7 + len2; k++) {
										vlanName += (char) (packet[pos + k] & 0xFF);
									}

									val = tVlanID + vlanName;
									break;
								default:
									subTypeDesc = "Unknown Subtype (" + sub + ")";
									val = "";
									for (int k = 4; k < tlvL; k++) {
										val += (char) (packet[pos + k] & 0xFF);
									}
								}
								break;
							case 36969:
								sOrgName = "JuniperN";
								switch (sub) {
								case 1:
									subTypeDesc = "Chassis Serial Number";
									val = "";
									for (int k = 4; k < tlvL; k++) {
										val += (char) (packet[pos + k] & 0xFF);
									}
									break;
								default:
									subTypeDesc = "Unknown Subtype (" + sub + ")";
									val = "";
									for (int k = 4; k < tlvL; k++) {
										val += (char) (packet[pos + k] & 0xFF);
									}
								}
								break;

							case 135867:
								sOrgName = "Hewlet Packard";
								switch (sub) {
								case 9:
									subTypeDesc = "Unknown Subtype (" + sub + ")";
									val = "";
									for (int k = 4; k < tlvL; k++) {
										val += (char) (packet[pos + k] & 0xFF);
									}
									break;

								default:
									subTypeDesc = "Unknown Subtype (" + sub + ")";
									val = "";
									for (int k = 4; k < tlvL; k++) {
										val += (char) (packet[pos + k] & 0xFF);
									}
								}
								break;
							default:
								// Unrecognised OUIs keep the value as characters from offset 4 to
								// the end of the TLV.
								sOrgName = "Unknown";
								sTLVName = "";
								val = "";
								for (int k = 4; k < tlvL; k++) {
									val += (char) (packet[pos + k] & 0xFF);
								}
							}

							// Each organisation-specific TLV adds one line in the form
							// "organisation: subtype: value".
							sTLVName = sOrgName + ": " + subTypeDesc;

							AdditionalInfo += sTLVName + ": " + val + "\r\n";
							break;
						// Other types, including the end marker, are skipped except for the log
						// line.
						default:
							break;
						}

						log.info("Type: " + sTLVName + ": " + val);

						// Skip the 2 byte TLV header plus the value
						counter += tlvL + 2;
					}
				} else {
					// A frame matching neither test, or excluded by the capture type, leaves every
					// field empty.
					log.info("**** UNKNOWN PACKET ****");
					packetType = UNKNOWN;
				}
			}
		});

		// Update the GUI with the MAC vendor data found
		if (MAC.length() == 17) {
			// Runs only when a full 17-character MAC was decoded. An unknown frame, or one whose
			// parse stopped before the MAC was read, skips the lookup.
			String macVendor = lookupVendor();
			log.info("MAC Vendor: " + macVendor);
			if (!macVendor.contentEquals("Unknown")) {
				// The vendor line is placed at the top of Additional Info; an "Unknown" result
				// adds nothing.
				AdditionalInfo = "Vendor Name from MAC lookup: " + macVendor + "\r\n" + AdditionalInfo;
			}
		}

		updateGUI();
	}

	/**
	 * Pushes the decoded state into the widgets on the display thread. It also ends any running
	 * timer and unlocks the controls, because a decoded frame ends the wait.
	 */
	private static void updateGUI() {
		log.info("Updating GUI!");
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// *** TIDY all displayed features ***

				// Windows version handles this elsewhere
				if (!osName.contains("win"))
					lblPackets.setText(packets);

				// The timer may still be running when a captured frame arrives; it is cancelled
				// here so the elapsed time stops at the result.
				if (timerRunning) {
					log.info("Stopping Timer!");
					tt.cancel();
					timer.cancel();
					timerRunning = false;
				}

				cboCaptureType.setEnabled(true);
				cboInterface.setEnabled(true);
				start.setEnabled(true);
				stop.setEnabled(false);
				start.setFocus();

				// For an unknown frame only the dialog is shown, and the text boxes keep whatever
				// they held before.
				if (packetType == UNKNOWN) {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK);
					messageBox.setText("Unknown Packet Found");
					messageBox.setMessage("The capture completed but we were unable to identify "
							+ "the packet type. Please send the 'tmp.cdp' ");

					if (messageBox.open() == SWT.OK) {
						return;
					}
				} else {

					// CDP restores the standard captions, which may have been changed by an
					// earlier LLDP result.
					if (packetType == CDP) {
						lblPacketVersion.setText("Cisco CDP Version: " + cdpVersion);
						lblPayloadSize.setText("TCP Packet Length: " + packet.length
								+ " bytes - (Actual CDP Payload: " + payloadSize + " bytes)");

						lblDeviceID.setText("Device ID:");
						lblMAC.setText("MAC:");
						lblIPaddrInfo.setText("IP Address Info:");
						lblSoftwareVer.setText("Software Ver:");
						lblCapabilities.setText("Capabilities:");
						lblAdditionalInfo.setText("Additional Info:\r\n(Inc Unknowns)");
						lblPlatform.setText("Platform:");
						lblVTPDomain.setText("VTP Domain:");
						lblPortID.setText("Port ID:");
						lblDuplex.setText("Duplex:");
						lblTTL.setText("TTL:");
						lblNativeVLAN.setText("Native VLAN:");
						lblAuxVLAN.setText("Auxiliary / VoIP VLAN:");
					} else if (packetType == LLDP) {
						// LLDP relabels the boxes that hold reused fields. The payload figure
						// shown is the frame length minus 13.
						lblPacketVersion.setText("LLDP Packet Found:");
						lblPayloadSize
								.setText("TCP Packet Length: " + packet.length + " bytes - (Actual LLDP Payload: "
										+ (packet.length - 13) + " bytes)");

						lblDeviceID.setText("Port Desc:");
						lblMAC.setText("MAC:");
						lblIPaddrInfo.setText("IP Address Info:");
						lblSoftwareVer.setText("System Desc:");
						lblCapabilities.setText("Capabilities:");
						lblAdditionalInfo.setText("Additional Info:\r\n(Inc Unknowns)");
						lblPlatform.setText("System Name:");
						lblVTPDomain.setText("Port Int Name:");
						lblPortID.setText("Port ID:");
						lblDuplex.setText("Duplex:");
						lblTTL.setText("TTL:");
						lblNativeVLAN.setText("Native VLAN:");
						lblAuxVLAN.setText("Auxiliary / VoIP VLAN:");
					}

					// The same string fields are copied for both protocols; the captions set above
					// tell the user what each box means for this frame.
					txtDeviceID.setText(DeviceID);
					txtMAC.setText(MAC);
					txtPortID.setText(PortID);
					txtIPaddrInfo.setText(IPaddrInfo);
					txtSoftwareVer.setText(SoftwareVer);
					txtPlatform.setText(Platform);
					txtVTPDomain.setText(VTPDomain);
					txtDuplex.setText(Duplex);
					txtTTL.setText(TTL);
					txtNativeVLAN.setText(NativeVLAN);
					txtAuxVLAN.setText(AuxVLAN);
					txtCapabilities.setText(Capabilities);
					txtAdditionalInfo.setText(AdditionalInfo);
				}

			}
		});

	}

	/**
	 * Public failure path. It stops the timer on the calling thread, then unlocks the controls and
	 * shows the failure dialog on the display thread.
	 */
	public static void captureFailed() {
		if (timerRunning) {
			log.info("Stopping Timer!");
			tt.cancel();
			timer.cancel();
			timerRunning = false;
		}

		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				cboCaptureType.setEnabled(true);
				cboInterface.setEnabled(true);
				start.setEnabled(true);
				stop.setEnabled(false);
				start.setFocus();

				MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK);
				messageBox.setText("Capture Failed");
				String msg = "The capture failed please " + "try again." + "\r\n" + "\r\n"
						+ "Did you give the link long enough to stabalise" + "\r\n"
						+ "and register before you started the capture." + "\r\n"
						+ "Did the link become unplugged or change state?";

				messageBox.setMessage(msg);

				if (messageBox.open() == SWT.OK) {
					return;
				}
			}
		});

	}

	/**
	 * Does not keep leading zeros: "0206" becomes "1000000110", so the caller pads the result to
	 * 16 bits.
	 */
	private static String hexToBinary(String sHex) {
		return Integer.toBinaryString(Integer.parseInt(sHex, 16));
	}

	/**
	 * Writes packet unchanged as raw bytes, adding ".cdp" when it is missing; for example
	 * "capture" becomes "capture.cdp". Files.write creates the file or truncates an existing one.
	 */
	private static void saveCDPPacket(String stringPath) throws IOException {
		log.info("Saving CDP file: " + stringPath);
		if (packet == null)
			throw new IOException("No packet captured or opened to save");
		if (!stringPath.endsWith(".cdp"))
			stringPath = stringPath + ".cdp";
		Files.write(Paths.get(stringPath), packet);
	}

	/**
	 * Builds the text report from the widgets' current text, not from the backing strings, so it
	 * must run on the display thread. Sections are separated by CRLF line breaks.
	 */
	private static String outputToString() {

		String outText = "Text Output from UNCLE v2.2.6-162\r\n";
		outText += lblPacketVersion.getText() + "\r\n";
		outText += lblPayloadSize.getText() + "\r\n";
		outText += "TTL: " + txtTTL.getText() + "\r\n\r\n\r\n";
		outText += "Platform: " + txtPlatform.getText() + "\r\n";
		outText += "VTP Domain: " + txtVTPDomain.getText() + "\r\n\r\n\r\n";

		outText += "IP Address Info" + "\r\n";
		outText += "===============" + "\r\n";
		outText += "Device ID: " + txtDeviceID.getText() + "\r\n";
		outText += "MAC: " + txtMAC.getText() + "\r\n";
		outText += "IP Info: " + txtIPaddrInfo.getText() + "\r\n\r\n\r\n";

		outText += "Port Information" + "\r\n";
		outText += "================" + "\r\n";
		outText += "       Port: " + txtPortID.getText() + "\r\n";
		outText += "     Duplex: " + txtDuplex.getText() + "\r\n";
		outText += "Native VLAN: " + txtNativeVLAN.getText() + "\r\n";
		outText += "   Aux VLAN: " + txtAuxVLAN.getText() + "\r\n\r\n\r\n";

		outText += "Software Version" + "\r\n";
		outText += "================" + "\r\n";
		outText += txtSoftwareVer.getText() + "\r\n\r\n\r\n";

		outText += "Capabilities" + "\r\n";
		outText += "============" + "\r\n";
		outText += txtCapabilities.getText() + "\r\n\r\n\r\n";

		outText += "Additional Info (inc Unknowns)" + "\r\n";
		outText += "==============================" + "\r\n";
		outText += txtAdditionalInfo.getText() + "\r\n\r\n\r\n";

		return outText;
	}

	/**
	 * Puts the full text report on the system clipboard as plain text, then frees the Clipboard
	 * handle.
	 */
	private static void copyAllToClipboard() {
		Clipboard cb = new Clipboard(display);
		TextTransfer textTransfer = TextTransfer.getInstance();
		cb.setContents(new Object[] { outputToString() }, new Transfer[] { textTransfer });
		cb.dispose();
		log.info("CopyALL: Copied ALL Text to Clipboard");
	}

	private static void saveTXTPacket(String stringPath) throws IOException {
		log.info("Saving TXT file: " + stringPath);
		if (!stringPath.endsWith(".txt"))
			stringPath = stringPath + ".txt";

		PrintWriter writer = null;

		try {
			// If the file cannot be created, the exception is rethrown so that the menu handler
			// shows its error dialog.
			writer = new PrintWriter(stringPath, "UTF-8");
		} catch (FileNotFoundException e) {
			log.warn(e.getMessage());
			throw e;
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only logged. writer then stays null and the method returns
			// without writing or reporting anything.
			log.warn(e.getMessage());
		}

		if (writer == null)
			return;

		writer.print(outputToString());
		// close flushes the report to disk; nothing is written until this point.
		writer.close();
	}

	/**
	 * Replaces packet with the whole file content and decodes it immediately.
	 */
	private static void openPacket(String stringPath) throws IOException {
		log.info("Opening CDP file: " + stringPath);
		packet = Files.readAllBytes(Paths.get(stringPath));
		decodePacket();
	}

	private static void openHEXPacket(String stringPath) throws IOException {
		log.info("Opening HEX file: " + stringPath);
		// Only the first line of the file is read, as hex text; any later lines are ignored.
		BufferedReader br = new BufferedReader(new FileReader(stringPath));
		String line = br.readLine();
		br.close();

		// An empty file gives a null line and so a zero-length packet, which decodes as an unknown
		// frame.
		packet = hexStringToByteArray(line == null ? "" : line);

		decodePacket();
	}

	/**
	 * Looks up the vendor by the first three MAC bytes; for example "00:1A:2B:3C:4D:5E" becomes
	 * the key "00-1A-2B". Returns "Unknown" when there is no entry.
	 */
	private static String lookupVendor() {
		String vendor = "Unknown";

		String searchMAC = MAC.substring(0, 8).replace(":", "-");
		String result = MACVendorMap.getProperty(searchMAC);
		if (result != null) {
			vendor = result;
			// We really should put input and output prefixes, this is a hack
			if(vendor.contains("IEEE REGISTRATION AUTHORITY")) {
				// For the registration-authority entry, a longer five-byte key such as
				// "00-1A-2B-3C-4D" is tried. If that key is missing, the three-byte result is
				// kept.
				String newSearch = MAC.substring(0, 14).replace(":", "-");
				String newVendor = MACVendorMap.getProperty(newSearch);
				vendor = (newVendor != null) ? newVendor : vendor;
			}
		}
		
		return vendor;
	}

	/**
	 * Loads MacVendors.txt in Properties key=value format from the process's current directory,
	 * not from workingDirectory. On an IOException the map stays empty, so every lookup returns
	 * "Unknown".
	 */
	private static boolean loadMacVendorMap() {
		final String fileName = "MacVendors.txt";
		try {
			// Create an input stream for the prefix map
			File mapfile = new File("." + File.separatorChar + fileName);
			log.debug("loadMacVendorMap: '" + fileName + "' at location '" + mapfile + "'");
			FileInputStream is = new FileInputStream(mapfile);

			// Import properties in from the file
			try (is) {
				MACVendorMap.load(is);
			}
			log.info("loadMacVendorMap: Finished reading " + MACVendorMap.size() + " entries from '" + fileName + "'");
		} catch (IOException e) {
			log.error("loadMacVendorMap Got IOException - " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Sets the root logger to WARN and gives this class's logger INFO-level console and
	 * rolling-file appenders. It must run before other logging that should reach the file.
	 */
	private static void configureLogger(String sLogName) {
		// Set up the root logger with a default level
		Logger rootLogger = Logger.getRootLogger();
		log.info("Starting Up Logging Class");
		// Loggers without a level of their own now pass only WARN and above.
		rootLogger.setLevel(Level.WARN);

		// Configure this app's logger
		Logger ucLog = Logger.getLogger(UNCLE.class);

		PatternLayout defaultPattern = new PatternLayout("%d [%t] %-5p %m%n");

		try {
			ConsoleAppender console = new ConsoleAppender(defaultPattern);
			console.setThreshold(Level.INFO);
			ucLog.addAppender(console);

			if (_bootstrapAppender != null) {
				// The bootstrap appender is removed because messages from this logger also travel
				// to root appenders and would otherwise be printed twice on the console.
				Logger.getRootLogger().removeAppender(_bootstrapAppender);
				_bootstrapAppender = null;
			}

			System.out.println("LogName: " + sLogName + ".log");
			RollingFileAppender fileAppender = new RollingFileAppender(defaultPattern, sLogName + ".log");
			ucLog.setLevel(Level.INFO);
			ucLog.addAppender(fileAppender);
			// The log rolls at 5 MB and keeps five backups. activateOptions applies these settings
			// after the setters.
			fileAppender.setMaxFileSize("5MB");
			fileAppender.setMaxBackupIndex(5);
			fileAppender.activateOptions();
		} catch (IOException e) {
			// If the file appender fails, the console appender added above stays attached.
			System.out.println("Got exception configuring the logger!");
		}
	}

	/**
	 * Reads two hex characters per byte, high nibble first; for example "0A1F" gives 0x0A, 0x1F. A
	 * trailing odd character is ignored, so "0A1" yields one byte.
	 */
	public static byte[] hexStringToByteArray(String s) {

		log.info("hexStringToByteArray RAW HEX: " + s);

		int len = s.length();
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len - 1; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}

		return data;
	}
}
