/*
 * Byte-copy helpers between streams, files and channels, plus a close that never throws. The copy
 * methods read in BUFFER_LEN chunks until read returns a negative count. Except for
 * copyInStringBuilder, they leave the input stream open, so a ZipInputStream can be copied one
 * entry at a time. Only the variants that open a destination file close it. copyInStringBuilder
 * reads an entire stream into a String and closes it.
 */
package com.brinotor.android.nms.core.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

//----------------------------------------------------------------------------------------------------------------------

public class StreamUtils {

  //----------------------------------------------------------------------------------------------------------------------

  private static final String TAG = StreamUtils.class.getSimpleName();

  //----------------------------------------------------------------------------------------------------------------------

  public static final int BUFFER_LEN = 64 * 1024;

  //----------------------------------------------------------------------------------------------------------------------

  public static void close(Closeable closeable) {
    try {
      // Null is accepted, and a failing close is logged rather than propagated.
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException e) {
      Log.e(TAG, "Cannot close the stream.");
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static void copy(InputStream inputStream, File destination) throws IOException {
    // BUFFER_LEN is 64 * 1024 = 65536 bytes per read.
    byte[] buffer = new byte[BUFFER_LEN];
    // The destination is created or truncated. It is closed in finally even when a read fails,
    // while inputStream stays open for the caller.
    OutputStream outputStream = new FileOutputStream(destination);

    try {
      int len;
      while ((len = inputStream.read(buffer, 0, BUFFER_LEN)) >=0 ) {
        outputStream.write(buffer, 0, len);
      }
      outputStream.flush();
    } finally {
      close(outputStream);
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
    byte[] buffer = new byte[BUFFER_LEN];
    int len;
    // Neither stream is flushed or closed here; the caller owns both.
    while ((len = inputStream.read(buffer, 0, BUFFER_LEN)) >=0 ) {
      outputStream.write(buffer, 0, len);
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static void copyChannel(FileInputStream inputStream, File destination) throws IOException {
    FileOutputStream out = new FileOutputStream(destination);
    // Only the output opened here is closed; the input stream stays open.
    copyChannel(inputStream, out);
    close(out);
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static void copyChannel(FileInputStream inputStream, FileOutputStream out) throws IOException {
    FileChannel inChannel = inputStream.getChannel();
    FileChannel outChannel =  out.getChannel();
    // transferFrom reads from the input channel's current position and writes up to
    // inChannel.size() bytes into the output starting at position 0.
    outChannel.transferFrom(inChannel, 0, inChannel.size());
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static String copyInStringBuilder(final InputStream inputStream) throws IOException {
    byte[] buffer = new byte[BUFFER_LEN];
    int nRead ;
    ByteArrayOutputStream builder = new ByteArrayOutputStream();

    while ((nRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
      builder.write(buffer, 0, nRead);
    }
    close(inputStream);
    // The collected bytes are decoded with the platform default charset.
    return new String(builder.toByteArray());
  }

  //----------------------------------------------------------------------------------------------------------------------

}
