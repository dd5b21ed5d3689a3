// Stand-in for the client platform's generic library: bytes to progress work units.
package com.sonymobile.cs.generic.progress;

public final class BytesToProgress {

    private BytesToProgress() {
    }

    /**
     * One work unit for each started KiB.
     */
    public static int bytesToWorkUnits(long pBytes) {
        return (int) Math.min(Integer.MAX_VALUE, (pBytes + 1023) / 1024);
    }
}
