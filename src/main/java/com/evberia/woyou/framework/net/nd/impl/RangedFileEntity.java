package com.evberia.woyou.framework.net.nd.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A file body sent from a byte offset, for resuming an upload: the bytes from startPos to the end
 * of the file.
 */
public class RangedFileEntity extends AbstractHttpEntity {
    private final File file;

    /**
     * 0 by default, which sends the whole file. Set it before sending, as length and content are
     * both read from it then.
     */
    private int startPos;

    public RangedFileEntity(File file, String contentType) {
        super();
        this.file = file;
        setContentType(contentType);
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    @Override
    public boolean isRepeatable() {
        // Each getContent opens the file anew, so a retry resends the same range.
        return true;
    }

    @Override
    public long getContentLength() {
        // Example: a 10000-byte file with startPos 4096 gives 5904. The file length is read at
        // each call.
        return file.length() - startPos;
    }

    @Override
    public InputStream getContent() throws IOException {
        InputStream in = new FileInputStream(file);
        long skip = startPos;
        // skip may move fewer bytes than asked, so it repeats; it stops once nothing is skipped,
        // e.g. at end of file.
        while (skip > 0) {
            long skipped = in.skip(skip);
            if (skipped <= 0) {
                break;
            }
            skip -= skipped;
        }
        return in;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Only the file stream is closed; outstream belongs to the caller.
        InputStream in = getContent();
        try {
            byte[] buffer = new byte[4 * 1024];
            for (int len; (len = in.read(buffer)) != -1;) {
                outstream.write(buffer, 0, len);
            }
            outstream.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public boolean isStreaming() {
        // Not streaming: the content comes from a file and can be read again.
        return false;
    }
}
