/*
 * Computes the standard CRC-32 of a byte range using a 256-entry lookup table that the static
 * initializer builds once. Values are kept in longs so the unsigned 32-bit register never turns
 * negative.
 */
package unnamed;

// CRC-32 using the reflected polynomial 0xEDB88320
public final class Crc32 {
    private static long[] crcTable = new long[256];

    public Crc32() {
    }

    public static int checksum(byte[] data, int offset, int length) {
        long crc = 4294967295L;

        for(int index = offset; index < offset + length; ++index) {
            // The byte is masked to 0-255, so negative bytes still pick a valid table slot.
            crc = crcTable[(int)((crc ^ data[index]) & 255L)] ^ crc >> 8;
        }

        return (int)(crc ^ 4294967295L);
    }

    static {
        for(int entry = 0; entry < 256; ++entry) {
            long value = entry;

            for(int bit = 0; bit < 8; ++bit) {
                if ((value & 1L) != 0L) {
                    value = 3988292384L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }

            crcTable[entry] = value;
        }

    }
}
