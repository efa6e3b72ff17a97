/*
 * Computes a CRC32 over strings fed in order and returns the 32-bit value as a long.
 */
package com.cyteto.excomm.utils;

import java.util.Arrays;
import java.util.zip.CRC32;

public class Checksum {
  
  public static long crc( String... strings ) {

    return crc( Arrays.asList( strings ) );

  }

  public static long crc( Iterable<String> strings ) {

    CRC32 crc = new CRC32();

    for( String string : strings ) {
      // A null adds no bytes, so (null, "a") and ("a") give the same CRC; getBytes uses the
      // platform default charset.
      crc.update( string == null ? "".getBytes() : string.getBytes() );
    }

    return crc.getValue();

  }

}
