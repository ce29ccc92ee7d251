/*
 * Streams a file as an upload body in 4096-byte chunks and reports the running total of bytes
 * written to an optional ProgressListener after each chunk. The content length is the file's size.
 * Each call to getContent or writeTo opens a fresh FileInputStream, so the body can be written
 * more than once.
 */
package com.solnovio.ttt.net;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file body for uploads that tells its listener, after every chunk written, how many bytes have
 * been sent so far in total.
 */
public class InputStreamEntity extends AbstractHttpEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private static final int BUFFER_SIZE = 4096;

    private final File file;
    private final ProgressListener listener;

    public InputStreamEntity(File file, ProgressListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    @Override
    public InputStream getContent() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            int len;
            // The listener gets the cumulative count, not the chunk size. For example, a
            // 10000-byte file read in full chunks reports 4096, then 8192, then 10000.
            while ((len = in.read(buffer)) != -1) {
                outstream.write(buffer, 0, len);
                sent += len;
                if (listener != null) {
                    listener.transferred(sent);
                }
            }
            outstream.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
