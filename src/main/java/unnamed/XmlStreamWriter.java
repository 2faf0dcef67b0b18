package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import okhttp3.internal.cache.DiskLruCache;
import okhttp3.internal.cache.InternalCache;

public final class XmlStreamWriter implements Closeable, Flushable {

    InternalCache internalCache;
    DiskLruCache cache;

    @Override public final void close() throws IOException {
        // Only cache is closed here; internalCache is left as it is.
        cache.close();
    }

    @Override public final void flush() throws IOException {
        cache.flush();
    }

}
