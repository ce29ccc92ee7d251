// Part of the stand-in for com.googlecode.fenravia.Codec: opens libjitsi's package-private
// pure-Java iLBC (RFC 3951) encoder and decoder to it. Lives in libjitsi's package for that reason.
package org.jitsi.impl.neomedia.codec.audio.ilbc;

/**
 * One iLBC frame at a time, PCM as 16-bit little-endian mono at 8 kHz. Each Encoder and Decoder
 * keeps the state of one stream, so one object serves one thread.
 */
public class IlbcBridge {

    private IlbcBridge() {
    }

    public static class Encoder {
        private final ilbc_encoder encoder;

        /** mode: 20 or 30 (ms per frame). */
        public Encoder(int mode) {
            encoder = new ilbc_encoder(mode);
        }

        /** Encodes one frame of PCM at pcm[pcmOff]; returns the number of coded bytes written. */
        public int encode(byte[] pcm, int pcmOff, byte[] out, int outOff) {
            return encoder.encode(out, outOff, pcm, pcmOff);
        }
    }

    public static class Decoder {
        private final ilbc_decoder decoder;

        /** mode: 20 or 30 (ms per frame); the enhancer is on. */
        public Decoder(int mode) {
            decoder = new ilbc_decoder(mode, 1);
        }

        /** Decodes one coded frame at in[inOff] into pcm[pcmOff]; returns the number of PCM bytes written. */
        public int decode(byte[] in, int inOff, byte[] pcm, int pcmOff) {
            // libjitsi returns the number of 16-bit samples.
            return 2 * decoder.decode(pcm, pcmOff, in, inOff, (short) 1);
        }
    }
}
