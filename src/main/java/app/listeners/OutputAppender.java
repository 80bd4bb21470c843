/*
 * Appends shell output chunks to a shared StringBuilder as text. The UTF-8 decoder is set to
 * replace malformed or unmappable bytes, so bad input becomes replacement characters instead of an
 * exception.
 */
package app.listeners;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import core.UnitValue;
import functions.Func1;
import text.Encodings;

/**
 * Decodes the chunks as one UTF-8 stream: the bytes of a character split between chunks wait for
 * the next chunk.
 */
public final class OutputAppender implements Func1 {
    public final StringBuilder buffer;
    private final CharsetDecoder decoder = Encodings.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private ByteBuffer rest = ByteBuffer.allocate(0);

    public OutputAppender(StringBuilder sb) {
        this.buffer = sb;
    }

    @Override
    public final Object invoke(Object chunk) {
        byte[] bytes = (byte[]) chunk;
        // Leftover bytes from the previous chunk go first. For example, a 3-byte character split
        // 2+1 across chunks is decoded whole once the third byte arrives.
        ByteBuffer in = ByteBuffer.allocate(rest.remaining() + bytes.length).put(rest).put(bytes);
        in.flip();
        // UTF-8 never yields more chars than input bytes, so an output buffer sized to the input
        // is large enough.
        CharBuffer out = CharBuffer.allocate(in.remaining());
        // With endOfInput false, the decoder stops at an incomplete trailing sequence and leaves
        // it unread instead of replacing it.
        decoder.decode(in, out, false);
        // The buffer's remaining bytes are the undecoded tail, which the next call copies ahead of
        // the new bytes.
        rest = in;
        this.buffer.append(out.flip());
        return UnitValue.INSTANCE;
    }
}
