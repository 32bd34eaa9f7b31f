/*
 * Reads an ID3v1 tag from the end of a stream for the track info tasks: readTag closes the stream
 * however reading ends, readTagFrom keeps the last 128 bytes it reads, and field cuts each text
 * field out of them.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A track info lookup the screens hold in one field and cancel with cancel(true).
 */
public abstract class BaseInfoTask<P> extends AsyncTask<P, Void, Object> {

    private static final int TAG_SIZE = 128;

    /**
     * Reads the ID3v1 tag from the last 128 bytes of a stream: "TAG", then title (30 bytes),
     * artist (30), album (30) and year (4). length is the stream's size, or -1 when unknown (the
     * stream is then read to its end). A stream without a tag gives empty fields. The stream is closed.
     */
    static TrackInfo readTag(InputStream in, long length) throws IOException {
        try {
            return readTagFrom(in, length);
        } finally {
            in.close();
        }
    }

    private static TrackInfo readTagFrom(InputStream in, long length) throws IOException {
        // With length -1 or at most 128, toSkip is not positive and nothing is skipped; a skip
        // that moves nothing also ends skipping, and the ring below copes with whatever is left.
        long toSkip = length - TAG_SIZE;
        while (toSkip > 0) {
            long skipped = in.skip(toSkip);
            if (skipped <= 0) {
                break;
            }
            toSkip -= skipped;
        }
        // the last 128 bytes read, kept in a ring
        byte[] ring = new byte[TAG_SIZE];
        long total = 0;
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            for (int i = 0; i < n; i++) {
                // Byte number total goes to slot total % 128, so when reading ends the ring holds
                // the last 128 bytes.
                ring[(int) (total++ % TAG_SIZE)] = buffer[i];
            }
        }
        TrackInfo info = new TrackInfo();
        if (total < TAG_SIZE) {
            return info;
        }
        byte[] tag = new byte[TAG_SIZE];
        for (int i = 0; i < TAG_SIZE; i++) {
            // Unrolls the ring from its oldest slot: with total = 300, tag[0] is slot 44, tag[83]
            // is slot 127 and tag[84] wraps to slot 0.
            tag[i] = ring[(int) ((total + i) % TAG_SIZE)];
        }
        if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
            info.title = field(tag, 3, 30);
            info.artist = field(tag, 33, 30);
            info.album = field(tag, 63, 30);
            info.year = field(tag, 93, 4);
        }
        return info;
    }

    private static String field(byte[] tag, int offset, int size) {
        int end = offset;
        // A field ends at its first zero byte or at its fixed size; ISO-8859-1 gives one char per
        // byte, and trim drops padding spaces.
        while (end < offset + size && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
