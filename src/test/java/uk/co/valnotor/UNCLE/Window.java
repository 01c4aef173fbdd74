package uk.co.valnotor.UNCLE;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** UNCLE's window, started once per test JVM by its own main, and the frames the tests feed it. */
final class Window
{
    /**
     * Set once by start; null until the window runs.
     */
    static Display display;
    /**
     * Appended from the UI and capture threads while tests read it and take sublists.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * Synchronized with the null check, so one window per JVM even when several test classes call
     * start.
     */
    static synchronized void start() throws Exception
    {
        if (display != null)
            return;
        Logger.getLogger(UNCLE.class).addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                log.add(event.getRenderedMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
        // A daemon thread, so the window does not keep the JVM alive after the tests.
        Thread main = new Thread(() -> UNCLE.main(new String[0]), "UNCLE");
        main.setDaemon(true);
        main.start();
        // Polls until UNCLE's main has created the shell.
        while (get("shell") == null)
            Thread.sleep(50);
        // The display is the one bound to UNCLE's main thread.
        display = Display.findDisplay(main);
        while (!ui(() -> ((Shell) get("shell")).isVisible()))
            Thread.sleep(50);
    }

    @SuppressWarnings("unchecked")
    static <T> T ui(Supplier<T> supplier)
    {
        // Carries the result out of the lambda; syncExec blocks until the UI thread has run it.
        Object[] result = new Object[1];
        display.syncExec(() -> result[0] = supplier.get());
        return (T) result[0];
    }

    static Object get(String name)
    {
        try
        {
            // Only UNCLE's static fields, hence get(null).
            Field field = UNCLE.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) throws Exception
    {
        Field field = UNCLE.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls one of UNCLE's static methods, private ones too, on the UI thread as its menu items do. */
    static Object call(String name, Object... args) throws Exception
    {
        for (Method method : UNCLE.class.getDeclaredMethods())
        {
            // Matched by name and argument count only; argument types are not checked.
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
            {
                method.setAccessible(true);
                // what it throws fails the test rather than ending the window's event loop
                Object result = ui(() ->
                {
                    try
                    {
                        return method.invoke(null, args);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        // Returned rather than thrown; its cause is what the method itself threw.
                        return e;
                    }
                });
                if (result instanceof ReflectiveOperationException)
                    throw new AssertionError(((Exception) result).getCause());
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The text of one of the window's fields or labels. */
    static String text(String name)
    {
        // Only Label and Text are handled; any other widget gives a ClassCastException.
        return ui(() -> get(name) instanceof Label ? ((Label) get(name)).getText() : ((Text) get(name)).getText());
    }

    /** Decodes a frame as the capture threads do. */
    static void decode(byte[] frame)
    {
        // Decodes on the caller's thread, not the UI thread.
        UNCLE.packet = frame;
        UNCLE.decodePacket();
    }

    /** Whether the UI thread is inside a MessageBox (modal: nothing else runs there meanwhile). */
    static boolean messageBoxOpen()
    {
        // A MessageBox.open on the UI thread's stack means its modal loop is running.
        for (StackTraceElement frame : display.getThread().getStackTrace())
            if (frame.getClassName().equals(MessageBox.class.getName()) && frame.getMethodName().equals("open"))
                return true;
        return false;
    }

    /**
     * Runs action on its own thread; when it opens a MessageBox, answers it with Escape (neither OK nor Yes).
     * @return whether a MessageBox was opened
     */
    static boolean dialog(Runnable action) throws Exception
    {
        return dialog(SWT.ESC, action);
    }

    /** As dialog(action), answering with the key given: SWT.CR for OK. */
    static boolean dialog(int answer, Runnable action) throws Exception
    {
        boolean opened = false;
        Thread thread = new Thread(action);
        thread.start();
        // Up to 100 rounds of 200 ms; the key is posted again each round the box stays open.
        for (int i = 0; i < 100 && thread.isAlive(); i++)
        {
            thread.join(200);
            if (messageBoxOpen())
            {
                opened = true;
                // posted from the UI thread (the dialog's loop runs it): GDK's X connection is not to be shared
                display.asyncExec(() ->
                {
                    // A full key press: KeyDown, then KeyUp.
                    for (int type : new int[] { SWT.KeyDown, SWT.KeyUp })
                    {
                        Event key = new Event();
                        key.type = type;
                        key.keyCode = answer;
                        display.post(key);
                    }
                });
            }
        }
        return opened;
    }

    /** A CDP frame from a Cisco MAC with two addresses, capabilities 0x29, two management addresses and an unknown TLV. */
    static final byte[] CDP = cdp("00000C123456",
        cdpTLV(1, "SW1".getBytes()),
        cdpTLV(2, hex("00000002 01 01 CC 0004 0A000001 01 01 CC 0004 C0A80102")),
        cdpTLV(3, "GigabitEthernet1/0/1".getBytes()),
        cdpTLV(4, hex("00000029")),
        cdpTLV(5, "Cisco IOS Software".getBytes()),
        cdpTLV(6, "cisco WS-C2960".getBytes()),
        cdpTLV(9, "LAB".getBytes()),
        cdpTLV(10, hex("0001")),
        cdpTLV(11, hex("01")),
        cdpTLV(14, hex("01 0064")),
        cdpTLV(22, hex("00000002 01 01 CC 0004 0A000001 01 01 CC 0004 C0A80102")),
        cdpTLV(99, "AB".getBytes()));

    /** An LLDP frame from a MAC beneath an IEEE REGISTRATION AUTHORITY prefix, with 802.1 and 802.3 TLVs. */
    static final byte[] LLDP = lldp("70B3D5F2F001",
        lldpTLV(1, hex("04 70B3D5F2F001")),
        lldpTLV(2, join("05", "Gi1/0/7".getBytes())),
        lldpTLV(3, hex("0078")),
        lldpTLV(4, "Uplink".getBytes()),
        lldpTLV(5, "sw2".getBytes()),
        lldpTLV(6, "JunOS 21".getBytes()),
        lldpTLV(7, hex("0014 0010")),
        lldpTLV(8, hex("05 01 0A000009 02 00000001 00")),
        lldpTLV(127, join("0080C2 03 000A 04", "DATA".getBytes())),
        lldpTLV(127, hex("00120F 04 05EE")));

    static byte[] hex(String hex)
    {
        // Spaces only group the digits and are dropped before parsing.
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }

    /** A CDP frame from the MAC src: 802.3 length, LLC/SNAP with protocol 0x2000, version 2, TTL 180. */
    static byte[] cdp(String src, byte[]... tlvs)
    {
        byte[] body = concat(hex("AAAA03 00000C 2000 02 B4 0000"), concat(tlvs));
        // The 802.3 length field is the body's length as 4 hex digits: with no TLVs the body is 10
        // bytes, giving 000A.
        return join("01000CCCCCCC" + src + String.format("%04X", body.length), body);
    }

    /** A CDP TLV: type, length (header included), value. */
    static byte[] cdpTLV(int type, byte[] value)
    {
        // cdpTLV(1, "SW1") gives the header 00010007.
        return join(String.format("%04X%04X", type, value.length + 4), value);
    }

    /** An LLDP frame from the MAC src; the End of LLDPDU TLV is added. */
    static byte[] lldp(String src, byte[]... tlvs)
    {
        // The two zero bytes are End of LLDPDU: type 0, length 0.
        return join("0180C200000E" + src + "88CC", concat(concat(tlvs), new byte[2]));
    }

    /** An LLDP TLV: 7 bits type, 9 bits length, value. */
    static byte[] lldpTLV(int type, byte[] value)
    {
        // Type 4 with the 6 bytes of "Uplink" gives 4 << 9 | 6 = 0x0806; a value must be under 512
        // bytes or it spills into the type.
        return join(String.format("%04X", type << 9 | value.length), value);
    }

    static byte[] join(String hex, byte[] tail)
    {
        return concat(hex(hex), tail);
    }

    static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }
}
