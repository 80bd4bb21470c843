package app.listeners;

import core.UnitValue;
import functions.Func1;
import text.Encodings;

/**
 * Decodes each chunk separately as UTF-8, so a character split between chunks comes out garbled.
 */
public final class OutputAppender implements Func1 {
    public final StringBuilder buffer;

    public OutputAppender(StringBuilder sb) {
        this.buffer = sb;
    }

    @Override
    public final Object invoke(Object p0) {
        byte[] bytes = (byte[]) p0;
        String str = new String(bytes, Encodings.UTF_8);
        this.buffer.append(str);
        return UnitValue.INSTANCE;
    }
}
