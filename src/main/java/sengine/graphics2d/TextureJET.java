/*
 * Writes and reads a texture container that holds one or more images, each with an optional mip
 * chain. save checks that every level is power-of-two sized and matches level-0's format, runs the
 * given compressors on each image, and writes a version marker followed by a deflated body. The
 * constructor reverses this: it matches stored compressor ids against the static compressors array
 * and keeps one decompressor per image. load then uploads one image at a time and must be called
 * repeatedly until it returns true. Loader runs the constructor as an asynchronous step and load
 * as a synchronous one, and release frees textures and any pending decompressors.
 */
package sengine.graphics2d;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ETC1;
import com.badlogic.gdx.utils.StreamUtils;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import sengine.File;
import sengine.Processor;
import sengine.Sys;

public class TextureJET {
	static final String TAG = "TextureJET";
	private static final String VERSION = "TextureJET20130416-1754";
	public static final String EXTENSION = ".jet";

	/**
	 * The constructor resolves the compressor ids it reads from a file against this array, so the
	 * array must be set before any TextureJET is built; save takes its own array instead.
	 */
	public static TextureCompressor[] compressors = null;

	static final int copyBufferSize = 4096;
	/**
	 * Each thread lazily gets its own 4096-byte array on its first get, so threads never share the
	 * scratch space.
	 */
	public static final ThreadLocal<byte[]> copyBuffer = new ThreadLocal<byte[]>() {
		@Override
		protected byte[] initialValue() {
			return new byte[copyBufferSize];
		}
	};

	/**
	 * Layout of a packed size word: bit 31 flags a mip chain, bits 15-29 hold log2 of the width
	 * and bits 0-14 hold log2 of the height.
	 */
	public static final int SIZE_MIPMAP_MASK = 0x80000000;
	public static final int SIZE_MASK = 0x00007FFF; // 32767
	public static final int SIZE_LENGTH = 15;

	// Returns log2 of a power-of-two pixel count, or -1 if not a positive power of two
	public static int getSize(int pixels) {
		// For example, 256 halves eight times to 1 with no odd remainder, giving 8. 96 reaches 3
		// after five halvings and then fails the odd check, giving -1.
		if (pixels > 0) {
			int size = 0;
			while (pixels > 1) {
				if (pixels % 2 != 0)
					return -1;
				pixels /= 2;
				size++;
			}
			return size;
		}
		return -1;
	}

	/**
	 * Halves each side until both are 1, leaving a side alone once it reaches 1. For example, 8x2
	 * becomes 4x1, then 2x1, then 1x1, which is four levels.
	 */
	public static int getLevels(int width, int height) {
		int levels = 1;
		while (width != 1 || height != 1) {
			if (width > 1)
				width /= 2;
			if (height > 1)
				height /= 2;
			levels++;
		}
		return levels;
	}

	/**
	 * Inverse of getSize: doubles 1 size times, so 0 yields 1 and 9 yields 512.
	 */
	public static int getPixels(int size) {
		int pixels = 1;
		while (size > 0) {
			pixels *= 2;
			size--;
		}
		return pixels;
	}

	/**
	 * All images are validated, then all are compressed, and only after that is the output opened,
	 * so bad input fails before the file is touched.
	 */
	public static void save(FileHandle out, Pixmap[][] pixmaps, TextureCompressor[] compressors) {
		if (compressors == null)
			throw new IllegalArgumentException("Compressors not specified!");

		int width, height;
		int size;
		String filename = out.name();

		int[] sizes = new int[pixmaps.length];
		int[] format = new int[pixmaps.length];

		for (int i = 0; i < pixmaps.length; i++) {
			Pixmap[] levels = pixmaps[i];

			width = getSize(levels[0].getWidth());
			height = getSize(levels[0].getHeight());

			// For example, 512x256 packs as (9<<15)|8 = 294920.
			sizes[i] = ((width & SIZE_MASK) << SIZE_LENGTH) | (height & SIZE_MASK);

			if (width == -1 || height == -1)
				throw new RuntimeException("Invalid dimensions for level-0, image-" + i + ": " + levels[0].getWidth()
						+ "x" + levels[0].getHeight() + ", file: " + filename);

			// Switch back to pixel sizes so the level loop below can halve them as it walks the
			// chain.
			width = levels[0].getWidth();
			height = levels[0].getHeight();

			// A single-level image gets no flag. A chain must have exactly getLevels entries, for
			// example four for 8x2.
			if (levels.length > 1) {
				sizes[i] |= SIZE_MIPMAP_MASK;
				size = getLevels(width, height);
				if (levels.length != size)
					throw new RuntimeException("Invalid number of levels for image-" + i + ": " + levels.length + " "
							+ size + ", file: " + filename);
			}

			Format imageFormat = levels[0].getFormat();
			format[i] = imageFormat.ordinal();

			// Each level must equal the expected halved size and share level-0's format. Halving
			// stops at 1 on each axis, which matches getLevels and the reader.
			for (int l = 0; l < levels.length; l++) {
				Pixmap level = levels[l];
				if (width != level.getWidth() || height != level.getHeight())
					throw new RuntimeException("Invalid dimensions for level-" + l + ", image-" + i + ": "
							+ level.getWidth() + "x" + level.getHeight() + ", file: " + filename);
				if (imageFormat != level.getFormat())
					throw new RuntimeException("Format of level-" + l + " differs from level-0 for image-" + i + ": "
							+ imageFormat + " " + level.getFormat() + ", file: " + filename);
				if (width > 1) {
					if (width % 2 == 1) // Non POT
						throw new RuntimeException("Non POT width for level-" + (l + 1) + ", image-" + i + ": " + width
								+ ", file: " + filename);
					width /= 2;
				}
				if (height > 1) {
					if (height % 2 == 1) // Non POT
						throw new RuntimeException("Non POT height for level-" + (l + 1) + ", image-" + i + ": "
								+ height + ", file: " + filename);
					height /= 2;
				}
			}
		}

		// Results are packed densely: compressorIndex[i][used] records which entry of compressors
		// produced compressed[i][used]. A compressor that returns null or throws is skipped, and a
		// successful one that reports isFinalCompressor ends the tries for that image.
		byte[][][] compressed = new byte[pixmaps.length][compressors.length][];
		int[][] compressorIndex = new int[pixmaps.length][compressors.length];
		int[] compressorsUsed = new int[pixmaps.length];
		for (int i = 0; i < pixmaps.length; i++) {
			int used = 0;
			for (int c = 0; c < compressors.length; c++) {
				TextureCompressor compressor = compressors[c];
				byte[] data = null;
				try {
					data = compressor.compress(pixmaps[i]);
				} catch (Throwable e) {
					Sys.error(TAG, "Compressor " + compressor.id + " failed for image-" + i + ", file: " + filename);
				}
				if (data != null) {
					Sys.debug(TAG, "Compressor " + compressor.id + " used for image-" + i + ", file: " + filename);
					compressed[i][used] = data;
					compressorIndex[i][used] = c;
					used++;
					if (compressor.isFinalCompressor())
						break;
				}
			}
			if (used == 0)
				throw new RuntimeException("All compressors failed for image-" + i + ", file: " + filename);
			compressorsUsed[i] = used;
		}

		// Body order inside the deflater: image count, then a fixed 4-byte size word and a format
		// ordinal byte per image, then the compressor id list, then for each image its used count
		// and that many (compressor index, length, bytes) entries. The constructor reads the
		// fields in this same order.
		OutputStream stream = null;
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		try {
			stream = out.write(false);
			Output file = new Output(stream);
			File.writeFourCC(file, VERSION);

			Output write = new Output(new DeflaterOutputStream(file, deflater));
			write.writeInt(pixmaps.length, true);
			for (int i = 0; i < pixmaps.length; i++) {
				write.writeInt(sizes[i]);
				write.writeByte(format[i]);
			}

			write.writeInt(compressors.length, true);
			for (int c = 0; c < compressors.length; c++)
				write.writeString(compressors[c].id);

			for (int i = 0; i < pixmaps.length; i++) {
				int used = compressorsUsed[i];

				write.writeInt(used, true);
				for (int c = 0; c < used; c++) {

					write.writeInt(compressorIndex[i][c], true);

					byte[] data = compressed[i][c];
					write.writeInt(data.length, true);
					write.write(data);
				}
			}

			write.flush();
			// Closing write closes the chain down to stream. On failure, stream is closed directly
			// in the catch instead.
			write.close();
		} catch (Throwable e) {
			StreamUtils.closeQuietly(stream);
			throw new RuntimeException("Failed to write JET: " + filename, e);
		} finally {
			// The stream does not end a deflater that it was handed.
			deflater.end();
		}
	}

	/**
	 * id is the name written into files and matched on load. compress returns null to decline an
	 * image. decompress turns a payload into a decompressor, given the per-level sizes the reader
	 * derives from the size word.
	 */
	public static abstract class TextureCompressor {
		public String id;

		public TextureCompressor(String id) {
			this.id = id;
		}

		public abstract boolean isSupported();

		public abstract boolean isFinalCompressor();

		public abstract byte[] compress(Pixmap[] levels);

		public abstract TextureDecompressor decompress(Input read, int levels, int[] widths, int[] heights,
				Format format);
	}

	/**
	 * TextureJET.load calls load with the same texture until it returns true, and then calls
	 * release.
	 */
	public static interface TextureDecompressor {
		public boolean load(Texture texture);

		public void release();
	}

	/**
	 * Parsing runs in processAsync and uploading in completeSync. completeSync returns
	 * jet.load()'s result, which is true only once every image is uploaded.
	 */
	public static class Loader extends Processor.Task {
		static final String TAG = "TextureJET.Loader";
		public final String filename;
		TextureJET jet = null;
		boolean released = false;

		public Loader(String filename) {
			this.filename = filename;

			async = true;
			sync = true;
			ignoreException = true;
		}

		public Texture[] get() {
			return jet == null ? null : jet.textures;
		}

		/**
		 * If the task has finished, the jet is freed now. Otherwise the flag makes completeSync
		 * free it instead of uploading.
		 */
		public void release() {
			released = true;
			if (isComplete())
				unsafeRelease();
		}

		@Override
		protected void processAsync() {
			// ignoreException stays true only while the file is parsed and is cleared once parsing
			// succeeds.
			ignoreException = true;
			jet = new TextureJET(filename);
			ignoreException = false;
		}

		private void unsafeRelease() {
			if (jet != null) {
				jet.release();
				jet = null;
			}
		}

		@Override
		protected boolean completeSync() {
			if (released) {
				unsafeRelease();
				return true;
			}

			return jet.load();
		}
	}

	/**
	 * Index of the next image load will upload; images before it are complete.
	 */
	int loadIndex = 0;
	public final Texture[] textures;
	/** Size of each image's first level. */
	int[] widths, heights;
	final TextureDecompressor[] decompressors;
	ETC1.ETC1Data etc1;

	public TextureJET(String filename) {
		Sys.debug(TAG, "Loading JET: " + filename);

		if (compressors == null)
			throw new IllegalArgumentException("TextureJET.compressors not set!");

		FileHandle file = File.open(filename);

		int length = (int) file.length();

		BufferedInputStream in;
		// A length of 0 or less means the size is unknown, so the default buffer size is used.
		// Otherwise the buffer is sized to the whole file.
		if (length <= 0)
			in = new BufferedInputStream(file.read());
		else
			in = new BufferedInputStream(file.read(), length);

		Input read = new Input(in);
		try {
			File.enforceFourCC(read, VERSION);
			read = new Input(new InflaterInputStream(read));
			int i, c;
			int size, levels, width, height;
			boolean mipmaps;

			int[] sizes = new int[read.readInt(true)];

			int[] imageLevels = new int[sizes.length];
			int[][] imageWidths = new int[sizes.length][];
			int[][] imageHeights = new int[sizes.length][];
			Format[] imageFormats = new Format[sizes.length];

			textures = new Texture[sizes.length];
			widths = new int[sizes.length];
			heights = new int[sizes.length];
			decompressors = new TextureDecompressor[sizes.length];

			// Mirrors save: each level halves per axis down to 1. For example, 8x2 with the mipmap
			// bit gives levels 8x2, 4x1, 2x1 and 1x1.
			for (i = 0; i < sizes.length; i++) {
				size = read.readInt();
				width = (size >> SIZE_LENGTH) & SIZE_MASK;
				height = size & SIZE_MASK;
				mipmaps = (size & SIZE_MIPMAP_MASK) == SIZE_MIPMAP_MASK;

				width = getPixels(width);
				height = getPixels(height);
				widths[i] = width;
				heights[i] = height;
				levels = mipmaps ? getLevels(width, height) : 1;

				imageLevels[i] = levels;
				imageWidths[i] = new int[levels];
				imageHeights[i] = new int[levels];
				sizes[i] = size;
				imageFormats[i] = Format.values()[read.readByteUnsigned()];

				for (int l = 0; l < levels; l++) {
					imageWidths[i][l] = width;
					imageHeights[i][l] = height;

					if (width > 1)
						width /= 2;
					if (height > 1)
						height /= 2;
				}
			}

			// An id that is not in compressors leaves a null entry. Payloads for that id are still
			// read, then skipped.
			TextureCompressor[] listed = new TextureCompressor[read.readInt(true)];
			for (c = 0; c < listed.length; c++) {
				String id = read.readString();
				for (i = 0; i < compressors.length; i++)
					if (compressors[i].id.equals(id)) {
						listed[c] = compressors[i];
						break;
					}
				if (listed[c] == null) {
					Sys.debug(TAG, "Failed to find compressor: " + id + " for JET: " + filename);
				}
			}

			Input input = new Input();
			for (i = 0; i < sizes.length; i++) {
				int count = read.readInt(true);
				TextureDecompressor decompressor = null;
				for (c = 0; c < count; c++) {
					// Every payload is read even after a decompressor is found, so the stream
					// stays positioned at the next image's entries. The first supported compressor
					// wins, and the last entry is tried even if unsupported. One Input is
					// re-pointed at each payload.
					TextureCompressor compressor = listed[read.readInt(true)];
					int len = read.readInt(true);
					byte[] data = read.readBytes(len);

					// The last available compressor is tried even when reported unsupported
					if (decompressor == null && compressor != null)
						if (compressor.isSupported() || c == count - 1) {
							input.setBuffer(data);
							try {
								decompressor = compressor.decompress(input, imageLevels[i], imageWidths[i],
										imageHeights[i], imageFormats[i]);
							} catch (Throwable e) {
								Sys.error(TAG, "Compressor " + compressor.id + " failed for image-" + i + ", file: "
										+ filename, e);
							}
							if (decompressor == null)
								Sys.error(TAG, "Compressor " + compressor.id
										+ " failed to provide decompressor for image-" + i + ", file: " + filename);
						}
				}

				// A single image without a decompressor aborts the whole read.
				if (decompressor == null)
					throw new RuntimeException("All compressors failed to provide a decompressor for image-" + i
							+ ", file: " + filename);

				decompressors[i] = decompressor;
			}

			read.close();
		} catch (Throwable e) {
			read.close();
			throw new RuntimeException("Failed to read JET: " + filename, e);
		}
	}

	/**
	 * The texture for the current image is created once. Its decompressor may need several calls,
	 * so the same index is retried until load returns true, then the decompressor is released and
	 * the index advances. The method returns true once every image is done, and at once when there
	 * are no images.
	 */
	public boolean load() {
		boolean complete = true;
		if (loadIndex < textures.length) {
			if (textures[loadIndex] == null) {
				Texture texture = new TextureUtils.ManualTexture(widths[loadIndex], heights[loadIndex]);
				 texture.setWrap(texture.getUWrap(), texture.getVWrap());
				textures[loadIndex] = texture;
			}

			if (decompressors[loadIndex].load(textures[loadIndex])) {
				decompressors[loadIndex].release();
				decompressors[loadIndex] = null;
				loadIndex++;
			}

			if (loadIndex < textures.length)
				complete = false;
		}
		return complete;
	}

	/**
	 * Disposes uploaded textures and frees decompressors not yet consumed. Nulling each entry
	 * makes a second call do nothing.
	 */
	public void release() {
		for (int i = 0; i < textures.length; i++) {
			if (textures[i] != null) {
				textures[i].dispose();
				textures[i] = null;
			}
			if (decompressors[i] != null) {
				decompressors[i].release();
				decompressors[i] = null;
			}
		}
	}
}
