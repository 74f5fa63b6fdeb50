/*
 * Builds an int from set bit positions; for example, setBit(0).setBit(3) gives 9.
 */
package com.elmetia.qiniu.android.dns.util;

public final class BitFlags
{
    private int bits;

    public BitFlags()
    {
        this.bits = 0;
    }

    public BitFlags setBit(int n)
    {
        this.bits |= 1 << n;
        return this;
    }

    public int getBits()
    {
        return bits;
    }
}
