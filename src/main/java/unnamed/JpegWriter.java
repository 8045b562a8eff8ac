/*
 * Encodes one Image as a baseline JPEG entirely inside the constructor, so a finished object has
 * already written everything to the stream. The constructor first builds the four Huffman code
 * tables, then writes the header segments, then the entropy-coded scan, and ends with the EOI
 * marker. writeScan walks the blocks in raster order; each block is shifted, transformed by
 * forwardDct, quantised into zig-zag order and handed to encodeBlock. The emitted bits pass
 * through writeBits, whose bitBuffer and bitCount carry a partial byte from call to call until
 * writeScan pads the last one.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * The writer half of the game's JPEG encoder: new JpegWriter(image, quality, out) writes one whole baseline
 * JFIF JPEG of image to out. JpegEncoder gives the Y, Cb and Cr planes and the frame and scan fields,
 * JpegQuantTables the quantisation tables (natural order) and the AAN divisors; here are the headers
 * (SOI, APP0, COM, DQT, SOF0, DHT, SOS), the float AAN forward DCT, quantisation, zig-zag order and the
 * Huffman coding with the standard tables of ITU T.81 Annex K. One MCU is one 8x8 block per component.
 */
public final class JpegWriter {

	/**
	 * zigzag[i] is the natural index (row * 8 + column) of the i-th coefficient in zig-zag order;
	 * writeScan splits it with n >> 3 and n & 7, and writeHeaders uses it to reorder the
	 * natural-order quantisation tables.
	 */
	private static final int[] zigzag = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13,
			6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47,
			55, 62, 63 };

	/**
	 * Each bits array holds 16 counts, the number of codes of length 1 to 16, and makeCodes reads
	 * them together with the matching values array; the DC luma and DC chroma tables share
	 * dcValues.
	 */
	private static final int[] dcLumaBits = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
	private static final int[] dcChromaBits = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
	private static final int[] dcValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	private static final int[] acLumaBits = { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d };
	private static final int[] acLumaValues = { 0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61,
			0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72, 0x82,
			0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44,
			0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a,
			0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97,
			0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2,
			0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5,
			0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa };
	private static final int[] acChromaBits = { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 };
	private static final int[] acChromaValues = { 0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61,
			0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0, 0x15, 0x62, 0x72, 0xd1, 0x0a,
			0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43,
			0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
			0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95,
			0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9,
			0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe2, 0xe3, 0xe4,
			0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa };

	/**
	 * The source of the component planes and the frame and scan header fields.
	 */
	private final JpegEncoder info;
	private final JpegQuantTables tables;
	private final OutputStream out;
	/** [table id][symbol] = code and code length, for DC and AC. */
	private final int[][] dcCodes = new int[2][];
	private final int[][] dcSizes = new int[2][];
	private final int[][] acCodes = new int[2][];
	private final int[][] acSizes = new int[2][];
	/**
	 * The partial output byte being filled and how many of its bits are set (0 to 7 between
	 * calls); it must be flushed by the padding at the end of writeScan.
	 */
	private int bitBuffer = 0;
	private int bitCount = 0;

	public JpegWriter(Image image, int quality, OutputStream out) throws IOException {
		this.info = new JpegEncoder(image);
		this.tables = new JpegQuantTables(quality);
		this.out = out;
		makeCodes(dcLumaBits, dcValues, 0, dcCodes, dcSizes);
		makeCodes(dcChromaBits, dcValues, 1, dcCodes, dcSizes);
		makeCodes(acLumaBits, acLumaValues, 0, acCodes, acSizes);
		makeCodes(acChromaBits, acChromaValues, 1, acCodes, acSizes);
		writeHeaders();
		writeScan();
		// EOI closes the image; the stream is flushed but not closed, so the caller keeps
		// ownership of out.
		out.write(0xFF);
		out.write(0xD9);
		out.flush();
	}

	/** Canonical Huffman codes from the code-length counts (T.81 Annex C). */
	private static void makeCodes(int[] bits, int[] values, int id, int[][] codes, int[][] sizes) {
		// Arrays are indexed by the symbol byte, so 256 entries cover every symbol; symbols absent
		// from the table keep code 0 and length 0.
		codes[id] = new int[256];
		sizes[id] = new int[256];
		int code = 0;
		int k = 0;
		for (int length = 1; length <= 16; length++) {
			for (int i = 0; i < bits[length - 1]; i++) {
				codes[id][values[k]] = code;
				sizes[id][values[k]] = length;
				code++;
				k++;
			}
			// Shifting after each length keeps the codes prefix-free: for example, two codes of
			// length 2 get 00 and 01, and the next length-3 code starts at 100.
			code <<= 1;
		}
	}

	private void writeMarker(int marker, int length) throws IOException {
		out.write(0xFF);
		out.write(marker);
		// The big-endian length counts its own two bytes but not the marker, so the comment
		// segment is comment.length + 2.
		out.write(length >> 8);
		out.write(length & 0xFF);
	}

	private void writeHeaders() throws IOException {
		out.write(0xFF);
		out.write(0xD8);
		// APP0 JFIF 1.1, no units, 1:1, no thumbnail
		writeMarker(0xE0, 16);
		out.write(new byte[] { 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 });
		byte[] comment = info.copyright.getBytes();
		writeMarker(0xFE, comment.length + 2);
		out.write(comment);
		// One table byte plus 64 values per table, for the two tables, plus the two length bytes;
		// each table byte t doubles as precision 0 (8-bit) and table id t.
		writeMarker(0xDB, 2 + 2 * 65);
		for (int t = 0; t < 2; t++) {
			int[] quant = (int[]) tables.quants[t];
			out.write(t);
			for (int i = 0; i < 64; i++) {
				out.write(quant[zigzag[i]]);
			}
		}
		// The fixed 8 is the length, precision, height, width and component count bytes; each
		// component adds id, sampling and table id.
		writeMarker(0xC0, 8 + 3 * info.componentCount);
		out.write(info.sampleBits);
		out.write(info.height >> 8);
		out.write(info.height & 0xFF);
		out.write(info.width >> 8);
		out.write(info.width & 0xFF);
		out.write(info.componentCount);
		for (int c = 0; c < info.componentCount; c++) {
			out.write(info.componentIds[c]);
			out.write((info.horizSampling[c] << 4) + info.vertSampling[c]);
			out.write(info.quantTableIds[c]);
		}
		// Each table costs one class byte plus 16 counts plus its values; the two DC tables share
		// dcValues, hence the factor of 2.
		writeMarker(0xC4, 2 + (17 + dcValues.length) * 2 + 17 + acLumaValues.length + 17 + acChromaValues.length);
		writeTable(0x00, dcLumaBits, dcValues);
		writeTable(0x10, acLumaBits, acLumaValues);
		writeTable(0x01, dcChromaBits, dcValues);
		writeTable(0x11, acChromaBits, acChromaValues);
		// The fixed 6 is the length, component count and the three spectral and approximation
		// bytes; each component adds its id and table selector byte.
		writeMarker(0xDA, 6 + 2 * info.componentCount);
		out.write(info.componentCount);
		for (int c = 0; c < info.componentCount; c++) {
			out.write(info.componentIds[c]);
			out.write((info.dcTableIds[c] << 4) + info.acTableIds[c]);
		}
		out.write(info.spectralStart);
		out.write(info.spectralEnd);
		out.write((info.successiveHigh << 4) + info.successiveLow);
	}

	private void writeTable(int classAndId, int[] bits, int[] values) throws IOException {
		// High nibble is the table class (0 DC, 1 AC), low nibble the table id.
		out.write(classAndId);
		for (int i = 0; i < 16; i++) {
			out.write(bits[i]);
		}
		for (int i = 0; i < values.length; i++) {
			out.write(values[i]);
		}
	}

	private void writeScan() throws IOException {
		// DC values are coded as differences from the previous block of the same component,
		// starting from 0.
		int[] lastDc = new int[info.componentCount];
		float[][] block = new float[8][8];
		int[] coefficients = new int[64];
		// The block grid of component 0 drives the loop, and every component gives one block per
		// MCU, which holds only while all components share one sampling grid.
		for (int row = 0; row < info.blockCountY[0]; row++) {
			for (int col = 0; col < info.blockCountX[0]; col++) {
				for (int c = 0; c < info.componentCount; c++) {
					float[][] plane = (float[][]) info.componentData[c];
					// Pixels past the image edge repeat the last row and column, so the padding adds no
					// false edge to the block.
					for (int y = 0; y < 8; y++) {
						int py = Math.min(row * 8 + y, info.height - 1);
						for (int x = 0; x < 8; x++) {
							// Subtracting 128 centres the samples on zero, as baseline JPEG needs
							// before the DCT.
							block[y][x] = plane[py][Math.min(col * 8 + x, info.width - 1)] - 128f;
						}
					}
					forwardDct(block);
					double[] divisors = (double[]) tables.scales[info.quantTableIds[c]];
					for (int i = 0; i < 64; i++) {
						int n = zigzag[i];
						// floor(x + 0.5) rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
						coefficients[i] = (int) Math.floor(block[n >> 3][n & 7] * divisors[n] + 0.5);
					}
					encodeBlock(coefficients, lastDc[c], info.dcTableIds[c], info.acTableIds[c]);
					lastDc[c] = coefficients[0];
				}
			}
		}
		// pad the last byte with 1 bits
		if (bitCount > 0) {
			// The low bits of 0x7F are all ones for any count from 1 to 7, so the final byte is
			// completed with 1 bits.
			writeBits(0x7F, 8 - bitCount);
		}
	}

	/** Float AAN forward DCT of one 8x8 block, in place; the AAN scaling is in the quantisation divisors. */
	private static void forwardDct(float[][] d) {
		// Pass 0 transforms each row in place and pass 1 then transforms each column of the row
		// results; the scratch array r keeps the reads of one line from being overwritten before
		// they are used.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 8; i++) {
				float d0 = pass == 0 ? d[i][0] : d[0][i], d1 = pass == 0 ? d[i][1] : d[1][i], d2 = pass == 0 ? d[i][2] : d[2][i],
						d3 = pass == 0 ? d[i][3] : d[3][i], d4 = pass == 0 ? d[i][4] : d[4][i], d5 = pass == 0 ? d[i][5] : d[5][i],
						d6 = pass == 0 ? d[i][6] : d[6][i], d7 = pass == 0 ? d[i][7] : d[7][i];
				float tmp0 = d0 + d7, tmp7 = d0 - d7, tmp1 = d1 + d6, tmp6 = d1 - d6;
				float tmp2 = d2 + d5, tmp5 = d2 - d5, tmp3 = d3 + d4, tmp4 = d3 - d4;
				float tmp10 = tmp0 + tmp3, tmp13 = tmp0 - tmp3, tmp11 = tmp1 + tmp2, tmp12 = tmp1 - tmp2;
				float[] r = new float[8];
				r[0] = tmp10 + tmp11;
				r[4] = tmp10 - tmp11;
				float z1 = (tmp12 + tmp13) * 0.707106781f;
				r[2] = tmp13 + z1;
				r[6] = tmp13 - z1;
				tmp10 = tmp4 + tmp5;
				tmp11 = tmp5 + tmp6;
				tmp12 = tmp6 + tmp7;
				float z5 = (tmp10 - tmp12) * 0.382683433f;
				float z2 = 0.541196100f * tmp10 + z5;
				float z4 = 1.306562965f * tmp12 + z5;
				float z3 = tmp11 * 0.707106781f;
				float z11 = tmp7 + z3, z13 = tmp7 - z3;
				r[5] = z13 + z2;
				r[3] = z13 - z2;
				r[1] = z11 + z4;
				r[7] = z11 - z4;
				for (int k = 0; k < 8; k++) {
					if (pass == 0) {
						d[i][k] = r[k];
					} else {
						d[k][i] = r[k];
					}
				}
			}
		}
	}

	private void encodeBlock(int[] zz, int previousDc, int dcTable, int acTable) throws IOException {
		int diff = zz[0] - previousDc;
		int size = category(diff);
		writeBits(dcCodes[dcTable][size], dcSizes[dcTable][size]);
		if (size > 0) {
			// A negative value is sent as the low bits of value - 1: for diff = -3, category is 2
			// and -4 ends in binary 00, while +3 would send 11.
			writeBits(diff < 0 ? diff - 1 : diff, size);
		}
		int run = 0;
		for (int k = 1; k < 64; k++) {
			int value = zz[k];
			if (value == 0) {
				run++;
				continue;
			}
			// A run of 16 or more zeros before a nonzero value is sent as one 0xF0 code per 16
			// zeros: a run of 20 followed by 3 sends one 0xF0, then symbol 0x42 (run 4, size 2).
			while (run > 15) {
				writeBits(acCodes[acTable][0xF0], acSizes[acTable][0xF0]);
				run -= 16;
			}
			size = category(value);
			int symbol = (run << 4) + size;
			writeBits(acCodes[acTable][symbol], acSizes[acTable][symbol]);
			writeBits(value < 0 ? value - 1 : value, size);
			run = 0;
		}
		// Zeros that reach the end of the block are sent as the single symbol 0 instead of their
		// run; a block whose last coefficient is nonzero needs none.
		if (run > 0) {
			writeBits(acCodes[acTable][0], acSizes[acTable][0]);
		}
	}

	/** Number of bits of |value| (the JPEG size category). */
	private static int category(int value) {
		// Example: 5 is binary 101, so its category is 3; 0 gives 0, and then no extra bits follow
		// its code.
		int v = value < 0 ? -value : value;
		int size = 0;
		while (v != 0) {
			size++;
			v >>= 1;
		}
		return size;
	}

	/** Writes the low size bits of bits, most significant first; a 0xFF byte is followed by 0x00. */
	private void writeBits(int bits, int size) throws IOException {
		for (int i = size - 1; i >= 0; i--) {
			// Bits are shifted in most significant first, so a byte goes out as soon as eight have
			// been collected.
			bitBuffer = (bitBuffer << 1) | ((bits >> i) & 1);
			bitCount++;
			if (bitCount == 8) {
				out.write(bitBuffer);
				if (bitBuffer == 0xFF) {
					out.write(0);
				}
				bitBuffer = 0;
				bitCount = 0;
			}
		}
	}
}
