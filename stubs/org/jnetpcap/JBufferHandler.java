/*
 * Stand-in for jNetPcap 1.4's org.jnetpcap.JBufferHandler: the callback that Pcap.loop calls per frame.
 */
package org.jnetpcap;

import org.jnetpcap.nio.JBuffer;

public interface JBufferHandler<T>
{
    void nextPacket(PcapHeader header, JBuffer buffer, T user);
}
