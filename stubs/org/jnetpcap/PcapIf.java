/*
 * Stand-in for jNetPcap 1.4's org.jnetpcap.PcapIf: one network interface as pcap4j-core lists it.
 */
package org.jnetpcap;

import java.io.IOException;

import org.pcap4j.core.PcapNetworkInterface;

/**
 * Reports a pcap4j-core interface's name, description and first link-layer address.
 */
public class PcapIf
{
    private final PcapNetworkInterface nif;

    PcapIf(PcapNetworkInterface nif)
    {
        this.nif = nif;
    }

    public String getName()
    {
        return nif.getName();
    }

    public String getDescription()
    {
        return nif.getDescription();
    }

    public byte[] getHardwareAddress() throws IOException
    {
        return nif.getLinkLayerAddresses().isEmpty() ? null : nif.getLinkLayerAddresses().get(0).getAddress();
    }
}
