package com.lantelio.jintegra;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * A DCE UUID (GUID, IID, IPID, ...). Compared by value, so it can key a Hashtable; toString gives
 * the 36-character 8-4-4-4-12 form. On the wire: Data1 u_int32, Data2 and Data3 u_int16 (in the
 * stream's byte order) and Data4 as 8 bytes.
 */
public final class Uuid {
  /** The first 8 and last 8 bytes of the canonical (string order) form. */
  final long msb, lsb;

  /** 100 ns intervals between 15 Oct 1582 and the Java epoch. */
  private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;
  private static final SecureRandom random = new SecureRandom();
  /**
   * node -1 means not yet computed. clockSeq is 14 random bits, chosen once per process.
   */
  private static long node = -1, lastTime, clockSeq = random.nextInt() & 0x3FFF;

  /**
   * A new unique id: random (version 4), or with JINTEGRA_ORIG_UUID the original way, from the
   * time and the local IP address (version 1).
   */
  Uuid() {
    if (Properties.useOrigUUID()) {
      long[] v = timeBased();
      msb = v[0];
      lsb = v[1];
    } else {
      UUID u = UUID.randomUUID();
      msb = u.getMostSignificantBits();
      lsb = u.getLeastSignificantBits();
    }
  }

  public Uuid(String s) {
    UUID u = UUID.fromString(s);
    msb = u.getMostSignificantBits();
    lsb = u.getLeastSignificantBits();
  }

  /** Reads the 16 bytes written by NDROutputStream.write(Uuid, String). */
  Uuid(NDRInputStream in) throws IOException {
    long data1 = in.readNDRUnsignedLong(null, null);
    long data2 = in.readNDRUnsignedShort(null, null);
    long data3 = in.readNDRUnsignedShort(null, null);
    byte[] data4 = new byte[8];
    in.readFully(data4, null);
    // data2 and data3 are non-negative longs, so nothing sign-extends. Data1 0x12345678, Data2
    // 0x9ABC and Data3 0xDEF0 give msb 0x123456789ABCDEF0.
    msb = data1 << 32 | data2 << 16 | data3;
    long l = 0;
    for (int i = 0; i < 8; i++)
      l = l << 8 | (data4[i] & 0xFF);
    lsb = l;
  }

  private static synchronized long[] timeBased() {
    if (node == -1) {
      long n = 0;
      try {
        byte[] addr = InetAddress.getLocalHost().getAddress();
        for (int i = 0; i < addr.length; i++)
          n = n << 8 | (addr[i] & 0xFF);
      } catch (Exception e) {
        Log.logError(Strings.translate(Strings.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, e));
        n = random.nextLong();
      }
      // Not a MAC address, so the multicast bit is set.
      node = (n & 0xFFFFFFFFFFFFL) | 0x010000000000L;
    }
    // Milliseconds times 10000 gives 100 ns units, and the offset moves the count to start at
    // 1582.
    long time = System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET;
    // Ids made in the same millisecond get consecutive times, so they stay distinct within the
    // process. The method is synchronized to guard lastTime.
    if (time <= lastTime)
      time = lastTime + 1;
    lastTime = time;
    // time_low goes in the top 32 bits, then time_mid, then time_hi with version 1 (0x1000) in its
    // top nibble.
    long hi = (time & 0xFFFFFFFFL) << 32 | (time >>> 32 & 0xFFFF) << 16 | 0x1000 | (time >>> 48 & 0x0FFF);
    // 0x8000 puts the variant bits 10 above the clock sequence, and the node fills the low 48
    // bits.
    long lo = (0x8000L | clockSeq) << 48 | node;
    return new long[] { hi, lo };
  }

  public boolean equals(Object o) {
    return o instanceof Uuid && ((Uuid) o).msb == msb && ((Uuid) o).lsb == lsb;
  }

  public int hashCode() {
    return Long.hashCode(msb ^ lsb);
  }

  public String toString() {
    return new UUID(msb, lsb).toString();
  }
}
