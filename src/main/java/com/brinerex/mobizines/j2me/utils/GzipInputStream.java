package com.brinerex.mobizines.j2me.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks a gzip-compressed download. The JDK's gzip stream does the work (MicroEmulator runs on the JDK).
 */
public final class GzipInputStream extends java.util.zip.GZIPInputStream {
    public GzipInputStream(InputStream in) throws IOException {
        super(in);
    }
}
