/*
 * Parses md5anim text once per filename into per-frame joint transforms and turns them into
 * model-space poses on demand. parse fills each frame from the baseframe, replacing only the
 * values that a joint's flags mark as animated. sample blends two neighbouring frames, then walks
 * the parent chain to compose each joint's local transform into model space. load caches results
 * in a shared map under the class lock, so repeat loads of a filename return the same object.
 */
package sengine.model;

import java.util.HashMap;

import sengine.File;

/**
 * A skeletal animation from an .md5anim file: its frames as joint transforms relative to their
 * parents, played at frameRate frames a second.
 */
public class SkeletalAnimation {

	static final HashMap<String, SkeletalAnimation> loaded = new HashMap<String, SkeletalAnimation>();

	/** Loads the animation once and keeps it. */
	public static synchronized SkeletalAnimation load(String filename) {
		SkeletalAnimation animation = loaded.get(filename);
		if (animation == null) {
			// Parse errors are rethrown with the filename attached; a failed load is not cached,
			// so a later call tries again.
			try {
				animation = parse(File.open(filename).readString());
			} catch (RuntimeException e) {
				throw new RuntimeException("Failed to load animation " + filename, e);
			}
			loaded.put(filename, animation);
		}
		return animation;
	}

	final int[] parents;
	/** Each frame's joints relative to their parents. */
	final Skeleton[] frames;
	final float frameRate;
	/** Seconds: numFrames / frameRate. */
	final float length;

	SkeletalAnimation(int[] parents, Skeleton[] frames, float frameRate) {
		this.parents = parents;
		this.frames = frames;
		this.frameRate = frameRate;
		// 30 frames at 24 per second give 1.25 seconds; the last frame's interval is the one spent
		// blending back into frame 0.
		length = frames.length / frameRate;
	}

	/**
	 * Writes the pose at time into out (made if null) in model space: the two nearest frames are
	 * blended, and the last frame blends back into the first.
	 */
	Skeleton sample(float time, Skeleton out) {
		// A passed pose is reused to avoid allocating on every call, unless its joint count
		// differs.
		if (out == null || out.positions.length != parents.length)
			out = new Skeleton(parents.length);
		// Negative times clamp to frame 0. At 24 fps, time 0.5 gives f = 12 and t = 0, so frame 12
		// alone; time 0.51 gives f = 12.24, blending frames 12 and 13 with weight 0.24.
		float f = Math.max(0, time * frameRate);
		int i = (int) f;
		float t = f - i;
		Skeleton a = frames[i % frames.length];
		Skeleton b = frames[(i + 1) % frames.length];
		for (int j = 0; j < parents.length; j++) {
			out.positions[j].set(a.positions[j]).lerp(b.positions[j], t);
			out.orientations[j].set(a.orientations[j]).slerp(b.orientations[j], t);
			int parent = parents[j];
			// Joints are handled in index order, so each parent's entries in out must already be
			// in model space, which holds only if parents come before their children; a negative
			// parent leaves the local transform as model space.
			if (parent >= 0) {
				// The parent's orientation rotates the local offset before the parent's position
				// is added; the orientation becomes parent times local, renormalised to limit
				// drift.
				out.orientations[parent].transform(out.positions[j]).add(out.positions[parent]);
				out.orientations[j].mulLeft(out.orientations[parent]).nor();
			}
		}
		return out;
	}

	/** Parses the text of an .md5anim file. */
	static SkeletalAnimation parse(String text) {
		Md5Reader reader = new Md5Reader(text);
		int numFrames = 0, numJoints = 0, numComponents = 0;
		float frameRate = 0;
		int[] parents = null, flags = null, startIndex = null;
		float[] base = null;
		Skeleton[] frames = null;
		String token;
		// Keys may come in any order, but hierarchy and baseframe use numJoints, and frame uses
		// numFrames, numAnimatedComponents, flags, startIndex and base, so those must appear
		// earlier in the text.
		while ((token = reader.next()) != null) {
			if (token.equals("numFrames"))
				numFrames = reader.nextInt();
			else if (token.equals("numJoints"))
				numJoints = reader.nextInt();
			else if (token.equals("numAnimatedComponents"))
				numComponents = reader.nextInt();
			else if (token.equals("frameRate"))
				frameRate = reader.nextFloat();
			else if (token.equals("hierarchy")) {
				parents = new int[numJoints];
				flags = new int[numJoints];
				startIndex = new int[numJoints];
				reader.expect("{");
				for (int j = 0; j < numJoints; j++) {
					reader.nextString();
					parents[j] = reader.nextInt();
					flags[j] = reader.nextInt();
					startIndex[j] = reader.nextInt();
				}
				reader.expect("}");
			} else if (token.equals("baseframe")) {
				base = new float[numJoints * 6];
				reader.expect("{");
				for (int j = 0; j < numJoints; j++) {
					reader.readVector(base, j * 6, 3);
					reader.readVector(base, j * 6 + 3, 3);
				}
				reader.expect("}");
			} else if (token.equals("frame")) {
				// frames is sized from numFrames at the first frame block; each block then names
				// its own index.
				if (frames == null)
					frames = new Skeleton[numFrames];
				int index = reader.nextInt();
				reader.expect("{");
				float[] values = new float[6];
				Skeleton frame = new Skeleton(numJoints);
				float[] components = new float[numComponents];
				for (int c = 0; c < numComponents; c++)
					components[c] = reader.nextFloat();
				reader.expect("}");
				for (int j = 0; j < numJoints; j++) {
					System.arraycopy(base, j * 6, values, 0, 6);
					int next = startIndex[j];
					// Flag bits 0 to 2 select position x, y, z and bits 3 to 5 orientation x, y,
					// z; set bits take components in order from startIndex, so flags 0b111000 with
					// startIndex 4 replace the orientation with components 4, 5 and 6.
					for (int c = 0; c < 6; c++) {
						if ((flags[j] & (1 << c)) != 0)
							values[c] = components[next++];
					}
					frame.positions[j].set(values[0], values[1], values[2]);
					frame.orientations[j].set(values[3], values[4], values[5], Md5Reader.computeW(values[3], values[4], values[5])).nor();
				}
				frames[index] = frame;
			}
		}
		// Without these sections sample would have no data, and a frameRate of 0 would make length
		// infinite.
		if (parents == null || base == null || frames == null || frameRate <= 0)
			throw new RuntimeException("Incomplete md5anim");
		// Every index from 0 to numFrames - 1 must have had its own frame block.
		for (Skeleton frame : frames) {
			if (frame == null)
				throw new RuntimeException("Missing md5anim frame");
		}
		return new SkeletalAnimation(parents, frames, frameRate);
	}
}
