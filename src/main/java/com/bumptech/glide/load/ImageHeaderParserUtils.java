/*
 * Works out an image's type or orientation by asking a list of ImageHeaderParser instances in
 * order and returning the first definite answer. The stream versions mark the stream once,
 * wrapping it in a RecyclableBufferedInputStream when it can't mark. They reset it after every
 * parser, so each parser reads from the same starting point.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {

    /**
     * Read limit passed to mark, 5 × 1024 × 1024 bytes, so a parser may read up to 5 MiB of header
     * and reset can still return to the mark.
     */
    private static final int MARK_POSITION = 5242880;

    /**
     * Parsers are tried in list order and the first answer other than UNKNOWN wins; a null buffer
     * or an empty list gives UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        int size = parsers.size();
        int i = 0;
        while (i < size) {
            ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType type = parser.getType(buffer);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
            i++;
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream bufferedInputStream = is;
        // reset needs mark support, so a stream without it is wrapped in a buffered stream whose
        // buffer comes from the pool.
        if (!is.markSupported()) {
            bufferedInputStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        bufferedInputStream.mark(MARK_POSITION);
        int size = parsers.size();
        int i = 0;
        while (i < size) {
            ImageHeaderParser parser = parsers.get(i);
            try {
                ImageHeaderParser.ImageType type = parser.getType(bufferedInputStream);
                if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                    return type;
                }
                i++;
            } finally {
                // Runs after every parser, including the one that returns a type or throws, so the
                // next parser starts at the marked position.
                bufferedInputStream.reset();
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Same first-answer loop as the stream getType, with -1 meaning no orientation was found; a
     * null stream also gives -1.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        InputStream bufferedInputStream = is;
        if (!is.markSupported()) {
            bufferedInputStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        bufferedInputStream.mark(MARK_POSITION);
        int size = parsers.size();
        int i = 0;
        while (i < size) {
            ImageHeaderParser parser = parsers.get(i);
            try {
                int orientation = parser.getOrientation(bufferedInputStream, byteArrayPool);
                if (orientation != -1) {
                    return orientation;
                }
                i++;
            } finally {
                bufferedInputStream.reset();
            }
        }
        return -1;
    }
}
