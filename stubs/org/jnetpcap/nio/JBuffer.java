/*
 * Stand-in for jNetPcap 1.4's org.jnetpcap.nio.JBuffer: the bytes of one captured frame.
 */
package org.jnetpcap.nio;

public class JBuffer
{
    private final byte[] data;

    public JBuffer(byte[] data)
    {
        this.data = data;
    }

    public int getUByte(int index)
    {
        return data[index] & 0xFF;
    }

    public int size()
    {
        return data.length;
    }
}
