/*
 * Forwards write, read and close to another stream while holding this wrapper's lock, so they run
 * one at a time.
 */
package com.yahoo.dhrainbow.dhapi;

import java.io.IOException;

public class SynchronizedStream extends Stream {

    private Stream delegate;
    
    public SynchronizedStream(Stream delegate) throws IOException {
        // The superclass constructor reloads the configuration file and builds its own serializer
        // or deserializer, so wrapping can throw IOException.
        super(delegate.mode);
        this.delegate = delegate;
    }
    
    @Override
    public synchronized void write(Record r) throws IOException, DataLossException,
            DataSerializationException {
        delegate.write(r);
    }

    @Override
    public synchronized void close() throws IOException {
        delegate.close();
    }

    @Override
    public synchronized boolean read(Record r) throws IOException, DataSerializationException,
            BadEventTypeVersionException {
        return delegate.read(r);
    }
}
