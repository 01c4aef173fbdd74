/*
 * Runs tcpdump as a child process to catch one frame matching the filter on the given interface,
 * reads the pcap stream it writes to stdout, and hands the frame and tcpdump's captured count to
 * UNCLE for decoding. stopCapture runs on another thread, and the stopped flag it sets tells run
 * to treat the read failure that follows as a quiet stop rather than a failure.
 */
package uk.co.valnotor.UNCLE;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TCPDump implements Runnable 
{
    /**
     * Set before run starts; filter is passed to tcpdump as one argument, such as "ether[12:2] ==
     * 0x88CC" for LLDP.
     */
    public String interfaceID, filter;
    
    private volatile Process process = null;
    private volatile boolean stopped = false;
    
    private static final Logger log = Logger.getLogger(UNCLE.class);
    
    @Override
    public void run()
    {
        log.info("Capture Started Running!");
        try
        {
            // The first matching frame, written as pcap to stdout as soon as it is caught
            process = new ProcessBuilder("tcpdump", "-i", interfaceID, "-c", "1", "-U", "-w", "-", filter).start();
            // stopCapture may have run before process was assigned, when it found null and could
            // not destroy anything, so the new process is ended here.
            if (stopped)
            {
                process.destroy();
            }
            DataInputStream in = new DataInputStream(process.getInputStream());
            
            // pcap file header (24 bytes), its magic number gives the byte order
            byte[] header = new byte[24];
            in.readFully(header);
            // The magic is read big-endian, so 0xa1b2c3d4 means tcpdump wrote big-endian; any
            // other value is taken as little-endian.
            ByteOrder order = ByteBuffer.wrap(header).getInt() == 0xa1b2c3d4 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            
            // record header (16 bytes): seconds, microseconds, captured length, original length
            in.readFully(header, 0, 16);
            // Bytes 8 to 11 of the record header hold the captured length: a 60-byte frame gives a
            // 60-byte array.
            byte[] packet = new byte[ByteBuffer.wrap(header, 8, 4).order(order).getInt()];
            in.readFully(packet);
            // With -c 1 tcpdump exits after its one frame, and its stderr summary, such as "1
            // packet captured", is parsed below into "1".
            process.waitFor();
            
            Matcher captured = Pattern.compile("(\\d+) packets? captured").matcher(new String(process.getErrorStream().readAllBytes()));
            if (captured.find())
            {
                UNCLE.packets = captured.group(1);
            }
            
            log.info("Packet Found Passing To Main Thread.");
            UNCLE.packet = packet;
            UNCLE.decodePacket();
            log.info("Capture Stopped Running!");
        }
        catch (IOException | InterruptedException e)
        {
            // A destroyed tcpdump makes the read hit end of stream and throw, which the flag marks
            // as a stop.
            if (stopped)
            {
                log.info("Capture Stopped Running!");
                return;
            }
            log.info("Capture FAILED ABORTING!");
            log.info(e.getLocalizedMessage());
            if (process != null)
            {
                try
                {
                    log.info(new String(process.getErrorStream().readAllBytes()).trim());
                }
                catch (IOException ioe)
                {
                    log.info(ioe.getLocalizedMessage());
                }
            }
            
            UNCLE.captureFailed();
        }
    }
    
    /**
     * The flag is set before destroying so that the exception run then gets is already seen as a
     * stop.
     */
    public void stopCapture()
    {
        stopped = true;
        if (process != null)
        {
            process.destroy();
        }
    }
}
