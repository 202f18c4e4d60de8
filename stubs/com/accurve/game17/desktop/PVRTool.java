package com.accurve.game17.desktop;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Stand-in for the outside PVR compression tool that PVRRGB runs, which cannot be had here. It
 * writes a PVR file from the PNG it is given: the 52-byte header (data length at byte 20) and then
 * the image's pixels as RGB bytes, row by row. It does not encode PVRTC.
 * Usage: PVRTool input.png output.pvr
 */
public class PVRTool {

	static final int HEADER_SIZE = 52;
	static final int PIXEL_TYPE_RGB_888 = 0x15;

	/** The command line that runs this tool in a new JVM with this program's classpath. */
	public static String command(String input, String output) {
		return System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path") + " " + PVRTool.class.getName() + " " + input + " " + output;
	}

	public static void main(String[] args) throws IOException {
		BufferedImage image = ImageIO.read(new File(args[0]));
		int width = image.getWidth(), height = image.getHeight();
		ByteBuffer pvr = ByteBuffer.allocate(HEADER_SIZE + width * height * 3).order(ByteOrder.LITTLE_ENDIAN);
		pvr.putInt(HEADER_SIZE).putInt(height).putInt(width).putInt(0).putInt(PIXEL_TYPE_RGB_888);
		pvr.putInt(width * height * 3).putInt(24).putInt(0xFF0000).putInt(0xFF00).putInt(0xFF).putInt(0);
		pvr.put(new byte[] { 'P', 'V', 'R', '!' }).putInt(1);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int rgb = image.getRGB(x, y);
				pvr.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb);
			}
		FileOutputStream out = new FileOutputStream(args[1]);
		out.write(pvr.array());
		out.close();
	}
}
