/*
 * Encodes and decodes the binary fields of egress frames. A Writer appends values to an in-memory
 * buffer, and a Reader consumes them from an array in the same order. Variable-length numbers use
 * 7-bit groups, least significant first, with the high bit set on every byte but the last. Fixed
 * ints are four bytes, big-endian. The Reader rejects truncation, non-minimal numbers, values over
 * a caller limit and leftover bytes through invalid(), so malformed input surfaces as
 * IllegalArgumentException with a shared prefix.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Canonical varint and fixed-width binary primitives for egress frames. */
final class EgressBytes {

    /**
     * Every method returns this so writes chain; bytes accumulate in the inherited buffer.
     */
    static final class Writer extends ByteArrayOutputStream {
        Writer integer(int value) {
            // Only non-negative values are encoded; e.g. 300 becomes 0xAC 0x02 (low seven bits
            // 0x2C plus the continuation bit, then 2).
            if (value < 0) throw new IllegalArgumentException("Negative wire integer");
            int remaining = value;
            do {
                int part = remaining & 0x7F;
                remaining >>>= 7;
                // The continuation bit is set only while bits remain, so zero writes a single
                // 0x00.
                write(part | (remaining == 0 ? 0 : 0x80));
            } while (remaining != 0);
            return this;
        }

        Writer number(long value) {
            if (value < 0) throw new IllegalArgumentException("Negative wire number");
            long remaining = value;
            do {
                // The long form needs up to nine bytes, e.g. for Long.MAX_VALUE's 63 bits.
                int part = (int) remaining & 0x7F;
                remaining >>>= 7;
                write(part | (remaining == 0 ? 0 : 0x80));
            } while (remaining != 0);
            return this;
        }

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of value.
         */
        Writer octet(int value) {
            write(value);
            return this;
        }

        Writer bytes(byte[] value) {
            writeBytes(value);
            return this;
        }

        Writer fixedInt(int value) {
            // Shifts 24, 16, 8, 0 emit the most significant byte first.
            for (int s = 24; s >= 0; s -= 8) write(value >>> s);
            return this;
        }
    }

    static final class Reader {
        private final byte[] bytes;
        private int position;

        Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        int remaining() {
            return bytes.length - position;
        }

        /**
         * Returns 0..255, not a signed byte.
         */
        int octet() {
            if (remaining() == 0) throw invalid("Truncated frame");
            return bytes[position++] & 0xFF;
        }

        /**
         * Reads at most nine groups (shifts 0..56), covering 63 bits; a further continuation bit
         * is an overflow. A zero final group after the first byte, such as 0x80 0x00 for zero, is
         * rejected, so each value has exactly one accepted encoding, the one Writer emits.
         */
        long number() {
            long value = 0;
            for (int s = 0; s <= 56; s += 7) {
                int part = octet();
                value |= ((long) (part & 0x7F)) << s;
                if ((part & 0x80) == 0) {
                    if (s != 0 && (part & 0x7F) == 0) throw invalid("Noncanonical number");
                    return value;
                }
            }
            throw invalid("Wire number overflow");
        }

        int integer(int maximum) {
            long value = number();
            // The limit check also keeps the int cast exact, since number() never returns a
            // negative.
            if (value > maximum) throw invalid("Wire length exceeds limit");
            return (int) value;
        }

        byte[] bytes(int size) {
            if (size < 0 || size > remaining()) throw invalid("Truncated bytes");
            // The returned array is a copy, independent of the frame buffer.
            byte[] out = Arrays.copyOfRange(bytes, position, position + size);
            position += size;
            return out;
        }

        int fixedInt() {
            // Operands evaluate left to right, so the first byte read becomes the top byte.
            return (octet() << 24) | (octet() << 16) | (octet() << 8) | octet();
        }

        /**
         * Length-prefixed UTF-8, with maximum bounding the byte length, not the character count.
         */
        String utf(int maximum) {
            return new String(bytes(integer(maximum)), StandardCharsets.UTF_8);
        }

        /**
         * Called after the last field so a frame carrying extra data fails.
         */
        void end() {
            if (remaining() != 0) throw invalid("Trailing frame bytes");
        }
    }

    static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException("Hassium egress v3: " + message);
    }

    private EgressBytes() {
    }
}
