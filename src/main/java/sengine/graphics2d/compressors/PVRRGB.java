/*
 * Compresses each RGB888 or RGB565 level to PVRTC through an external command. The level is
 * written as a PNG to a fixed input path and the command is run. Then the PVR file at the output
 * path is read: its header gives the data length, and only the data after the header is kept. Each
 * level is stored as a variable-length size followed by its bytes. On load, the levels are copied
 * into native buffers and uploaded one per load call as 4-bpp RGB PVRTC. This happens even when
 * the extension is missing; only an error is logged.
 */
package sengine.graphics2d.compressors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.BufferUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

import sengine.Sys;
import sengine.graphics2d.TextureJET;
import sengine.graphics2d.TextureJET.TextureCompressor;
import sengine.graphics2d.TextureJET.TextureDecompressor;

public class PVRRGB extends TextureCompressor{
	public static final String ID = "PVRRGB";
	
	public static final String GL_IMG_texture_compression_pvrtc = "GL_IMG_texture_compression_pvrtc";
	
	/**
	 * Of these values, only the 4-bpp RGB format is used, by Decompressor.load.
	 */
	public static final int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG = 0x8C00;
	public static final int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG = 0x8C02;
	public static final int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG = 0x8C01;	
	public static final int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG = 0x8C03;
	
	public final boolean isSupported;
	
	public final boolean isFinal;
	
	public final String pvrToolCommand;
	public final String pvrToolInputPath;
	public final String pvrToolOutputPath;
	public final String pvrExpectedOutput;
		
	/**
	 * The header is skipped as a 52-byte block. The payload length is read from the four bytes at
	 * offset 20.
	 */
	static final int PVR_HEADER_SIZE = 52;
	static final int PVR_HEADER_DATA_LENGTH_OFFSET = 20;
	
	static int counter = 0;
	
	/**
	 * Each level is written as PNG to the input path, the command is run and the resulting
	 * PVR file is read back from the output path. Lines on the tool's error stream that differ
	 * from the expected output are logged as errors.
	 */
	public PVRRGB(final String compressionCommand, final String compressionInputPath, final String compressionOutputPath, final String compressionExpectedOutput, boolean finalCompressor){
		super(ID);
		
		//check for support
		this.isSupported = Gdx.graphics.supportsExtension(GL_IMG_texture_compression_pvrtc);
		Sys.debug(ID, "Support for "+GL_IMG_texture_compression_pvrtc+": "+this.isSupported);
				
		this.pvrToolCommand = compressionCommand;
		this.pvrToolInputPath = compressionInputPath;
		this.pvrToolOutputPath = compressionOutputPath;
		this.pvrExpectedOutput = compressionExpectedOutput;
		
		this.isFinal = finalCompressor;
	}
	
	public byte[] compress(Pixmap[] pixmaps){
		byte[] temp = null;
		byte[] buffer = null;
		
		Output output = new Output(4096, -1);
		
		for(int i=0; i<pixmaps.length; i++){
			Pixmap pixmap = pixmaps[i];
			
			//get data
			if(pixmap.getFormat() == Format.RGB888 || pixmap.getFormat() == Format.RGB565){
				// The same input and output paths are reused for every level, so levels are
				// converted strictly one at a time.
				Input input = null;
				try{
					//write temporal PNG texture
					FileHandle texture = Gdx.files.absolute(pvrToolInputPath);					
					PixmapIO.writePNG(texture, pixmap);
					
					//run compression
					FileHandle file = Gdx.files.absolute(pvrToolOutputPath);
					file.delete(); //delete output to remove chance of uploading old data
					
					// The paths are not passed to the command, so the command string itself must
					// name pvrToolInputPath and pvrToolOutputPath. Runtime.exec splits the string
					// on whitespace.
					Process p = Runtime.getRuntime().exec(pvrToolCommand);
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					String line = reader.readLine();
					
					// Drains the error stream until the process closes it, before waiting for it
					// to exit.
					while(line != null){
						if(!pvrExpectedOutput.equals(line)){
							Sys.error(ID, line);
						}
						
						line = reader.readLine();
					}
					
					p.waitFor();
				
					input = new Input(new BufferedInputStream(file.read()));
					
					//read header
					if(temp == null) temp = new byte[PVR_HEADER_SIZE];
					
					input.readBytes(temp);
					
					//parse out len
					int b1 = temp[PVR_HEADER_DATA_LENGTH_OFFSET] & 0xff;
					int b2 = temp[PVR_HEADER_DATA_LENGTH_OFFSET+1 ] & 0xff;
					int b3 = temp[PVR_HEADER_DATA_LENGTH_OFFSET+2] & 0xff;
					int b4 = temp[PVR_HEADER_DATA_LENGTH_OFFSET+3] & 0xff;
					// Assembled little-endian: bytes 0x00, 0x02, 0x00, 0x00 give 0x200, that is
					// 512 bytes of payload.
					int len = b1 | (b2  << 8) | (b3 << 16) | (b4 << 24);
					
					//read and write to output
					buffer = new byte[len];
					input.readBytes(buffer);
						
					input.close();
				}catch(Throwable e){
					if(input != null) input.close();
					throw new IllegalArgumentException("Conversion failed for level-"+i, e);
				}
				
				// The length prefix lets decompress size each level from the stream itself,
				// independent of widths and heights.
				output.writeInt(buffer.length, true);
				output.writeBytes(buffer);
			}else{
				return null;
			}
		}
		
		output.close();
		
		return output.toBytes();
	}
	
	public TextureDecompressor decompress(Input input, int levels, 
			int[] widths, int[] heights,
			Format format){		
		// Loading continues after this error, and the upload still uses the PVRTC format.
		if(!isSupported){
			Sys.error(ID, "Forced to load PVRTC compressed images on unsupported system");
		}
		
		ByteBuffer[] fragments = new ByteBuffer[levels];
		
		for(int i=0; i<levels; i++){
			int size = input.readInt(true);
			
			// The native buffer must be freed with disposeUnsafeByteBuffer. Decompressor does this
			// in load or release.
			ByteBuffer bb = BufferUtils.newUnsafeByteBuffer(size);
			byte[] buffer = TextureJET.copyBuffer.get();
			
			int bytesLeft = size;
			int bytes = 0;
			while(bytesLeft > 0){
				bytes = bytesLeft;
				if(bytes > buffer.length) bytes = buffer.length;
				
				input.readBytes(buffer, 0, bytes);
				bb.put(buffer, 0, bytes);
				
				bytesLeft -= bytes;
			}
			
			bb.position(0);
			
			fragments[i] = bb;
		}

		return new Decompressor(widths, heights, fragments);
	}
	
	public boolean isSupported(){
		return isSupported;
	}
	
	public boolean isFinalCompressor(){
		return isFinal;
	}
	
	static class Decompressor implements TextureDecompressor{
		public final ByteBuffer[] fragments;
		
		public final int[] widths;
		public final int[] heights;
		
		int level = 0;
		
		public Decompressor(int[] w, int[] h, ByteBuffer[] f){
			widths = w;
			heights = h;
			
			fragments = f;
		}
		
		public boolean load(Texture texture){
			if(level >= fragments.length) return true; 
				
			Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
			
			// Every level is declared as 4-bpp RGB PVRTC, so the command must produce that format
			// for the byte count to match.
			Gdx.gl.glCompressedTexImage2D(GL20.GL_TEXTURE_2D, level, 
					GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG, 
					widths[level], heights[level], 
					0, 
					fragments[level].capacity(), fragments[level]);	
			
			BufferUtils.disposeUnsafeByteBuffer(fragments[level]);
			fragments[level] = null;
			
			level++;
			
			if(level >= fragments.length) return true;
			
			return false;
		}
		
		/**
		 * Frees buffers of levels not yet uploaded. Leaving level at fragments.length makes later
		 * load calls return true.
		 */
		public void release(){
			level = 0;
			
			for(level = 0; level<fragments.length; level++){
				if(fragments[level] != null){
					BufferUtils.disposeUnsafeByteBuffer(fragments[level]);
					fragments[level] = null;
				}
			}	
		}
	}
	
	public static class KryoSerializer extends Serializer<PVRRGB>{

		public PVRRGB read(Kryo kryo, Input input, Class<PVRRGB> c) {
			String command = input.readString();
			String inputPath = input.readString();
			String outputPath = input.readString();
			String expectedOutput = input.readString();
			
			boolean isFinal = input.readBoolean();
			
			return new PVRRGB(command, inputPath, outputPath, expectedOutput, isFinal);
		}

		/**
		 * Field order must match read: the four tool strings, then the final flag.
		 */
		public void write(Kryo kryo, Output output, PVRRGB object) {
			output.writeString(object.pvrToolCommand);
			output.writeString(object.pvrToolInputPath);
			output.writeString(object.pvrToolOutputPath);
			output.writeString(object.pvrExpectedOutput);		
			output.writeBoolean(object.isFinal);
		}
		
	}
}
