package app.geo;

import android.os.Debug;

import app.files.Logger2;

public class HeapLogger {

    public static void logMemoryStats() {
        //Judge the main memory runtime environment
        long mb = Runtime.getRuntime().maxMemory() / 1024;

        // maxMemory is in KB here, so only 16 MB and 24 MB heaps are expected; other sizes are
        // logged as a warning.
        if( mb != 16384L && mb != 24576L )
            Logger2.logWarning("SynoVia", "Unrecognized VM heap size = " + mb);

        // Reserve at least 4 MB or 10% of the maximum heap
        long reserveHeap = (long)Math.max((double)(4 * 1024 * 1024), (double)(Runtime.getRuntime().maxMemory() * 0.1));
        mb = reserveHeap / 1024;

        mb = Debug.getNativeHeapAllocatedSize() / 1024;
    }

}
