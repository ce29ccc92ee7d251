// Stand-in for the JNI iLBC codec library: the same calls, done by libjitsi's pure-Java iLBC.
package com.googlecode.fenravia;

import org.jitsi.impl.neomedia.codec.audio.ilbc.IlbcBridge;

/**
 * iLBC (RFC 3951) in its 20 ms mode: 320 bytes of PCM (160 samples, 16-bit little-endian, 8 kHz
 * mono) become one 38-byte frame, and back. Callers may pass any number of bytes: what does not
 * fill a whole frame is kept and completed by the next call on the same thread. Each thread (one
 * recording or one playback) has its own encoder and decoder state.
 */
public class Codec {
    private static final int MODE = 20;
    private static final int PCM_FRAME = 320;
    private static final int CODED_FRAME = 38;

    private static final Codec instance = new Codec();

    public static Codec instance() {
        return instance;
    }

    private final ThreadLocal<FrameStream> encoders = new ThreadLocal<FrameStream>() {
        @Override
        protected FrameStream initialValue() {
            final IlbcBridge.Encoder encoder = new IlbcBridge.Encoder(MODE);
            return new FrameStream(PCM_FRAME) {
                @Override
                int frame(byte[] in, int inOff, byte[] out, int outOff) {
                    return encoder.encode(in, inOff, out, outOff);
                }
            };
        }
    };

    private final ThreadLocal<FrameStream> decoders = new ThreadLocal<FrameStream>() {
        @Override
        protected FrameStream initialValue() {
            final IlbcBridge.Decoder decoder = new IlbcBridge.Decoder(MODE);
            return new FrameStream(CODED_FRAME) {
                @Override
                int frame(byte[] in, int inOff, byte[] out, int outOff) {
                    return decoder.decode(in, inOff, out, outOff);
                }
            };
        }
    };

    private Codec() {
    }

    /**
     * Encodes len bytes of PCM; returns the number of coded bytes written to data (38 per whole
     * frame). A len of 0 or less (a failed read) writes nothing.
     */
    public int encode(byte[] samples, int offset, int len, byte[] data, int dataOffset) {
        if (len <= 0) {
            return 0;
        }
        return encoders.get().code(samples, offset, len, data, dataOffset);
    }

    /**
     * Decodes len coded bytes; returns the number of PCM bytes written to samples (320 per whole
     * frame). A len of 0 or less writes nothing.
     */
    public int decode(byte[] data, int offset, int len, byte[] samples, int samplesOffset) {
        if (len <= 0) {
            return 0;
        }
        return decoders.get().code(data, offset, len, samples, samplesOffset);
    }

    /**
     * Cuts a byte stream into frames of a fixed size, carrying an incomplete frame over to the
     * next call.
     */
    private abstract static class FrameStream {
        private final byte[] pending;
        private int pendingLen;

        FrameStream(int frameSize) {
            pending = new byte[frameSize];
        }

        /** Codes one whole frame; returns the number of bytes written. */
        abstract int frame(byte[] in, int inOff, byte[] out, int outOff);

        int code(byte[] in, int off, int len, byte[] out, int outOff) {
            int frameSize = pending.length;
            int end = off + len;
            int written = 0;
            while (off < end) {
                if (pendingLen == 0 && end - off >= frameSize) {
                    written += frame(in, off, out, outOff + written);
                    off += frameSize;
                } else {
                    int n = Math.min(frameSize - pendingLen, end - off);
                    System.arraycopy(in, off, pending, pendingLen, n);
                    pendingLen += n;
                    off += n;
                    if (pendingLen == frameSize) {
                        written += frame(pending, 0, out, outOff + written);
                        pendingLen = 0;
                    }
                }
            }
            return written;
        }
    }
}
