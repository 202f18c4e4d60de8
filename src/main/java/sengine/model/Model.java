package sengine.model;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;

import sengine.File;
import sengine.graphics2d.ActiveMesh;
import sengine.graphics2d.Material;

/**
 * A skinned model from an .md5mesh file: its meshes in the bind pose, named by their shader as
 * the material, the bind pose of its joints, and the weights that skin the meshes to a pose.
 */
public class Model {

	static final HashMap<String, Model> loaded = new HashMap<String, Model>();

	/** Loads the model once and keeps it. */
	public static synchronized Model load(String filename) {
		Model model = loaded.get(filename);
		if (model == null) {
			try {
				model = parse(File.open(filename).readString());
			} catch (RuntimeException e) {
				throw new RuntimeException("Failed to load model " + filename, e);
			}
			loaded.put(filename, model);
		}
		return model;
	}

	/** How the vertices of one mesh hang on the joints. */
	static class Skin {
		int[] start, count;
		int[] joint;
		float[] bias;
		/** Weight positions in joint space, 3 floats a weight. */
		float[] positions;
		/** Vertex normals in the bind pose, 3 floats a vertex. */
		float[] normals;
	}

	/** Scratch for skinning, which happens on the render thread. */
	static final Vector3 vec = new Vector3();
	static final Quaternion quat = new Quaternion();

	public final ActiveMesh[] meshes;
	public final Skeleton bindPoseStructured;
	final Skin[] skins;
	/** The inverse of each joint's bind orientation, to skin normals. */
	final Quaternion[] inverseBind;

	Model(ActiveMesh[] meshes, Skin[] skins, Skeleton bindPose) {
		this.meshes = meshes;
		this.skins = skins;
		this.bindPoseStructured = bindPose;
		inverseBind = new Quaternion[bindPose.orientations.length];
		for (int i = 0; i < inverseBind.length; i++)
			inverseBind[i] = new Quaternion(bindPose.orientations[i]).conjugate();
	}

	/** A copy with its own meshes (and so its own materials), sharing the skeleton and weights. */
	public Model instantiate() {
		ActiveMesh[] copies = new ActiveMesh[meshes.length];
		for (int i = 0; i < meshes.length; i++)
			copies[i] = meshes[i].instantiate();
		return new Model(copies, skins, bindPoseStructured);
	}

	/** The largest extent of the bind pose's bounding box among the axes asked. */
	public float calculateSize(boolean x, boolean y, boolean z) {
		float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
		float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (ActiveMesh mesh : meshes) {
			for (int v = 0; v < mesh.maxVertices; v++) {
				for (int a = 0; a < 3; a++) {
					float value = mesh.vertices[v * 8 + a];
					min[a] = Math.min(min[a], value);
					max[a] = Math.max(max[a], value);
				}
			}
		}
		float size = 0;
		if (x)
			size = Math.max(size, max[0] - min[0]);
		if (y)
			size = Math.max(size, max[1] - min[1]);
		if (z)
			size = Math.max(size, max[2] - min[2]);
		return size;
	}

	/** Writes the positions and normals of mesh index skinned to the pose into vertices (8 floats a vertex). */
	void skin(int index, Skeleton pose, float[] vertices) {
		Skin skin = skins[index];
		for (int v = 0; v < skin.start.length; v++) {
			float px = 0, py = 0, pz = 0, nx = 0, ny = 0, nz = 0;
			for (int w = skin.start[v], end = w + skin.count[v]; w < end; w++) {
				int j = skin.joint[w];
				float bias = skin.bias[w];
				Quaternion q = pose.orientations[j];
				q.transform(vec.set(skin.positions[w * 3], skin.positions[w * 3 + 1], skin.positions[w * 3 + 2])).add(pose.positions[j]);
				px += bias * vec.x;
				py += bias * vec.y;
				pz += bias * vec.z;
				quat.set(q).mul(inverseBind[j]).transform(vec.set(skin.normals[v * 3], skin.normals[v * 3 + 1], skin.normals[v * 3 + 2]));
				nx += bias * vec.x;
				ny += bias * vec.y;
				nz += bias * vec.z;
			}
			float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length > 0) {
				nx /= length;
				ny /= length;
				nz /= length;
			}
			int o = v * 8;
			vertices[o] = px;
			vertices[o + 1] = py;
			vertices[o + 2] = pz;
			vertices[o + 5] = nx;
			vertices[o + 6] = ny;
			vertices[o + 7] = nz;
		}
	}

	/** Parses the text of an .md5mesh file. */
	static Model parse(String text) {
		Md5Reader reader = new Md5Reader(text);
		Skeleton bindPose = null;
		ActiveMesh[] meshes = null;
		Skin[] skins = null;
		int numMeshes = 0;
		String token;
		while ((token = reader.next()) != null) {
			if (token.equals("numJoints"))
				bindPose = new Skeleton(reader.nextInt());
			else if (token.equals("numMeshes")) {
				meshes = new ActiveMesh[reader.nextInt()];
				skins = new Skin[meshes.length];
			} else if (token.equals("joints")) {
				reader.expect("{");
				float[] values = new float[6];
				for (int i = 0; i < bindPose.positions.length; i++) {
					reader.nextString();
					reader.nextInt();
					reader.readVector(values, 0, 3);
					reader.readVector(values, 3, 3);
					bindPose.positions[i].set(values[0], values[1], values[2]);
					bindPose.orientations[i].set(values[3], values[4], values[5], Md5Reader.computeW(values[3], values[4], values[5])).nor();
				}
				reader.expect("}");
			} else if (token.equals("mesh")) {
				skins[numMeshes] = new Skin();
				meshes[numMeshes] = parseMesh(reader, bindPose, skins[numMeshes]);
				numMeshes++;
			}
		}
		if (bindPose == null || meshes == null || numMeshes != meshes.length)
			throw new RuntimeException("Incomplete md5mesh");
		return new Model(meshes, skins, bindPose);
	}

	static ActiveMesh parseMesh(Md5Reader reader, Skeleton bindPose, Skin skin) {
		reader.expect("{");
		String shader = null;
		float[] uvs = null;
		short[] indices = null;
		String token;
		while (!(token = reader.next()).equals("}")) {
			if (token.equals("shader"))
				shader = reader.nextString();
			else if (token.equals("numverts")) {
				int count = reader.nextInt();
				uvs = new float[count * 2];
				skin.start = new int[count];
				skin.count = new int[count];
			} else if (token.equals("vert")) {
				int i = reader.nextInt();
				reader.readVector(uvs, i * 2, 2);
				skin.start[i] = reader.nextInt();
				skin.count[i] = reader.nextInt();
			} else if (token.equals("numtris"))
				indices = new short[reader.nextInt() * 3];
			else if (token.equals("tri")) {
				int i = reader.nextInt();
				for (int k = 0; k < 3; k++)
					indices[i * 3 + k] = (short) reader.nextInt();
			} else if (token.equals("numweights")) {
				int count = reader.nextInt();
				skin.joint = new int[count];
				skin.bias = new float[count];
				skin.positions = new float[count * 3];
			} else if (token.equals("weight")) {
				int i = reader.nextInt();
				skin.joint[i] = reader.nextInt();
				skin.bias[i] = reader.nextFloat();
				reader.readVector(skin.positions, i * 3, 3);
			}
		}
		int numVerts = skin.start.length;
		// Bind pose positions
		Vector3 p = new Vector3();
		float[] vertices = new float[numVerts * 8];
		for (int v = 0; v < numVerts; v++) {
			for (int w = skin.start[v], end = w + skin.count[v]; w < end; w++) {
				int j = skin.joint[w];
				bindPose.orientations[j].transform(p.set(skin.positions[w * 3], skin.positions[w * 3 + 1], skin.positions[w * 3 + 2])).add(bindPose.positions[j]);
				vertices[v * 8] += skin.bias[w] * p.x;
				vertices[v * 8 + 1] += skin.bias[w] * p.y;
				vertices[v * 8 + 2] += skin.bias[w] * p.z;
			}
			vertices[v * 8 + 3] = uvs[v * 2];
			vertices[v * 8 + 4] = uvs[v * 2 + 1];
		}
		// Normals: MD5 triangles wind clockwise seen from outside, so (c - a) x (b - a) points out
		skin.normals = new float[numVerts * 3];
		Vector3 ab = new Vector3(), ac = new Vector3();
		for (int t = 0; t < indices.length; t += 3) {
			int a = indices[t] * 8, b = indices[t + 1] * 8, c = indices[t + 2] * 8;
			ab.set(vertices[b] - vertices[a], vertices[b + 1] - vertices[a + 1], vertices[b + 2] - vertices[a + 2]);
			ac.set(vertices[c] - vertices[a], vertices[c + 1] - vertices[a + 1], vertices[c + 2] - vertices[a + 2]);
			ac.crs(ab);
			for (int k = 0; k < 3; k++) {
				int n = indices[t + k] * 3;
				skin.normals[n] += ac.x;
				skin.normals[n + 1] += ac.y;
				skin.normals[n + 2] += ac.z;
			}
		}
		for (int v = 0; v < numVerts; v++) {
			p.set(skin.normals[v * 3], skin.normals[v * 3 + 1], skin.normals[v * 3 + 2]).nor();
			skin.normals[v * 3] = vertices[v * 8 + 5] = p.x;
			skin.normals[v * 3 + 1] = vertices[v * 8 + 6] = p.y;
			skin.normals[v * 3 + 2] = vertices[v * 8 + 7] = p.z;
		}
		ActiveMesh mesh = new ActiveMesh(numVerts, indices.length);
		mesh.replace(vertices);
		mesh.replaceIndices(indices);
		mesh.setMaterial(Material.load(shader));
		return mesh;
	}
}
