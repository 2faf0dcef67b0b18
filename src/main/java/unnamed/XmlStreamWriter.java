package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public final class XmlStreamWriter implements Closeable, Flushable {

    StreamTarget stream;
    StreamSink writer;

    @Override public final void close() throws IOException {
        // Only writer is closed here; stream is left as it is.
        writer.close();
    }

    @Override public final void flush() throws IOException {
        writer.flush();
    }

}
