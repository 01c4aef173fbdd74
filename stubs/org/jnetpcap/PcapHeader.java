/*
 * Stand-in for jNetPcap 1.4's org.jnetpcap.PcapHeader: handed to each JBufferHandler call;
 * UNCLE reads nothing from it.
 */
package org.jnetpcap;

public class PcapHeader
{
}
