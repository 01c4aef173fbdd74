/*
 * Stand-in for jNetPcap 1.4's org.jnetpcap.Pcap, which no package registry here serves.
 * Only the members that UNCLE and CaptureCDP call; each hands on to pcap4j-core (libpcap).
 */
package org.jnetpcap;

import java.util.List;

import org.jnetpcap.nio.JBuffer;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.core.Pcaps;
import org.pcap4j.core.RawPacketListener;

public class Pcap
{
    public static final int NOT_OK = -1;

    private final PcapHandle handle;

    private Pcap(PcapHandle handle)
    {
        this.handle = handle;
    }

    public static int findAllDevs(List<PcapIf> alldevs, StringBuilder errbuf)
    {
        try
        {
            for (PcapNetworkInterface nif : Pcaps.findAllDevs())
            {
                alldevs.add(new PcapIf(nif));
            }
            return 0;
        }
        catch (PcapNativeException e)
        {
            errbuf.append(e.getMessage());
            return NOT_OK;
        }
    }

    public static Pcap openLive(String device, int snaplen, int promisc, int timeout, StringBuilder errbuf)
    {
        try
        {
            PcapNetworkInterface nif = Pcaps.getDevByName(device);
            if (nif == null)
            {
                errbuf.append("No such device: " + device);
                return null;
            }
            return new Pcap(nif.openLive(snaplen,
                promisc == 1 ? PromiscuousMode.PROMISCUOUS : PromiscuousMode.NONPROMISCUOUS, timeout));
        }
        catch (PcapNativeException e)
        {
            errbuf.append(e.getMessage());
            return null;
        }
    }

    /**
     * Hands each frame to the handler until cnt frames (-1: no end) or breakloop.
     * An exception thrown by the handler ends the loop and is thrown on from here.
     * @return 0 when cnt frames were handled, -2 after breakloop, -1 on an error
     */
    public <T> int loop(int cnt, JBufferHandler<T> handler, T user)
    {
        RuntimeException[] thrown = new RuntimeException[1];
        try
        {
            handle.loop(cnt, (RawPacketListener) frame ->
            {
                try
                {
                    handler.nextPacket(new PcapHeader(), new JBuffer(frame), user);
                }
                catch (RuntimeException e)
                {
                    thrown[0] = e;
                    breakloop();
                }
            });
            return 0;
        }
        catch (InterruptedException e)
        {
            if (thrown[0] != null)
            {
                throw thrown[0];
            }
            return -2;
        }
        catch (PcapNativeException | NotOpenException e)
        {
            return NOT_OK;
        }
    }

    public void breakloop()
    {
        try
        {
            handle.breakLoop();
        }
        catch (NotOpenException e)
        {
            // nothing to break
        }
    }

    public void close()
    {
        handle.close();
    }

    /**
     * Fills stats from the open handle.
     * @return 0, or -1 when the handle is closed or libpcap cannot tell
     */
    public int stats(PcapStat stats)
    {
        try
        {
            org.pcap4j.core.PcapStat ps = handle.getStats();
            stats.recv = ps.getNumPacketsReceived();
            stats.drop = ps.getNumPacketsDropped();
            stats.ifDrop = ps.getNumPacketsDroppedByIf();
            return 0;
        }
        catch (PcapNativeException | NotOpenException e)
        {
            return NOT_OK;
        }
    }
}
