/*
 * Captures frames live on one network device until the first CDP or LLDP frame allowed by
 * captureType arrives. It copies that frame into UNCLE.packet, calls UNCLE.decodePacket, then ends
 * the capture loop. run opens the pcap handle, and stopCapture and getPcapStats rely on that
 * handle, so device and captureType must be set before run starts. Statistics are kept in a static
 * PcapStat shared by every instance, and failures to open or loop are reported through
 * UNCLE.captureFailed.
 */
package uk.co.valnotor.UNCLE;

import org.apache.log4j.Logger;
import org.jnetpcap.JBufferHandler;
import org.jnetpcap.Pcap;
import org.jnetpcap.PcapHeader;
import org.jnetpcap.PcapIf;
import org.jnetpcap.PcapStat;
import org.jnetpcap.nio.JBuffer;

public class CaptureCDP implements Runnable 
{
   
    /**
     * Holds BOTH, CDP or LLDP; the handler accepts CDP frames only for BOTH or CDP, and LLDP
     * frames only for BOTH or LLDP.
     */
    public int captureType;
    static final int BOTH = 0;
    static final int CDP = 1;
    static final int LLDP = 2;
    
    private Pcap pcap = null;
    /**
     * Static, so each run replaces the object that getPcapStats fills in.
     */
    private static PcapStat stats = null;
    private byte[] packet;
    
    /**
     * Must be set before run, which opens the capture on device.getName().
     */
    public PcapIf device = null;
    
    private static final Logger log = Logger.getLogger(UNCLE.class);
    
    @Override
    public void run()
    { 
        log.info("Capture Started Running!");
            StringBuilder errbuf = new StringBuilder();
            // 65536 bytes per frame.
            int snaplen = 64 * 1024;           // Capture all packets, no truncation  
            int promiscous = 1;             // promiscuous, 1 = true
            int timeOut = 10 * 1000;       // 10 seconds in millis
            
            CaptureCDP.stats = new PcapStat();
            
            pcap = Pcap.openLive(device.getName(), snaplen, promiscous, timeOut, errbuf);
            if (pcap == null) {
                System.err.println("Error while opening device for capture: "
                    + errbuf.toString());
                UNCLE.captureFailed();
                return;
            }
            JBufferHandler<String> jBufferHandler = new JBufferHandler<String>()
            {
                @Override 
                public void nextPacket(PcapHeader header, JBuffer buffer, String t)
                { 
                        // The outer test admits frames whose bytes 20-21 are 0x20 0x00 or whose
                        // bytes 12-13 are 0x88 0xcc; a frame matching the CDP bytes under LLDP
                        // mode still falls through to the LLDP check.
                        if( (buffer.getUByte(20) == 0x20 && buffer.getUByte(21) == 0x00) || (buffer.getUByte(12) == 0x88 && buffer.getUByte(13) == 0xcc))
                        { 
                            /*Analyse CDP Packets - 
                            CDP Packets start 20, 21 with a value of 20 00 on most network devices*/
                            if(buffer.getUByte(20) == 0x20 && buffer.getUByte(21) == 0x00
                                && (captureType==BOTH || captureType==CDP)) 
                            {
                                    log.info("CDP Packet Found Passing To Main Thread.");
                                    
                                    // A fresh array is filled byte by byte so UNCLE.packet holds
                                    // its own copy after the callback returns.
                                    packet = new byte[buffer.size()];

                                    for (int i = 0; i < buffer.size(); i++)
                                    {
                                         packet[i] = (byte)buffer.getUByte(i);
                                    } 

                                    UNCLE.packet = packet;     
                                    UNCLE.decodePacket();  
                                    // Breaking after decoding means only the first accepted frame
                                    // is handled; loop then returns and the stats and close steps
                                    // run.
                                    pcap.breakloop();
                            } 
                            else if((buffer.getUByte(12) == 0x88 && buffer.getUByte(13) == 0xcc)
                                && (captureType==BOTH || captureType==LLDP))
                            {
                                /*Analyse LLDP Packets - 
                                LLDP Packets start 12, 13 with a value of 88 cc*/
                                    log.info("LLDP Packet Found Passing To Main Thread.");

                                    packet = new byte[buffer.size()];

                                    for (int i = 0; i < buffer.size(); i++)
                                    {
                                         packet[i] = (byte)buffer.getUByte(i);
                                    }                            
                                    UNCLE.packet = packet;   
                                    UNCLE.decodePacket();
                                    pcap.breakloop();
                            }
                        }
                }
            };
            
            // capture packets and pass each one to the handler as it is caught
            
            try 
            {   
                // A count of -1 keeps looping until breakloop or an error; NOT_OK is turned into
                // an exception so the failure path runs.
                if (pcap.loop(-1, jBufferHandler, null) == Pcap.NOT_OK)
                {
                    throw new Exception("Capture loop ended with an error");
                }
                // Stats are read while the handle is still open, before close.
                pcap.stats(CaptureCDP.stats);
                pcap.close();
                
                log.info("Final Stats: " + CaptureCDP.stats.toString());
                log.info("Capture Stopped Running!");
            }
            catch (Exception e)
            {
                log.info("Capture FAILED ABORTING!");
                log.info(e.getLocalizedMessage());

                pcap.breakloop();
                pcap.close();

                UNCLE.captureFailed();
            }               
    }
    
    /**
     * Only stops the loop.
     */
    public void stopCapture()
    {
        // the capture thread closes the handle once its loop has ended
        pcap.breakloop();
    }
    
    /**
     * Refreshes the shared static PcapStat from the open handle and returns that same object.
     */
    public PcapStat getPcapStats()
    {
        pcap.stats(CaptureCDP.stats);
        return CaptureCDP.stats;
    }
}
