/*
 * Supplies the shared behaviour of gzip-encoded HTTP entities. A subclass writes its compressed
 * body in writeTo. This class reports a gzip Content-Encoding, marks the entity repeatable and
 * non-streaming, and builds getContent by replaying writeTo into memory. copyStream is a helper
 * for pumping data into a GZIPOutputStream and finishing it.
 */
package sia.filetransfer.pcserver.server.gzip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

/**
Base class for gzip-encoded HTTP entities.
**/
public abstract class CompressedEntity
extends AbstractHttpEntity
implements Cloneable
{
        @Override
        public boolean isRepeatable()
        {
                return true;
        }

        @Override
        public boolean isStreaming()
        {
                return false;
        }

        @Override
        public Header getContentEncoding()
        {
                return new BasicHeader("Content-Encoding", "gzip");
        }

        @Override
        public Object clone()
        throws CloneNotSupportedException
        {
                return super.clone();
        }

        /**
         * The whole body is produced into a byte array before reading, so each call reruns writeTo
         * and memory use grows with the body size.
         */
        @Override
        public InputStream getContent()
        throws IOException
        {
                ByteArrayOutputStream outbuffer =
                new ByteArrayOutputStream();

                writeTo(outbuffer);

                return new ByteArrayInputStream(outbuffer.toByteArray());
        }

        public void copyStream(InputStream instream, OutputStream outstream)
        throws IOException, DataFormatException
        {
                byte buffer[] = new byte[4096];
                int numread;

                while ((numread = instream.read(buffer)) != -1)
                        outstream.write(buffer, 0, numread);

                // finish writes the gzip trailer without closing the underlying stream, so the
                // caller can keep using it; flush then pushes out any buffered bytes.
                if (outstream instanceof GZIPOutputStream)
                        ((GZIPOutputStream) outstream).finish();

                outstream.flush();
        }
}
