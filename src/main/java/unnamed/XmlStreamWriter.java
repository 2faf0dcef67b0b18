package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import okhttp3.internal.cache.DiskLruCache;
import okhttp3.internal.cache.InternalCache;

public final class XmlStreamWriter implements Closeable, Flushable {

    InternalCache stream;
    DiskLruCache writer;

    @Override public final void close() throws IOException {
        // Only writer is closed here; stream is left as it is.
        writer.close();
    }

    @Override public final void flush() throws IOException {
        writer.flush();
    }

}
