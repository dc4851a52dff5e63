/*
 * Wraps the upload stream in a counting filter so a listener hears the running total of body bytes
 * written. writeTo puts a fresh CountingOutputStream around the target stream for each call and
 * hands it to MultipartEntity, so the count starts at zero each time.
 */
package com.miravio.beporsim.f;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that reports the number of bytes written while uploading.
 */

public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public ProgressMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The listener must be non-null, since every write calls it.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        /**
         * Receives the total written so far, not the size of the last chunk.
         */
        void onProgress(long totalLength);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long bytesWritten;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.bytesWritten++;
            this.listener.onProgress(this.bytesWritten);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Overriding the array form keeps each chunk a single write rather than
            // FilterOutputStream's byte-by-byte loop; writes of 4096 then 100 bytes report 4096,
            // then 4196.
            out.write(b, off, len);
            this.bytesWritten += len;
            this.listener.onProgress(this.bytesWritten);
        }

    }

}
