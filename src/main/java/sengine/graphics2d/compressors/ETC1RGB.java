/*
 * Encodes every mipmap level of an RGB888 or RGB565 pixmap set into ETC1 blocks and writes the
 * levels back to back with no length or size header. Decoding therefore relies on the caller
 * passing the same level count, widths and heights that were used when compressing. If the GL
 * context reports the ETC1 extension, the blocks are uploaded directly as compressed levels.
 * Otherwise each level is decoded to a pixmap in the requested format and uploaded uncompressed.
 * Both decompressors upload one level per load call and free that level's data as soon as GL has
 * it.
 */
package sengine.graphics2d.compressors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ETC1;
import com.badlogic.gdx.graphics.glutils.ETC1.ETC1Data;
import com.badlogic.gdx.utils.BufferUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.nio.ByteBuffer;

import sengine.Sys;
import sengine.graphics2d.TextureJET;
import sengine.graphics2d.TextureJET.TextureCompressor;
import sengine.graphics2d.TextureJET.TextureDecompressor;

public class ETC1RGB extends TextureCompressor{
	public static final String ID = "ETC1RGB";
	
	public static final String GL_OES_compressed_ETC1_RGB8_texture = "GL_OES_compressed_ETC1_RGB8_texture";
		
	public final boolean isSupported;
	public final boolean isFinalCompressor;
	
	public ETC1RGB(boolean isFinal){
		super(ID);
		
		//check for support
		isSupported = Gdx.graphics.supportsExtension(GL_OES_compressed_ETC1_RGB8_texture);
		Sys.debug(ID, "Support for "+GL_OES_compressed_ETC1_RGB8_texture+": "+isSupported);
		
		isFinalCompressor = isFinal;
	}
		
	/**
	 * Returns null as soon as any level has another format, dropping the levels already encoded.
	 * The caller must treat null as "not applicable".
	 */
	public byte[] compress(Pixmap[] pixmaps){
		Output output = new Output(4096, -1);
		
		for(int i=0; i<pixmaps.length; i++){
			Pixmap pixmap = pixmaps[i];
						
			//get data
			if(pixmap.getFormat() == Format.RGB888 || pixmap.getFormat() == Format.RGB565){
				// ETC1 stores each 4x4 block in 8 bytes, so a 16x16 level gives 16 blocks and 128
				// bytes. Exactly that many bytes are copied from position 0, which takes only the
				// block data.
				int size = ETC1.getCompressedDataSize(pixmap.getWidth(), pixmap.getHeight());
				
				ETC1Data etc1data = ETC1.encodeImage(pixmap);
				
				ByteBuffer bb = etc1data.compressedData;
				bb.position(0);
				byte[] buffer = new byte[size];
				bb.get(buffer);
				
				// The encoded data sits in a native buffer that must be freed explicitly once
				// copied into the heap array.
				etc1data.dispose();
				
				output.write(buffer);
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
		// Level sizes come only from widths and heights because compress wrote no lengths. A wrong
		// size desynchronises every following level in the stream.
		ETC1Data[] fragments = new ETC1Data[levels];
		
		for(int i=0; i<levels; i++){
			int width = widths[i];
			int height = heights[i];
			
			int size = ETC1.getCompressedDataSize(width, height);
			ByteBuffer bb = BufferUtils.newUnsafeByteBuffer(size);
			byte[] buffer = TextureJET.copyBuffer.get();
			
			int bytesLeft = size;
			int bytes = 0;
			// Copies through the scratch array in chunks no larger than the array. For example,
			// 128 bytes with a 4096-byte array take one pass.
			while(bytesLeft > 0){
				bytes = bytesLeft;
				if(bytes > buffer.length) bytes = buffer.length;
				
				input.readBytes(buffer, 0, bytes);
				bb.put(buffer, 0, bytes);
				
				bytesLeft -= bytes;
			}
			
			// Rewinds after the puts so that GL and ETC1.decodeImage read from the first block.
			bb.position(0);
			
			fragments[i] = new ETC1Data(width, height, bb, 0);
		}
		
		if(isSupported){
			return new ETC1Decompressor(fragments);
		}else{
			//fallback, uncompress to RGB
			Pixmap[] pixmapFragments = new Pixmap[fragments.length];
			
			for(int i=0; i<levels; i++){
				pixmapFragments[i] = ETC1.decodeImage(fragments[i], format);
				// Each compressed buffer is freed as soon as its level is decoded, so only the
				// pixmaps remain.
				fragments[i].dispose();
			}
			
			return new RGBDecompressor(pixmapFragments);
		}
	}
	
	public boolean isSupported(){
		return isSupported;
	}
	
	public boolean isFinalCompressor(){
		return isFinalCompressor;
	}	
	
	/**
	 * load returns false while levels remain and true once the last one is uploaded. Calls after
	 * that return true without touching GL.
	 */
	static class ETC1Decompressor implements TextureDecompressor{
		public final ETC1Data[] fragments;
		
		int level = 0;
		
		public ETC1Decompressor(ETC1Data[] f){
			fragments = f;
		}
		
		public boolean load(Texture texture){
			if(level >= fragments.length) return true;
				
			Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 
					texture.getTextureObjectHandle());
			Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
			Gdx.gl.glCompressedTexImage2D(GL20.GL_TEXTURE_2D, level, 
					ETC1.ETC1_RGB8_OES, 
					fragments[level].width, fragments[level].height, 0, 
					fragments[level].compressedData.capacity(), 
					fragments[level].compressedData);
			
			fragments[level].dispose();
			// The slot is nulled so that release skips levels already freed.
			fragments[level] = null;
			
			level++;
			
			if(level >= fragments.length) return true;
			
			return false;
		}	
		
		public void release(){
			level = 0;
			
			// Reuses level as the loop index. It ends at fragments.length, so any later load
			// returns true immediately.
			for(level = 0; level<fragments.length; level++){
				if(fragments[level] != null){
					fragments[level].dispose();
					fragments[level] = null;
				}
			}	
		}
	}
	
	static class RGBDecompressor implements TextureDecompressor{
		public final Pixmap[] fragments;
							
		int level = 0;
						
		public RGBDecompressor(Pixmap[] f){
			fragments = f;						
		}
		
		public boolean load(Texture texture){
			if(level >= fragments.length) return true;
				
			Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
			Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
			Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D,
					level, 
					fragments[level].getGLInternalFormat(), 
					fragments[level].getWidth(), 
					fragments[level].getHeight(),
					0, 
					fragments[level].getGLFormat(), 
					fragments[level].getGLType(), 
					fragments[level].getPixels());
			
			fragments[level].dispose();
			fragments[level] = null;
			
			level++;
			
			if(level >= fragments.length) return true;
			
			return false;
		}	
		
		public void release(){
			level = 0;
			
			for(level = 0; level<fragments.length; level++){
				if(fragments[level] != null){
					fragments[level].dispose();
					fragments[level] = null;
				}
			}	
		}
	}
	
	/**
	 * Writes only the final flag, because support is detected again by the constructor on the
	 * reading side.
	 */
	public static class KryoSerializer extends Serializer<ETC1RGB>{

		public ETC1RGB read(Kryo kryo, Input input, Class<ETC1RGB> c) {
			boolean isFinal = input.readBoolean();
			
			return new ETC1RGB(isFinal);
		}

		public void write(Kryo kryo, Output output, ETC1RGB object) {
			output.writeBoolean(object.isFinalCompressor);
		}
		
	}
}
