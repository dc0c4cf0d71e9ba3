/*
 * Generates 64-bit ids as decimal strings from milliseconds since EPOCH, a worker number and a
 * per-millisecond sequence. getNextId is synchronized on the class, and lastTimestamp and sequence
 * are shared by every call in the class's scope. A clock that has not advanced, or has gone
 * backwards, reuses the last timestamp and increments the sequence, so ids keep rising. The worker
 * number is computed once at class load from the runtime name and network hardware addresses.
 */
package com.evvavio.util;

import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 雪花算法 id：41 位毫秒时间戳 + 10 位机器号 + 12 位序列号，返回十进制字符串
 */
public class SnowFlake {

    /** 起始时间 2020-01-01 00:00:00 UTC */
    private static final long EPOCH = 1577836800000L;
    private static final long WORKER_BITS = 10L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * Equals 4095, the largest 12-bit sequence.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);
    private static final long WORKER_ID = workerId();

    private static long lastTimestamp = -1L;
    private static long sequence = 0L;

    public static synchronized String getNextId() {
        long now = System.currentTimeMillis();
        if (now <= lastTimestamp) {
            // 同一毫秒或时钟回拨：沿用上次时间戳，序列号递增；用完时借用下一毫秒
            now = lastTimestamp;
            // The sequence wraps from 4095 to 0.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // On wrap the next millisecond is borrowed; later calls in the same real
                // millisecond continue from that borrowed timestamp.
                now = lastTimestamp + 1;
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = now;
        // With 1000 ms since EPOCH, worker 5 and sequence 3: 1000 << 22 = 4194304000, 5 << 12 =
        // 20480, giving 4194324483.
        long id = ((now - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (WORKER_ID << SEQUENCE_BITS) | sequence;
        return String.valueOf(id);
    }

    /**
     * 机器号：由网卡地址和进程号散列得到，取 10 位
     */
    private static long workerId() {
        int h = ManagementFactory.getRuntimeMXBean().getName().hashCode();
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (null != nis && nis.hasMoreElements()) {
                byte[] mac = nis.nextElement().getHardwareAddress();
                if (null != mac) {
                    for (byte b : mac) {
                        // Bytes of every interface's hardware address are folded into the hash.
                        h = 31 * h + b;
                    }
                }
            }
        } catch (Exception e) {
            // 取不到网卡时只用进程名
        }
        // Clearing the sign bit before the modulo keeps the result in 0 to 1023.
        return (h & 0x7fffffff) % (1L << WORKER_BITS);
    }
}
