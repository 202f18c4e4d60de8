/*
 * Stores the raw pixels of every mipmap level, optionally with reduced bit precision, and splits
 * any level larger than one tile in both dimensions into square tiles. Tiles from all levels are
 * flattened into one list and reordered by FragmentsOptimizer. They are then written as a header,
 * made of the fragment size byte and one index per tile, followed by the tile bytes in that order.
 * decompress rebuilds the same tile layout from the level sizes and fills the tiles the indices
 * name. Decompressor then uploads the result across several load calls: small levels whole, large
 * levels by allocating storage and filling one tile per call.
 */
package sengine.graphics2d.compressors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.nio.ByteBuffer;

import sengine.Sys;
import sengine.graphics2d.TextureJET;
import sengine.graphics2d.TextureJET.TextureCompressor;
import sengine.graphics2d.TextureJET.TextureDecompressor;
import sengine.graphics2d.TextureUtils;
import sengine.utils.FragmentsOptimizer;

public class Mosaic extends TextureCompressor{
	public static final String ID = "Mosaic";
	
	/**
	 * Written as one byte at the head of each compressed stream and read back unsigned, so only
	 * values 0-255 round-trip.
	 */
	public final int fragmentSize;
	public final int bitPrecision;
	
	/**
	 * @param fragSize is the dimension of individual square pieces the images are split into
	 * @param precision is the number of top most significant bits to keep, 0-8 interval, use 8 to prevent changes
	 */
	public Mosaic(int fragSize, int precision){
		super(ID);
		
		if(precision < 0 || precision > 8) throw new IllegalArgumentException("bitPrecision must be >= 0 && <= 8");
		
		fragmentSize = fragSize;
		bitPrecision = precision;							
	}
		
	public byte[] compress(Pixmap[] tempPixmaps){
		byte[] data = null;
		
		Output output = new Output(4096, -1);
		
		//reduce precision if enabled
		Pixmap[] pixmaps = tempPixmaps;
		
		// Precision reduction runs on duplicates from TextureUtils.duplicate. Only the pixmaps
		// made in this branch are disposed at the end.
		if(bitPrecision != 8){			
			pixmaps = new Pixmap[tempPixmaps.length];
			
			for(int i=0; i<tempPixmaps.length; i++){
				pixmaps[i] = TextureUtils.duplicate(tempPixmaps[i]);
				pixmaps[i] = TextureUtils.reduceBitPrecision(pixmaps[i], bitPrecision);
			}
		}
		
		int fragmentPixels = TextureJET.getPixels(fragmentSize);
				
		//create fragments
		byte[][][] fragments = new byte[pixmaps.length][][];
		
		for(int i=0; i<pixmaps.length; i++){
			Pixmap texture = pixmaps[i];
			
			int width = texture.getWidth();
			int height = texture.getHeight();
			
			// Only levels strictly larger than one tile in both dimensions are tiled. With
			// 64-pixel tiles, 256x128 gives xRepeat 4 and yRepeat 2, so 8 tiles. Tile 5 then
			// starts at x=(5%4)*64=64, y=(5/4)*64=64. Integer division means only whole tiles are
			// taken.
			if(width > fragmentPixels && height > fragmentPixels){
				int yRepeat = height/fragmentPixels;
				int xRepeat = width/fragmentPixels;
				
				int fslen = yRepeat*xRepeat;
				fragments[i] = new byte[fslen][];
				
				for(int j=0; j<fslen; j++){
					int textureX = (j%xRepeat)*fragmentPixels;
					int textureY = (j/xRepeat)*fragmentPixels;
					Pixmap dup = new Pixmap(fragmentPixels, fragmentPixels, texture.getFormat());
					// The tile's pixels are copied as they are, not blended onto the blank tile.
					Pixmap.setBlending(Pixmap.Blending.None);
					dup.drawPixmap(texture, textureX, textureY, 
							fragmentPixels, fragmentPixels,
							0, 0,
							fragmentPixels, fragmentPixels);
					// Resets the global blending mode to SourceOver, whatever it was before this
					// method ran.
					Pixmap.setBlending(Pixmap.Blending.SourceOver);
					
					ByteBuffer bb = dup.getPixels();
					bb.position(0);
					// The whole pixel buffer of the tile becomes one fragment, so its length
					// depends on the pixmap format.
					int len = bb.capacity();
					bb.limit(len);
					
					fragments[i][j] = new byte[len];
					bb.get(fragments[i][j]);
					
					dup.dispose();
				}
			}else{
				ByteBuffer bb = texture.getPixels();
				bb.position(0);
				int len = bb.capacity();
				bb.limit(len);
								
				fragments[i] = new byte[1][];
				fragments[i][0] = new byte[len];
				bb.get(fragments[i][0]);
			}
		}
		
		int len=0;
		for(int i=0; i<fragments.length; i++){
			len += fragments[i].length;
		}
		
		// Flattens level by level, and row-major within each level. The indices from
		// FragmentsOptimizer refer to this order, and decompress rebuilds it the same way.
		byte[][] linear = new byte[len][];
		
		for(int i=0, c=0; i<fragments.length; i++){
			for(int j=0; j<fragments[i].length; j++){
				linear[c++] = fragments[i][j];
			}
		}
		
		//create optimal sequence of fragments
		int[] order = FragmentsOptimizer.optimize(linear);
		
		//write header			
		output.writeByte(fragmentSize); //fragment size is always needed even if fragments are not used
		
		// decompress reads exactly as many indices as it rebuilds tiles, and takes the i-th data
		// block for tile order[i]. The optimizer's result must therefore be a permutation of all
		// tiles.
		for(int i=0; i< order.length; i++){
			output.writeInt(order[i], true); //write index of fragment to upload
		}
		
		//now write fragments
		for(int i=0; i< order.length; i++){
			output.write(linear[order[i]]);
		}
			
		output.close();
		
		data = output.toBytes();
		
		if(bitPrecision != 8){
			//clean up temporal textures with reduced bit precision
			for(int i=0; i<pixmaps.length; i++){
				pixmaps[i].dispose();
			}
		}
		
		return data;
	}
	
	public TextureDecompressor decompress(Input input, int levels, 
			int[] width, int[] height,
			Format format){
		int fragmentSize = input.readByteUnsigned(); //size of the fragment
		int fragmentPixels = TextureJET.getPixels(fragmentSize);
								
		Pixmap[][] fragments = new Pixmap[levels][];
		
		for(int i=0; i<levels; i++){
			int pwidth = width[i];
			int pheight = height[i];
			
			// Must make the same tiling decision as compress, or the tile count and the indices no
			// longer match.
			if(pwidth > fragmentPixels && pheight > fragmentPixels){
				int yRepeat = pheight/fragmentPixels;
				int xRepeat = pwidth/fragmentPixels;
				
				int fslen = yRepeat*xRepeat;
				fragments[i] = new Pixmap[fslen];
				
				for(int j=0; j<fslen; j++){
					fragments[i][j] = new Pixmap(fragmentPixels, fragmentPixels, format);
				}
			}else{
				fragments[i] = new Pixmap[1];
				fragments[i][0] = new Pixmap(pwidth, pheight, format);
			}
			
			pwidth /= 2;
			pheight /= 2;
		}
		
		int len=0;
		for(int i=0; i<fragments.length; i++){
			len += fragments[i].length;
		}
		
		Pixmap[] linear = new Pixmap[len];
		
		for(int i=0, c=0; i<fragments.length; i++){
			for(int j=0; j<fragments[i].length; j++){
				linear[c++] = fragments[i][j];
			}
		}
				
		//read header
		int[] order = new int[linear.length];
		
		for(int c=0; c<order.length; c++){
			order[c] = input.readInt(true);
		}
		
		//now read fragment data in the same order
		for(int i=0; i< linear.length; i++){		
			// Each tile is filled up to its buffer capacity. The format passed in must give the
			// same bytes per pixel as the compressed pixmaps, or later tiles read the wrong bytes.
			ByteBuffer bb = linear[order[i]].getPixels();
			bb.position(0);
			int bytesLeft = bb.capacity();
			
			byte[] buffer = TextureJET.copyBuffer.get();
			
			int bytes = 0;
			while(bytesLeft > 0){
				bytes = bytesLeft;
				if(bytes > buffer.length) bytes = buffer.length;
				
				input.readBytes(buffer, 0, bytes);
				bb.put(buffer, 0, bytes);
				
				bytesLeft -= bytes;
			}
			
			bb.position(0);
		}
						
		return new Decompressor(fragmentPixels, width, height, fragments);
	}
	
	public boolean isSupported(){
		return true;
	}
	
	public boolean isFinalCompressor(){
		return true;
	}
	
	/**
	 * The level and fragment fields together point at the next tile to upload. Each tile is
	 * disposed as soon as it has been handed to GL.
	 */
	static class Decompressor implements TextureDecompressor{
		public final Pixmap[][] fragments;
		
		public final int fragmentPixels;
		
		public final int[] width;
		public final int[] height;
		
		int level = 0;
		int fragment = 0;
		
		public Decompressor(int fragSize, 
				int[] w, int[] h,
				Pixmap[][] f){
			fragmentPixels = fragSize;
			
			width = w;
			height = h;
						
			fragments = f;
		}
		
		/**
		 * Frees the current tile and advances the cursor, returning true once the last tile of the
		 * last level is gone. For levels of 4 and 1 tiles, leaving tile (0,3) moves to (1,0) and
		 * returns false; leaving (1,0) sets level to 2 and returns true.
		 */
		boolean nextFragment(){
			boolean done = true;
			
			if(level < fragments.length){				
				fragments[level][fragment].dispose();
				fragments[level][fragment] = null;
				
				fragment++;
	
				if(fragment < fragments[level].length){
					done = false;
				}else{
					level++;
					fragment = 0;
					
					if(level < fragments.length){
						done = false;
					}
				}
			}
			
			return done;
		}
		
		public boolean load(Texture texture){
			if(level >= fragments.length){
				Sys.debug(ID, "Unexpected texture upload, fragments exhausted!");
				return true;
			}
			
			//pixel budget for full-format uploads in this call
			int pixelBudget = fragmentPixels*fragmentPixels;
			
			Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
			
			Pixmap pixmap;
			
			while(true){								
				pixmap = fragments[level][fragment];
								
				//setup texture
				if(fragment == 0){
					Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
										
					// For a tiled level, storage is allocated with null data; break then falls
					// through to upload tile 0 in the same call.
					if(width[level] > fragmentPixels && height[level] > fragmentPixels){
						//prepare buffers for fragments
						Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, level, 
								fragments[level][0].getGLInternalFormat(), 
								width[level], height[level], 
								0, 
								fragments[level][0].getGLFormat(), 
								fragments[level][0].getGLType(), 
								null);							
						
						break;
					}else{
						//use full format
						Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D,
								level, 
								pixmap.getGLInternalFormat(), 
								width[level], 
								height[level],
								0, 
								pixmap.getGLFormat(), 
								pixmap.getGLType(), 
								pixmap.getPixels());
						
						pixelBudget -= width[level]*height[level];
						
						// Finishing the last level ends loading; otherwise the loop continues with
						// the next level's first fragment.
						if(nextFragment()) return true;
						if(pixelBudget <= 0) return false;
					}
				}else{				
					break;
				}
			}
			
			//code executed only when working with fragmented levels
			int columns = width[level]/fragmentPixels;
			
			int textureX = (fragment%columns)*fragmentPixels;
			int textureY = (fragment/columns)*fragmentPixels;
			
			Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, level, 
					textureX, textureY, 
					pixmap.getWidth(), pixmap.getHeight(), 
					pixmap.getGLFormat(), pixmap.getGLType(),
					pixmap.getPixels());
			
			//goto next fragment
			return nextFragment();
		}
		
		/**
		 * Advances through and disposes every tile still held. When loading has already finished,
		 * the first call returns true at once.
		 */
		public void release(){
			while(!nextFragment());
		}
	}
	
	public static class KryoSerializer extends Serializer<Mosaic>{

		/**
		 * Field order must match write. The constructor validates the precision read back again.
		 */
		public Mosaic read(Kryo kryo, Input input, Class<Mosaic> c) {
			int fragSize = input.readInt(true);
			int precision = input.readInt(true);
			
			return new Mosaic(fragSize, precision);
		}

		public void write(Kryo kryo, Output output, Mosaic object) {
			output.writeInt(object.fragmentSize, true);
			output.writeInt(object.bitPrecision, true);
		}
		
	}
}
