/*
 * Identifies one TCP flow by its IPv4 addresses and ports for use as a HashMap key; reversed swaps
 * the ends to address the other direction.
 */
package com.obvivik.reversetethering.tcp;

import com.obvivik.reversetethering.util.NetUtils;

public class ConnectionKey {
    int srcAddr,srcPort,dstAddr,dstPort;

    public ConnectionKey(int sa,int sp,int da,int dp) {
        srcAddr=sa;
        // Masking keeps ports in 0..65535, so -1 passed from a short becomes 65535.
        srcPort=(int)(sp&0xFFFF);
        dstAddr=da;
        dstPort=(int)(dp&0xFFFF);
    }

    public ConnectionKey reversed() {
        return new ConnectionKey(dstAddr,dstPort,srcAddr,srcPort);
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectionKey))
            return false;

        ConnectionKey other=(ConnectionKey)o;
        return srcAddr==other.srcAddr && dstAddr==other.dstAddr &&
                srcPort==other.srcPort && dstPort==other.dstPort;
    }

    @Override
    public int hashCode() {
        // A plain sum, so a key and its reversed form share a hash; equals still tells them apart.
        return srcAddr+srcPort+dstAddr+dstPort;
    }

    @Override
    public String toString() {
        return NetUtils.toIpString(srcAddr)+":"+srcPort+"->"+NetUtils.toIpString(dstAddr)+":"+dstPort;
    }
}
