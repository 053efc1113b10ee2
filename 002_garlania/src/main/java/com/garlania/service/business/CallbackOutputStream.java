/*
 * Collects bytes written to the stream into lines and hands each completed line, trimmed, to the
 * given consumer.
 */
package com.garlania.service.business;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

public class CallbackOutputStream extends OutputStream {
    private final Consumer<String> consumer;
    private final StringBuffer stringBuffer = new StringBuffer();

    public CallbackOutputStream(@NotNull final Consumer<String> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void write(int b) throws IOException {
        char c = (char) b;
        stringBuffer.append(c);
        consumeIfNeeded();
    }

    @Override
    public void flush() {
        consumeIfNeeded();
    }

    @Override
    public void close() throws IOException {
        super.close();
        consumeIfNeeded();
    }

    private void consumeIfNeeded() {
        int length = stringBuffer.length();
        // Only a buffer ending in a newline is delivered and cleared, so text after the last
        // newline stays buffered even on flush or close; with a null consumer the line is simply
        // dropped.
        if (length > 0 && '\n' == stringBuffer.charAt(length - 1)) {
            if (null != consumer) {
                consumer.accept(stringBuffer.toString().trim());
            }
            stringBuffer.delete(0, length);
        }
    }
}
