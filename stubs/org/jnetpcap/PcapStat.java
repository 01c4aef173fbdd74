/*
 * Stand-in for jNetPcap 1.4's org.jnetpcap.PcapStat: the counters that Pcap.stats fills.
 */
package org.jnetpcap;

public class PcapStat
{
    long recv, drop, ifDrop;

    public long getRecv()
    {
        return recv;
    }

    @Override
    public String toString()
    {
        return "recv=" + recv + ", drop=" + drop + ", ifdrop=" + ifDrop;
    }
}
