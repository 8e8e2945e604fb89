package jmms.engine.util;

/**
 * Snowflake ids (19 digits): 41 bits of milliseconds since the Twitter epoch, 10 bits of worker
 * id (0) and a 12 bits sequence. The state is static because a new key object is created for each id.
 */
public class SnowflakeKey {

    private static final long EPOCH         = 1288834974657L;
    private static final long WORKER_ID     = 0L;
    private static final long SEQUENCE_BITS = 12L;
    private static final long WORKER_BITS   = 10L;
    /**
     * 4095, so at most 4096 ids per millisecond.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private static long lastTimestamp = -1L;
    private static long sequence      = 0L;

    public long nextId() {
        // Locks the class because the state is static and shared by all key objects.
        synchronized (SnowflakeKey.class) {
            long timestamp = System.currentTimeMillis();
            if(timestamp < lastTimestamp) {
                // the clock moved backwards, keep using the last timestamp.
                timestamp = lastTimestamp;
            }

            if(timestamp == lastTimestamp) {
                // After 4095 the sequence wraps to 0, and the id waits for the next millisecond.
                sequence = (sequence + 1) & SEQUENCE_MASK;
                if(sequence == 0) {
                    // After the clock moved backwards, this spins until the clock passes the last
                    // timestamp.
                    timestamp = waitNextMillis(lastTimestamp);
                }
            }else {
                sequence = 0L;
            }

            lastTimestamp = timestamp;

            // Time shifted by 22 bits, e.g. 5 ms after EPOCH with sequence 3 gives 5 << 22 | 3 =
            // 20971523.
            return ((timestamp - EPOCH) << (SEQUENCE_BITS + WORKER_BITS)) | (WORKER_ID << SEQUENCE_BITS) | sequence;
        }
    }

    private static long waitNextMillis(long lastTimestamp) {
        long timestamp = System.currentTimeMillis();
        while(timestamp <= lastTimestamp) {
            timestamp = System.currentTimeMillis();
        }
        return timestamp;
    }
}
