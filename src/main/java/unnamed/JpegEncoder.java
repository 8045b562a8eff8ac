/*
 * Prepares an image for JPEG encoding. The constructor reads every pixel and splits it into Y, Cb
 * and Cr float planes, stored in componentData in that order. The public arrays give the id,
 * sampling factors and table choices for each component, with table 0 for luma and table 1 for
 * both chroma components. The spectral fields span the full 0 to 63 range. Planes and block counts
 * are rounded up to whole 8-by-8 blocks.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class JpegEncoder
{
	public int width;
	public int height;
	private Image image;
	public int sampleBits = 8;
	public int componentCount = 3;
	public Object[] componentData = new Object[componentCount];
	public int[] componentIds =
	{
		1, 2, 3
	};
	public int[] horizSampling =
	{
		1, 1, 1
	};
	public int[] vertSampling =
	{
		1, 1, 1
	};
	public int[] dcTableIds =
	{
		0, 1, 1
	};
	public int[] acTableIds =
	{
		0, 1, 1
	};
	public int[] quantTableIds =
	{
		0, 1, 1
	};
	private int[] paddedWidths = new int[componentCount];
	private int[] paddedHeights = new int[componentCount];
	private int maxHSampling;
	private int maxVSampling;
	public int[] blockCountX = new int[componentCount];
	public int[] blockCountY = new int[componentCount];
	private boolean[] padXFlags =
	{
		false, false, false
	};
	private boolean[] padYFlags =
	{
		false, false, false
	};
	public int spectralStart = 0;
	public int spectralEnd = 63;
	public int successiveHigh = 0;
	public int successiveLow = 0;
	String copyright;

	public JpegEncoder(final Image image)
	{
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();

		copyright = "JPEG Encoder Copyright 1998, John Sample and SampleWorks.  ";
		convertToYCbCr();
	}

	private void convertToYCbCr()
	{
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);

		maxHSampling = 1;
		maxVSampling = 1;
		for (int i = 0; i < componentCount; i++)
		{
			maxHSampling = Math.max(maxHSampling, horizSampling[i]);
			maxVSampling = Math.max(maxVSampling, vertSampling[i]);
		}

		for (int i = 0; i < componentCount; i++)
		{
			// Rounds each dimension up to a multiple of 8, then scales it by the component's
			// sampling over the largest sampling. Width 50 gives ceil(6.25) << 3 = 56, so
			// padXFlags is set and blockCountX is 7.
			paddedWidths[i] = width % 8 != 0 ? (int) Math.ceil(width / 8.0) << 3 : width;
			paddedWidths[i] = (paddedWidths[i] / maxHSampling) * horizSampling[i];
			if (paddedWidths[i] != ((width / maxHSampling) * horizSampling[i]))
				padXFlags[i] = true;
			blockCountX[i] = (int) Math.ceil(paddedWidths[i] / 8.0);

			paddedHeights[i] = height % 8 != 0 ? (int) Math.ceil(height / 8.0) << 3 : height;
			paddedHeights[i] = (paddedHeights[i] / maxVSampling) * vertSampling[i];
			if (paddedHeights[i] != ((height / maxVSampling) * vertSampling[i]))
				padYFlags[i] = true;
			blockCountY[i] = (int) Math.ceil(paddedHeights[i] / 8.0);
		}

		// All three planes use component 0's padded size; cells past the image width and height
		// stay 0.
		float[][] yData = new float[paddedHeights[0]][paddedWidths[0]];
		float[][] crData = new float[paddedHeights[0]][paddedWidths[0]];
		float[][] cbData = new float[paddedHeights[0]][paddedWidths[0]];
		int pixel = 0;
		int pixelIndex = 0;
		int yIndex = 0;
		float r, g, b;

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				pixel = pixels[pixelIndex];
				r = ((pixel >> 16) & 0xff);
				g = ((pixel >> 8) & 0xff);
				b = (pixel & 0xff);
				// This is a full-range conversion with both chroma planes offset by 128. Pure red
				// (255, 0, 0) gives Y 76.2, Cb 85.0 and Cr 255.5.
				yData[yIndex][x] = (float) (0.299 * r + 0.587 * g + 0.114 * b);
				cbData[yIndex][x] = 128 + (float) (-0.16874 * r + -0.33126 * g + 0.5 * b);
				crData[yIndex][x] = 128 + (float) (0.5 * r + -0.41869 * g + -0.08131 * b);
				pixelIndex++;
			}
			++yIndex;
		}
		componentData[0] = yData;
		componentData[1] = cbData;
		componentData[2] = crData;
	}
}
