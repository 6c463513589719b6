package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Provides shared implementations of common <code>Stream</code> methods.
 */
public interface IOStreams {
     
   /**
    * Copies bytes from a source {@code InputStream} to a target
    * {@code OutputStream}.
    * 
    * @param source The source stream whose data to transfer.
    * @param sink The target that should receive the data from {@code source}.
    * @return The number of bytes transferred.
    * @throws IOException if reading the source or writing the target fails.
    */
   long copy(InputStream source, OutputStream sink) throws IOException;
   
   /**
    * Copies characters from the source {@code Readable} to a target
    * {@code Appendable}.
    * 
    * @param source The source stream whose data to transfer.
    * @param sink The target that should receive the data from {@code source}.
    * @return The number of characters transferred.
    * @throws IOException if reading the source or writing the target fails.
    */
   long copy(Readable source, Appendable sink) throws IOException;
   
   /**
    * Copies bytes from a source {@code java.nio.channels.ReadableByteChannel}
    * to a target {@code java.nio.channels.WritableByteChannel}.
    * 
    * @param source The source stream whose data to transfer.
    * @param sink The target that should receive the data from {@code source}.
    * @return The number of bytes transferred.
    * @throws IOException if reading the source or writing the target fails.
    */
   long copy(ReadableByteChannel source, WritableByteChannel sink) throws IOException;
   
   /**
    * Provides a stream that always returns end of stream.
    */
   InputStream emptyStream();
   
   /**
    * Provides an {@code OutputStream} that ignores all contents
    * written to the stream.
    * @return The stream data consumer.
    */
   OutputStream nullStream();
   
   /**
    * Provides an {@code InputStream} that can be passed to a consumer
    * without the risk of the consumer closing the stream.
    * @param source The {@code InputStream} that cannot be closed.
    * @return A non-closing wrapper for the source stream.
    */
   InputStream uncloseable(InputStream source);
   
   /**
    * Determines whether the given input stream is an empty stream.
    * @param source An InputStream.
    * @return {@code true} if the stream is empty.
    */
   boolean isEmptyStream(InputStream source);
   
   /**
    * Copies the contents of a stream to a string.
    * @param source The source stream whose data to transfer.
    * @return A string representation of {@code source} contents.
    * @throws IOException if reading the source fails.
    */
   String asString(InputStream source) throws IOException;
   
   /**
    * Copies the contents of a character stream to a string.
    * @param readable The source stream whose data to transfer.
    * @return A string representation of {@code readable} contents.
    * @throws IOException if reading the source fails.
    */
   String asString(Readable readable) throws IOException;
   
   /**
    * A byte-oriented input stream backed on the given character sequence.
    * @param text A source of data.
    * @return The character sequence transcribed to an input stream.
    * @throws IOException if the conversion fails.
    */
   InputStream asInputStream(CharSequence text) throws IOException;

   
   /**
    * A byte-oriented input stream backed on the given byte array.
    * @param bytes A source of data.
    * @return The byte array transcribed to an {@code InputStream}.
    */
   InputStream asInputStream(byte[] bytes);
   
   /**
    * A byte-oriented, seekable channel based on the given byte array.
    * @param bytes A source of data.
    * @return The byte array transcribed to a {@code java.nio.channels.SeekableByteChannel}.
    */
   SeekableByteChannel asByteChannel(byte[] bytes);
   
   /**
    * Copies the contents of a stream to a byte array.
    * @param input The input data to stream.
    * @return The stream contents as a byte array.
    * @throws IOException if reading the source fails.
    */
   byte[] asByteArray(InputStream input) throws IOException;
   
   /**
    * Copies the contents of a character stream to a byte array.
    * @param input The input data to stream.
    * @return The stream contents as a byte array.
    * @throws IOException if reading the source fails.
    */
   byte[] asByteArray(Readable input) throws IOException;

   /**
    * Converts the contents of a character sequence to a byte array.
    * @param text The input data to convert.
    * @return The contents as a byte array.
    * @throws IOException if the conversion fails.
    */
   byte[] asByteArray(CharSequence text) throws IOException;
   
   /**
    * Copies the contents of a channel to a byte array.
    * @param channel A channel representing input stream data to stream.
    * @return The stream contents as a byte array.
    * @throws IOException if reading the source fails.
    */	
   byte[] asByteArray(ReadableByteChannel channel) throws IOException;

}
