/*
 * Builds two 8x8 quantization tables, one for luminance and one for chrominance, for a given
 * quality, plus a matching scale table for each. The constructor runs init once. init clamps the
 * quality, turns it into a percentage q, scales each base entry by q and clamps the result to
 * 1..255. It then derives each scale entry as 1 / (quantizer · row factor · column factor · 8).
 * The results are published through quants and scales, with index 0 for luminance and 1 for
 * chrominance, each as 64 entries in row-major order.
 */
package unnamed;

/**
 * JPEG 量化表和缩放因子表计算
 */
public final class JpegQuantTables {

   /**
    * 块边长（8x8 块）
    */
   public int size = 8;

   /**
    * 量化因子集合，[0] 是亮度量化因子，[1] 是色度量化因子
    * 表值范围 1-255（8x8 块大小）
    */
   public Object[] quants = new Object[2];

   /**
    * 缩放因子集合，[0] 是亮度缩放因子，[1] 是色度缩放因子
    */
   public Object[] scales = new Object[2];

   /**
    * 亮度量化因子表
    * 表值范围 1-255（8x8 块大小）
    */
   private int[] lumaQuant = new int[size * size];

   /**
    * 亮度缩放因子表
    */
   private double[] lumaScale = new double[size * size];

   /**
    * 色度量化因子表
    * 表值范围 1-255（8x8 块大小）
    */
   private int[] chromaQuant = new int[size * size];

   /**
    * 色度缩放因子表
    */
   private double[] chromaScale = new double[size * size];

   /**
    * 构造量化表和缩放因子表
    * @param quality JPEG 质量参数（越限时修正到 1-100）
    */
   public JpegQuantTables(final int quality) {
      init(quality);
   }

   /**
    * Fills the base tables, scales them in place and then derives the scale tables from the scaled
    * values. The steps must run in this order and only once, because a second pass would scale
    * already scaled entries again.
    */
   private void init(final int quality) {
      // 各频率的缩放系数
      double[] scaleFactor = {
         1.000000000, 1.387039845, 1.306562965, 1.175875602,
         1.000000000, 0.785694958, 0.541196100, 0.275899379
      };

      // 修正 quality 的越限情况
      int clampedQuality = quality;
      // Quality 0 or below becomes 1 and above 100 becomes 100, so the division by quality below
      // never divides by zero.
      if(clampedQuality <= 0) {
         clampedQuality = 1;
      }
      if(clampedQuality > 100) {
         clampedQuality = 100;
      }

      // q is a percentage applied to every base entry: 5000 / quality below 50, otherwise 200 -
      // 2·quality. For example, quality 10 gives 500, quality 50 gives 100 (tables unchanged),
      // quality 75 gives 50 and quality 100 gives 0.
      int q;
      if(clampedQuality < 50) {
         q = 5000 / clampedQuality;
      } else {
         q = 200 - (clampedQuality << 1);
      }

      // 亮度量化因子表
      this.lumaQuant[0] = 16;
      // Entries are in row-major order, index = row · 8 + column, as the scale loop below expects.
      this.lumaQuant[1] = 11;
      this.lumaQuant[2] = 10;
      this.lumaQuant[3] = 16;
      this.lumaQuant[4] = 24;
      this.lumaQuant[5] = 40;
      this.lumaQuant[6] = 51;
      this.lumaQuant[7] = 61;

      this.lumaQuant[8] = 12;
      this.lumaQuant[9] = 12;
      this.lumaQuant[10] = 14;
      this.lumaQuant[11] = 19;
      this.lumaQuant[12] = 26;
      this.lumaQuant[13] = 58;
      this.lumaQuant[14] = 60;
      this.lumaQuant[15] = 55;

      this.lumaQuant[16] = 14;
      this.lumaQuant[17] = 13;
      this.lumaQuant[18] = 16;
      this.lumaQuant[19] = 24;
      this.lumaQuant[20] = 40;
      this.lumaQuant[21] = 57;
      this.lumaQuant[22] = 69;
      this.lumaQuant[23] = 56;

      this.lumaQuant[24] = 14;
      this.lumaQuant[25] = 17;
      this.lumaQuant[26] = 22;
      this.lumaQuant[27] = 29;
      this.lumaQuant[28] = 51;
      this.lumaQuant[29] = 87;
      this.lumaQuant[30] = 80;
      this.lumaQuant[31] = 62;

      this.lumaQuant[32] = 18;
      this.lumaQuant[33] = 22;
      this.lumaQuant[34] = 37;
      this.lumaQuant[35] = 56;
      this.lumaQuant[36] = 68;
      this.lumaQuant[37] = 109;
      this.lumaQuant[38] = 103;
      this.lumaQuant[39] = 77;

      this.lumaQuant[40] = 24;
      this.lumaQuant[41] = 35;
      this.lumaQuant[42] = 55;
      this.lumaQuant[43] = 64;
      this.lumaQuant[44] = 81;
      this.lumaQuant[45] = 104;
      this.lumaQuant[46] = 113;
      this.lumaQuant[47] = 92;

      this.lumaQuant[48] = 49;
      this.lumaQuant[49] = 64;
      this.lumaQuant[50] = 78;
      this.lumaQuant[51] = 87;
      this.lumaQuant[52] = 103;
      this.lumaQuant[53] = 121;
      this.lumaQuant[54] = 120;
      this.lumaQuant[55] = 101;

      this.lumaQuant[56] = 72;
      this.lumaQuant[57] = 92;
      this.lumaQuant[58] = 95;
      this.lumaQuant[59] = 98;
      this.lumaQuant[60] = 112;
      this.lumaQuant[61] = 100;
      this.lumaQuant[62] = 103;
      this.lumaQuant[63] = 99;

      // 亮度量化因子表
      for(int i = 0; i < (size * size); i++) {
         // 按质量参数调整量化因子
         int t = (lumaQuant[i] * q + 50) / 100;
         // Adding 50 before dividing by 100 rounds to the nearest integer. At quality 75, entry 16
         // becomes (800 + 50) / 100 = 8. At quality 100, every entry becomes 50 / 100 = 0 and is
         // lifted to 1. At quality 1 (q = 5000), entry 99 gives 4950 and is capped at 255.
         if(t <= 0) {
            t = 1;
         }
         if(t > 255) {
            t = 255;
         }
         this.lumaQuant[i] = t;
      }

      // 亮度缩放因子表
      int index = 0;
      // u walks rows and v walks columns, so index equals u · 8 + v and each entry is divided by
      // the factor of its row and the factor of its column.
      for(int u = 0; u < size; u++) {
         for(int v = 0; v < size; v++) {
            // 缩放因子 = 1 / (量化值 * 行系数 * 列系数 * 8)
            double s = 1 / (lumaQuant[index] * scaleFactor[u] * scaleFactor[v] * 8);
            // At quality 50, entry 0 stays 16 and both of its factors are 1, so its scale is 1 /
            // (16 · 8) = 0.0078125.
            this.lumaScale[index] = s;
            index++;
         }
      }

      // 色度量化因子表
      this.chromaQuant[0] = 17;
      // Row-major like the luminance table; every entry from index 32 onward is 99.
      this.chromaQuant[1] = 18;
      this.chromaQuant[2] = 24;
      this.chromaQuant[3] = 47;
      this.chromaQuant[4] = 99;
      this.chromaQuant[5] = 99;
      this.chromaQuant[6] = 99;
      this.chromaQuant[7] = 99;

      this.chromaQuant[8] = 18;
      this.chromaQuant[9] = 21;
      this.chromaQuant[10] = 26;
      this.chromaQuant[11] = 66;
      this.chromaQuant[12] = 99;
      this.chromaQuant[13] = 99;
      this.chromaQuant[14] = 99;
      this.chromaQuant[15] = 99;

      this.chromaQuant[16] = 24;
      this.chromaQuant[17] = 26;
      this.chromaQuant[18] = 56;
      this.chromaQuant[19] = 99;
      this.chromaQuant[20] = 99;
      this.chromaQuant[21] = 99;
      this.chromaQuant[22] = 99;
      this.chromaQuant[23] = 99;

      this.chromaQuant[24] = 47;
      this.chromaQuant[25] = 66;
      this.chromaQuant[26] = 99;
      this.chromaQuant[27] = 99;
      this.chromaQuant[28] = 99;
      this.chromaQuant[29] = 99;
      this.chromaQuant[30] = 99;
      this.chromaQuant[31] = 99;

      this.chromaQuant[32] = 99;
      this.chromaQuant[33] = 99;
      this.chromaQuant[34] = 99;
      this.chromaQuant[35] = 99;
      this.chromaQuant[36] = 99;
      this.chromaQuant[37] = 99;
      this.chromaQuant[38] = 99;
      this.chromaQuant[39] = 99;

      this.chromaQuant[40] = 99;
      this.chromaQuant[41] = 99;
      this.chromaQuant[42] = 99;
      this.chromaQuant[43] = 99;
      this.chromaQuant[44] = 99;
      this.chromaQuant[45] = 99;
      this.chromaQuant[46] = 99;
      this.chromaQuant[47] = 99;

      this.chromaQuant[48] = 99;
      this.chromaQuant[49] = 99;
      this.chromaQuant[50] = 99;
      this.chromaQuant[51] = 99;
      this.chromaQuant[52] = 99;
      this.chromaQuant[53] = 99;
      this.chromaQuant[54] = 99;
      this.chromaQuant[55] = 99;

      this.chromaQuant[56] = 99;
      this.chromaQuant[57] = 99;
      this.chromaQuant[58] = 99;
      this.chromaQuant[59] = 99;
      this.chromaQuant[60] = 99;
      this.chromaQuant[61] = 99;
      this.chromaQuant[62] = 99;
      this.chromaQuant[63] = 99;

      // 色度量化因子表
      for(int i = 0; i < (size * size); i++) {
         // 按质量参数调整量化因子
         int t = (chromaQuant[i] * q + 50) / 100;
         // Same rounding and 1..255 clamp as the luminance loop.
         if(t <= 0) {
            t = 1;
         }
         if(t >= 255) {
            t = 255;
         }
         this.chromaQuant[i] = t;
      }

      // 色度缩放因子表
      index = 0;
      for(int u = 0; u < size; u++) {
         for(int v = 0; v < size; v++) {
            // 缩放因子 = 1 / (量化值 * 行系数 * 列系数 * 8)
            double s = 1 / (chromaQuant[index] * scaleFactor[u] * scaleFactor[v] * 8);
            this.chromaScale[index] = s;
            index++;
         }
      }

      // The published slots hold the same arrays as the private fields, not copies, so a change
      // made through quants or scales alters the tables themselves.
      this.quants[0] = this.lumaQuant;
      this.scales[0] = this.lumaScale;

      this.quants[1] = this.chromaQuant;
      this.scales[1] = this.chromaScale;
   }
}
