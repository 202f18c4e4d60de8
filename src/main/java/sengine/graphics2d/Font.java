/*
 * Draws text with FreeType fonts whose glyphs are generated only for the characters that displayed
 * strings actually use. Every Font with the same file, filters and size shares one cached
 * BitmapFontWrapper. The wrapper records which strings were prepared, regenerates glyph data into
 * a fresh PixmapPacker whenever new characters appear, and builds the GPU BitmapFont lazily when a
 * queued FontRenderInstruction runs. Layout fits text into a box one unit wide and `length` high:
 * positionMatrix stores scale and size in sbScale, sbWidth and sbHeight, and render then queues a
 * pooled instruction. The garbage collector drops strings unused for tDefaultGCTime and rebuilds
 * glyphs for the strings that remain.
 */
package sengine.graphics2d;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.Glyph;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.PixmapPacker.Page;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeBitmapFontData;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.IntSet.IntSetIterator;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;

import sengine.File;
import sengine.GarbageCollector;
import sengine.GarbageCollector.Collectible;
import sengine.NamedCache;
import sengine.Sys;

/**
 * Material attributes belong to each Font, while glyph data is shared through the static cache
 * with every Font built from the same file, filters and size.
 */
public class Font extends MaterialInstance implements Animatable2D {

	public static enum Alignment {
		LEFT,
		CENTER,
		RIGHT
	}
	
	/**
	 * Chooses where the text sits vertically inside the box in positionMatrix; TOP keeps it
	 * against the box's upper edge at y 0.
	 */
	public static enum HAlignment {
		TOP,
		CENTER,
		BOTTOM
	}
	
	/**
	 * The position (x, y) translates and size scales uniformly before layout; length is the box
	 * height handed on to render. The five-argument constructor centres the text vertically.
	 */
	public static class Style {
		public final float x, y;
		public final float size;
		public final Alignment alignment;
		public final float length;
		public final HAlignment hAlignment;
		
		public Style(float x, float y, float size, float length, Alignment alignment) {
			super();
			
			this.x = x;
			this.y = y;
			this.size = size;
			this.length = length;
			this.alignment = alignment;
			
			hAlignment = HAlignment.CENTER;
		}
		
		public Style(float x, float y, float size, float length, Alignment alignment, HAlignment hAlignment) {
			super();
			
			this.x = x;
			this.y = y;
			this.size = size;
			this.length = length;
			this.alignment = alignment;
			this.hAlignment = hAlignment;
		}
	}
	
	/**
	 * Pooled draw command: clear() puts it back into the static cache, and the render methods pop
	 * from that cache before allocating a new one.
	 */
	private static class FontRenderInstruction extends MaterialConfiguration {

		static Array<FontRenderInstruction> cache = new Array<>(FontRenderInstruction.class);
		
		//Required data
		BitmapFontWrapper font = null;
		String text = null;
		
		public FontRenderInstruction() {}
		
		@Override
		public void bind(ShaderProgram shader) {}
		
		@Override
		public void unbind(ShaderProgram shader) {}
		
		@Override
		public void render(ShaderProgram shader) {
			// Textures are created here, on the render pass, the first time after glyph data has
			// been regenerated, because load() rebuilds the BitmapFont only while it is null.
			apply(shader);
			
			//Upload generated glyphs to video memory if needed
			font.load();
			
			//Render
			font.font.drawMultiLine(Sys.sb, text, 0, 0);
			// Flushing sends the glyphs drawn by this instruction to the GPU while this
			// instruction's shader state is still applied.
			Sys.sb.flush();
		}
		
		/**
		 * After this call the instance may be handed out again by the next render, so the caller
		 * must not keep using it.
		 */
		public void clear() {
			super.clear();
			
			cache.add(this);
		}
	}
	
	public static class KryoSerializer extends Serializer<Font> {

		public KryoSerializer() {}
		
		@Override
		public Font read(Kryo kryo, Input input, Class<Font> type) {
			// Fields are read in the order write emits them, with the filters stored as enum
			// ordinals and the size as a variable-length int.
			final String filename = input.readString();
			final TextureFilter minFilter = TextureFilter.values()[input.readInt(true)];
			final TextureFilter magFilter = TextureFilter.values()[input.readInt(true)];
			final int fontSize = input.readInt(true);
			final Material material = (Material) kryo.readClassAndObject(input);
			return new Font(filename, minFilter, magFilter, fontSize, material);
		}

		@Override
		public void write(Kryo kryo, Output output, Font value) {
			// The font size is taken from the wrapper's FreeType parameters, so a round trip
			// rebuilds the same cache key.
			output.writeString(value.font.filename);
			output.writeInt(value.font.minFilter.ordinal(), true);
			output.writeInt(value.font.magFilter.ordinal(), true);
			output.writeInt(value.font.freeTypeParams.size, true);
			kryo.writeClassAndObject(output, value.material);
		}	
	}
	
	/**
	 * Nullable variants: a null Font is written and read back as null.
	 */
	public static Font read(Kryo kryo, Input input) {
		return kryo.readObjectOrNull(input, Font.class);
	}
	
	public static void write(Kryo kryo, Output output, Font value) {
		kryo.writeObjectOrNull(output, value, Font.class);
	}
	
	//FreeType font whose glyphs are generated on demand and released by the GC when unused
	static class BitmapFontWrapper implements Collectible {
	
		//Fields
		public final String filename;
		public final TextureFilter minFilter;
		public final TextureFilter magFilter;
		public final FreeTypeFontParameter freeTypeParams;
		public final FreeTypeFontGenerator freeTypeGenerator;
		public final int textureSize;
		/**
		 * Characters already included in freeTypeParams.characters and therefore present in
		 * fontData.
		 */
		public final IntSet charsList = new IntSet();
		/**
		 * Missing characters that isCharsLoaded found; the next loadNewChars consumes and clears
		 * them.
		 */
		public final IntSet loadingChars = new IntSet();
		/**
		 * This list and preparedStringsUsage are parallel, holding each string and its last use
		 * time. Both are unordered, so removeIndex moves the last item into the gap, and removing
		 * the same index from both keeps the pairs aligned.
		 */
		public final Array<CharSequence> preparedStrings = new Array<>(false, 16, CharSequence.class);
		public final FloatArray preparedStringsUsage = new FloatArray(false, 16);
		/**
		 * A single bounds object is returned by every getBounds call, so each call overwrites the
		 * result of the one before.
		 */
		public final TextBounds textBounds = new TextBounds();
		FreeTypeBitmapFontData fontData;
	
		/**
		 * Stays null until load() runs, and is disposed again whenever glyph data is regenerated
		 * or unloaded.
		 */
		BitmapFont font = null;
		
		/**
		 * A value of -1 means the wrapper is not yet registered with the GarbageCollector.
		 */
		float tLastChecked  = -1f;
		
		public BitmapFontWrapper(String filename, TextureFilter minFilter, TextureFilter magFilter, int fontSize) {
			this.filename = filename;
			this.minFilter = minFilter;
			this.magFilter = magFilter;
			freeTypeParams = new FreeTypeFontParameter();
			freeTypeParams.characters = "";
			freeTypeParams.size = fontSize;

			// Each texture page is about textureFontSizeMultiplier times the font size, capped at
			// the device limit; with the defaults a size-32 font asks for 8 × 32 = 256.
			int textureSize = TextureUtils.nearestPowerOfTwo(textureFontSizeMultiplier * fontSize);
			if (textureSize > TextureUtils.maxTextureSize) {
				textureSize = TextureUtils.maxTextureSize;
			}
			this.textureSize = textureSize;
			
			final FileHandle fontFile = File.open(filename, true, true);
			freeTypeGenerator = new FreeTypeFontGenerator(fontFile);
		}
		
		/**
		 * Strings are matched by equals against the prepared list, and a hit refreshes its use
		 * time. On a miss, the string is recorded only if every character already has a glyph.
		 * Otherwise isCharsLoaded has queued the missing characters and false is returned.
		 */
		boolean checkCompatible(CharSequence string) {
			//TODO change algorithm for similar strings
			int ind = preparedStrings.indexOf(string, true);
			if (ind != -1) {
				preparedStringsUsage.items[ind] = Sys.getTime();
				return true;
			} else {
				if (!isCharsLoaded(string)) {
					return false;
				} else {
					preparedStrings.add(string);
					preparedStringsUsage.add(Sys.getTime());
					return true;
				}
			}
		}
		
		/**
		 * The loop does not stop at the first miss, so every missing character in the string gets
		 * queued in one pass.
		 */
		boolean isCharsLoaded(CharSequence string) {
			boolean charsExist = true;
			final int length = string.length();
			for (int i = 0; i < length; i++) {
				char c = string.charAt(i);
				if (!charsList.contains(c)) {
					charsExist = false;
					loadingChars.add(c);
				}
			}
			return charsExist;
		}
		
		/**
		 * Regenerates glyphs for all characters collected so far plus the queued ones, not only
		 * the new ones. The old BitmapFont is disposed because its textures came from the packer
		 * that is being replaced.
		 */
		void loadNewChars() {
			// Glyph data is also made once for a font that has none yet, even with no new chars.
			if (loadingChars.size != 0 || fontData == null) {
				if (font != null) {
					font.dispose();
					font = null;
				}
				
				// Characters accumulate in the parameter string, so the glyph set only grows until
				// unload() resets it.
				final StringBuilder sb = new StringBuilder(freeTypeParams.characters);
				IntSetIterator iterator = loadingChars.iterator();
				while (iterator.hasNext) {
					char c = (char)iterator.next();
					sb.append(c);
					charsList.add(c);
				}
				freeTypeParams.characters = sb.toString();
				loadingChars.clear();
				
				// The old packer's pixmaps are freed because the whole character set is packed
				// again into a new one.
				if (freeTypeParams.packer != null) {
					freeTypeParams.packer.dispose();
				}
					
				freeTypeParams.packer = new PixmapPacker(textureSize, textureSize, Pixmap.Format.RGBA8888, 2, false);
				fontData = freeTypeGenerator.generateData(freeTypeParams);
				
				// Registers with the collector only while the wrapper is unregistered, which
				// avoids adding it a second time on every regeneration.
				if (tLastChecked == -1f) {
					//Added to GC
					GarbageCollector.add(this);
					tLastChecked = Sys.getTime();
				}
			}
		}
		
		/**
		 * Also regenerates when fontData is still null, so a string whose characters are all known
		 * still gets glyph data.
		 */
		void makeCompatible(CharSequence string) {
			if (!checkCompatible(string) || fontData == null) {
				loadNewChars();
			}
		}
		
		/**
		 * Returns the text length when the character is absent, so the last line runs to the end
		 * of the string.
		 */
		static int indexOf (CharSequence text, char ch, int start) {
			final int n = text.length();
			for (; start < n; start++)
				if (text.charAt(start) == ch) return start;
			return n;
		}
		
		public TextBounds getBounds(CharSequence str) {
			return getBounds(str, 0, str.length());
		}

		/**
		 * Width is the sum of glyph advances plus kerning between neighbouring glyphs; for "AV" it
		 * is A's xadvance + kerning(A, V) + V's xadvance, scaled by scaleX. Characters without a
		 * glyph are skipped, and the height is the cap height of a single line.
		 */
		public TextBounds getBounds(CharSequence str, int start, int end) {
			makeCompatible(str);
			
			int width = 0;
			Glyph lastGlyph = null;

			// Find first glyph.
			while (start < end) {
				lastGlyph = fontData.getGlyph(str.charAt(start++));
				if (lastGlyph != null) {
					width = lastGlyph.xadvance;
					break;
				}
			}

			//Accumulate the widths of the remaining characters, taking into account kerning.
			while (start < end) {
				final char ch = str.charAt(start++);
				final Glyph g = fontData.getGlyph(ch);
				if (g != null) {
					width += lastGlyph.getKerning(ch);
					lastGlyph = g;
					width += g.xadvance;
				}
			}
			textBounds.width = width * fontData.scaleX;
			textBounds.height = fontData.capHeight;
			return textBounds;
		}

		/**
		 * Runs getBounds on each newline-separated line and keeps the widest. "ab\ncd" counts two
		 * lines, giving capHeight + lineHeight. "ab\n" counts one, because the loop ends at the
		 * trailing newline. An empty string counts zero lines, which gives width 0 and capHeight -
		 * lineHeight.
		 */
		public TextBounds getMultiLineBounds(CharSequence str) {
			makeCompatible(str);

			float width = 0;
		
			int start = 0;
			int lines = 0;
			final int n = str.length();
			while (start < n) {
				int lineEnd = indexOf(str, '\n', start);

				TextBounds bounds = getBounds(str, start, lineEnd);
				// The width is copied out before the next getBounds call overwrites the shared
				// textBounds.
				width = Math.max(width, bounds.width);
				start = lineEnd+1;
				lines++;
			}
			textBounds.width = width;
			textBounds.height = fontData.capHeight + (lines - 1) * fontData.lineHeight;
			return textBounds;
		}
		
		//Load font in video memory
		public void load() {
			// One texture is made per packer page. Setting owns-texture lets font.dispose() free
			// those textures as well.
			if (font == null) {
				final Array<Page> pages = freeTypeParams.packer.getPages();
				final TextureRegion[] regions = new TextureRegion[pages.size];
				for (int i = 0; i < pages.size; i++) {
					final Texture texture = new Texture(pages.get(i).getPixmap(), false);
					texture.setFilter(minFilter, magFilter);
					regions[i] = new TextureRegion(texture);
				}
				font = new BitmapFont(fontData, regions, false);
				font.setOwnsTexture(true);
				
				//Make sure the GC will unload it
				GarbageCollector.add(this);
			}
		}
		
		//Unload font from video memory
		void unload(boolean clearPreparedStrings) {
			// Clearing the character set and the parameter string means the next regeneration
			// contains only the characters queued again after this call.
			charsList.clear();
			loadingChars.clear();
			freeTypeParams.characters = "";
			if (clearPreparedStrings) {
				preparedStrings.clear();
				preparedStringsUsage.clear();
			}
			
			if (font != null) {
				font.dispose();
				font = null;
			}
		}

		@Override
		public boolean performGC(boolean force) {
			final float sysTime = Sys.getTime();
			float dTime = sysTime - tLastChecked;
			if (dTime < tDefaultGCTime && !force) {
				return false;
			} else {
				if (!force) {
					boolean update = false;
					//Check life time
					for (int i = 0; i < preparedStringsUsage.size; i++) {
						dTime = sysTime - preparedStringsUsage.items[i];
						if (dTime > tDefaultGCTime) {
							preparedStringsUsage.removeIndex(i);
							preparedStrings.removeIndex(i);
							// The unordered removal moved the last item into slot i, so slot i has
							// to be checked again.
							i--;
							update = true;
						}
					}
					
					//Removed some strings so update chars list
					if (update) {
						unload(false);
						
						for (int i = 0; i < preparedStrings.size; i++) {
							isCharsLoaded(preparedStrings.items[i]);
						}
						loadNewChars();
						
						//Free
						if (preparedStrings.size == 0) {
							tLastChecked = 0;
							return true;
						}
					}
					
					tLastChecked = sysTime;
					return false;
				} else {
					//Remove font from vmem
					unload(true);
					
					//This font will be removed from GC automatically after unload()
					tLastChecked = -1f;
					return true;
				}
			}
		}
	}

	static final String TAG = "Font";
	
	//Custom font cache
	static final NamedCache<BitmapFontWrapper> cache = new NamedCache<BitmapFontWrapper>(BitmapFontWrapper.class) {

		@Override
		protected void cacheRecreated(boolean threadSafe) {
			//Nothing
		}
		
		// Each cached font is always unloaded. The native generators and packer pixmaps are
		// disposed, and the cache emptied, only when threadSafe is false.
		protected synchronized void cacheReleased(boolean threadSafe) {
			final BitmapFontWrapper[] fonts = list();
			for (BitmapFontWrapper wrapper : fonts) {
				wrapper.unload(true);
			}
			
			if (!threadSafe) {
				//Clear, releasing each wrapper's native generator and packer pixmaps
				for (BitmapFontWrapper wrapper : fonts) {
					wrapper.freeTypeGenerator.dispose();
					if (wrapper.freeTypeParams.packer != null)
						wrapper.freeTypeParams.packer.dispose();
				}
				clear();
			}
		}
	};
	
	public static TextureFilter defaultMinFilter = TextureFilter.Linear;
	public static TextureFilter defaultMagFilter = TextureFilter.Linear;
	public static int defaultSize = 32;
	/**
	 * Texture page side as a multiple of the font size; see the wrapper constructor.
	 */
	public static int textureFontSizeMultiplier = 8;
	
	/**
	 * The key joins filename, both filter ordinals and size with '#'. Locking on the cache keeps
	 * two threads from creating separate wrappers for the same key.
	 */
	static BitmapFontWrapper getBitmapFont(String filename, TextureFilter minFilter, TextureFilter magFilter, int fontSize) {
		synchronized (cache) {
			final String cacheName = filename + "#" + minFilter.ordinal() + "#" + magFilter.ordinal() + "#" + fontSize;
			final BitmapFontWrapper font = cache.get(cacheName);
			if (font != null) {
				return font;
			} else {
				BitmapFontWrapper newInstance = new BitmapFontWrapper(filename, minFilter, magFilter, fontSize);
				cache.remember(newInstance, cacheName);
				return newInstance;
			}
		}
	}
	
	/**
	 * Idle time, in Sys.getTime units, after which a prepared string expires and between unforced
	 * GC checks.
	 */
	public static float tDefaultGCTime = 30;
	
	final BitmapFontWrapper font;

	/**
	 * Written by positionMatrix and read by render(String), so the two calls must be made in that
	 * order for the same text.
	 */
	float sbScale = 0f;
	float sbWidth = 0f;
	float sbHeight = 0f;
	
	/**
	 * The copy resolves to the same cached wrapper because it uses the same key fields, and it
	 * reuses this Font's material.
	 */
	public Font instantiate() {
		Font copy = new Font(font.filename, font.minFilter, font.magFilter, font.freeTypeParams.size, material);
		copy.copyAttributes(this);
		return copy;
	}

	public Font(String filename) {
		this(filename, defaultMinFilter, defaultMagFilter, defaultSize, Material.load("default.SpriteBatchMaterial"));
	}
	
	public Font(String filename, Material material) {
		this(filename, defaultMinFilter, defaultMagFilter, defaultSize, material);
	}
	
	public Font(String filename, int fontSize) {
		this(filename, defaultMinFilter, defaultMagFilter, fontSize, Material.load("default.SpriteBatchMaterial"));
	}
	
	public Font(String filename, int fontSize, Material material) {
		this(filename, defaultMinFilter, defaultMagFilter, fontSize, material);
	}
	
	public Font(String filename, TextureFilter minFilter, TextureFilter magFilter, int fontSize, Material material) {
		font = getBitmapFont(filename, minFilter, magFilter, fontSize);
		setMaterial(material);
	}
	
	/**
	 * Style position and size are applied inside a pushed matrix, so they do not leak into later
	 * drawing.
	 */
	public float render(String text, Style style) {		
		Matrices.push();
		Matrices.model.translate(style.x, style.y, 0f);
		Matrices.model.scale(style.size, style.size, style.size);
		float length = render(text, style.alignment, style.hAlignment, style.length);
		Matrices.pop();
		return length;
	}
	
	public float render(String text, Alignment alignment, float length) {
		return render(text, alignment, HAlignment.CENTER, length);
	}
	
	//TODO Needs refactoring
	public final String wrap(String text, float length) {

		//Split text into line arrays
		final String[] lines = text.split("[\\r\\n]+");
		final ArrayList<ArrayList<String>> expanded = new ArrayList<>(lines.length);
		for (int i = 0; i < lines.length; i++) {
			final ArrayList<String> al = new ArrayList<>();
			al.add(lines[i]);
			expanded.add(al);
		}

		String newText = text;
		while (true) {
			text = "";
			for (int i = 0; i < lines.length; i++) {
				final ArrayList<String> al = expanded.get(i);
				
				text += al.get(0);
				for (int j = 1; j < al.size(); j++) {
					text += '\n' + al.get(j);
				}
				
				if (i < lines.length - 1)
					text += '\n';
			}
			
			TextBounds bounds = font.getMultiLineBounds(text);
			
			// Inside the render box the width is 1 and the height is length, so the text fits as
			// long as its height/width ratio does not exceed length.
			final float bLength = bounds.height / bounds.width;

			//Saves previous version
			if (bLength > length)
				break;
			else
				newText = text;
			
			//The bounds object is shared and reused by getBounds() below
			final float textWidth = bounds.width;
			
			//Search string for wrapping
			ArrayList<String> longestLineBatch = null;
			int longestLineIndex = -1;
			float longestLineLength = -1;

			for (int i = 0; i < lines.length; i++) {
				final ArrayList<String> al = expanded.get(i);
				for (int j = 0; j < al.size(); j++) {
					// Widths are compared relative to the block width saved above, because
					// getBounds overwrites the shared bounds object.
					float lineLength = font.getBounds(al.get(j)).width / textWidth;
					if (lineLength > longestLineLength) {
						longestLineBatch = al;
						longestLineIndex = j;
						longestLineLength = lineLength;
					}
				}
			}
			
			// A line without whitespace cannot be broken, so wrapping ends here.
			final String[] bl = longestLineBatch.get(longestLineIndex).split("\\s+");
			if (bl.length == 1) {
				break;
			}
			
			// All words but the last are rejoined with single spaces, so runs of whitespace inside
			// the line collapse.
			String word = bl[0];
			for (int i = 1; i < bl.length - 1; i++) {
				word += ' ' + bl[i];
			}
			longestLineBatch.set(longestLineIndex, word);
			// The moved word becomes a new last line of its batch or is prefixed to the line that
			// already follows.
			if (longestLineIndex + 1 == longestLineBatch.size()) {
				longestLineBatch.add(bl[bl.length - 1]);
			} else {
				longestLineBatch.set(longestLineIndex + 1, bl[bl.length - 1] + ' ' + longestLineBatch.get(longestLineIndex + 1));
			}
		}
		return newText;
	}
	
	//Get word bounds
	public final TextBounds getTextBounds(String text, float length) {
		TextBounds bounds = font.getMultiLineBounds(text);
		float sTextWidth = 1f / bounds.width;
		float sTextHeight = length / bounds.height;
			
		//Find min scaling
		if (!(sTextWidth < sTextHeight)) {
			sTextWidth = sTextHeight;
		}
		bounds.width *= sTextWidth; 
		bounds.height *= sTextWidth; 
		return bounds;
	}
	
	/**
	 * Picks the smaller of the two fit scales, then translates the model matrix to the centre of
	 * the placed text. With width 200, height 50, length 0.5 and both alignments centred, sbScale
	 * is 0.005, sbWidth 1 and sbHeight 0.25. The translation is then (0.5, -0.25) and the method
	 * returns 0.25.
	 */
	public float positionMatrix(String text, Alignment alignment, HAlignment hAlignment, float length) {		
		final TextBounds bounds = font.getMultiLineBounds(text);
		final float sTextWidth = 1f / bounds.width;
		final float sTextHeight = length / bounds.height;
		
		//Find min scaling
		if (!(sTextWidth < sTextHeight)) {
			sbScale = sTextHeight;
		} else {
			sbScale = sTextWidth;
		}
		
		sbWidth = bounds.width * sbScale;
		sbHeight = bounds.height * sbScale;
				
		final float hPos; //Horizontal pos
		switch (alignment) {
		case CENTER:
			hPos = (1f-sbWidth)/2f;
			break;
		case RIGHT:
			hPos = 1f-sbWidth;
			break;
		default:
			hPos = 0;
		break;

		}
		
		final float vPos; //Vertical pos
		switch (hAlignment) {
		case TOP:
			vPos = 0f;
			break;
		case BOTTOM:
			vPos = -(length-sbHeight);
			break;
		default:
			vPos = -(length-sbHeight)/2f;
			break;
		}
		
		// Because this moves to the text's centre and render backs off by half its size, any
		// transform applied between the two calls acts about the text's centre.
		Matrices.model.translate(sbWidth/2f + hPos, vPos - sbHeight/2f, 0f);
		
		return sbHeight / sbWidth;
	}
	
	//Render last positioned text
	public void render(String text) {
		Matrices.push();
		
		Matrices.model.translate(-sbWidth/2f, sbHeight/2f, 0f);
		Matrices.model.scale(sbScale, sbScale, sbScale);

		//Register instruction
		final FontRenderInstruction instruction;
		if (FontRenderInstruction.cache.size == 0) {
			instruction = new FontRenderInstruction();
		} else {
			instruction = FontRenderInstruction.cache.pop();
		}
		instruction.font = font;
		instruction.material = material;
		instruction.text = text;
		
		// Makes sure glyph data covers this text before the instruction runs and calls load().
		font.makeCompatible(text);
		
		configure(instruction);
		Renderer.renderer.addInstruction(instruction);
		
		Matrices.pop();
	}
	
	/**
	 * The push and pop discard the positionMatrix translation once the instruction is queued.
	 * Compatibility comes from the getMultiLineBounds call inside positionMatrix.
	 */
	public float render(String text, Alignment alignment, HAlignment hAlignment, float length) {		
		Matrices.push();
		
		float sbLength = positionMatrix(text, alignment, hAlignment, length);
		
		Matrices.model.translate(-sbWidth/2f, sbHeight/2f, 0f);
		Matrices.model.scale(sbScale, sbScale, sbScale);
		
		//Register instruction
		final FontRenderInstruction instruction;
		if (FontRenderInstruction.cache.size == 0) {
			instruction = new FontRenderInstruction();
		} else {
			instruction = FontRenderInstruction.cache.pop();
		}
		instruction.font = font;
		instruction.material = material;
		instruction.text = text;
		
		configure(instruction);
		Renderer.renderer.addInstruction(instruction);
		
		Matrices.pop();
		
		return sbLength;
	}
	
	@Override
	public void translate(float x, float y) {
		Matrices.model.translate(x, y, 0);
	}

	@Override
	public void rotate(float rotate) {
		// The rotation axis is -z, so a positive angle turns opposite to a rotation about +z.
		Matrices.model.rotate(0, 0, -1, rotate);
	}

	@Override
	public void scale(float x, float y) {
		Matrices.model.scale(x, y, 1);
	}

	@Override
	public float getLength() {
		// Matches the layout box, whose width is always 1 unit.
		return 1;
	}

	@Override
	public String toString() {
		// Identifies the font by its file name only, so fonts that differ in size or filters print
		// the same.
		return getClass().getSimpleName() + "#" + font.filename;
	}
}
