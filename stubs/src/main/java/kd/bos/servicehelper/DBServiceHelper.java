// 苍穹平台（Cosmic）的替身：全局唯一的长整型主键。
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    /**
     * This is a counter that starts again at 100001 on each run; the platform's ids stay unique
     * across runs and servers.
     */
    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
