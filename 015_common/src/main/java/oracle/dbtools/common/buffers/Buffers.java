/*
 * Copies input streams into buffers and hands back handles to read them. buffer() creates a
 * DiskOrMemoryBuffer, drains the input into its output stream through NIO channels, then acquires
 * a handle from it. newBuffer(Storage) picks a DiskBuffer or MemoryBuffer explicitly, and
 * passThrough wraps the stream in a PassThroughBuffer. disposeOnCloseStream ties a handle's
 * release to closing the stream read from it.
 */
package oracle.dbtools.common.buffers;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class Buffers {
  public static enum Storage {
    DISK, RAM
  };

  public static BufferHandle buffer(InputStream is) throws IOException {
    StreamBuffer buf = newBuffer();
    try (OutputStream os = buf.open()) {
      drain(is, os);
      // The caller's stream is closed here only after a complete drain; if drain throws, this line
      // is skipped.
      is.close();
      // acquire runs before try-with-resources closes the output stream.
      return buf.acquire();
    }
  }

  public static InputStream disposeOnCloseStream(final BufferHandle handle) throws IOException {
    return new FilterInputStream(handle.getStream()) {
      @Override
      public void close() throws IOException {
        super.close();
        // The underlying stream closes first, and the handle is released only if that close
        // succeeds.
        handle.close();
      }
    };
  }

  public static StreamBuffer newBuffer() {
    return new DiskOrMemoryBuffer();
  }

  public static StreamBuffer newBuffer(Storage storage) {
    if (Storage.DISK == storage) {
      return new DiskBuffer();
    } else {
      return new MemoryBuffer();
    }
  }

  public static BufferHandle passThrough(InputStream is) throws IOException {
    return new PassThroughBuffer(is);
  }

  static File tempFile() throws IOException {
    return File.createTempFile("alfa-stage", "alfa");
  }

  private static long drain(InputStream is, OutputStream os) throws IOException {
    ReadableByteChannel source = Channels.newChannel(is);
    WritableByteChannel destination = Channels.newChannel(os);
    return drain(source, destination);
  }

  private static long drain(ReadableByteChannel source, WritableByteChannel destination)
      throws IOException {
    long length = 0;
    // 4096 × 16 gives a 65536-byte heap buffer.
    ByteBuffer buffer = ByteBuffer.allocate((int) BUFFER_SIZE * 16);
    while (source.read(buffer) != -1) {
      buffer.flip();
      length += buffer.limit();
      destination.write(buffer);
      // compact keeps bytes that a short write left behind, so the next read appends after them.
      buffer.compact();
    }
    // At end of input, flip exposes any leftover bytes; the loop is needed because one write may
    // not empty the buffer.
    buffer.flip();
    while (buffer.hasRemaining()) {
      destination.write(buffer);
    }
    return length;
  }

  static final long BUFFER_SIZE = 4096;
}
