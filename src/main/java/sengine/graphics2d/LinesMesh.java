/*
 * Mesh variant that draws its vertex and index data as GL line segments, so each pair of indices
 * forms one line. The Kryo serializer stores the vertex and index capacities, and the copy
 * constructor builds proxies from an existing mesh.
 */
package sengine.graphics2d;

import com.badlogic.gdx.graphics.GL20;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * 
 * @see {@link LinesMesh.KryoSerializer}. 
 */
public class LinesMesh extends Mesh{
	
	@Override
	public int getPrimitiveType(){ return GL20.GL_LINES; }

	public LinesMesh(int maxVertices, int maxIndices) {
		super(maxVertices, maxIndices);
	}
	
	public LinesMesh(LinesMesh source) {
		super(source);
	}
	
	public static class KryoSerializer extends AbstractKryoSerializer<LinesMesh>{
		@Override
		protected LinesMesh readMeshIdentity(Kryo kryo, Input in) {
			// Reads the two sizes in the same order writeMeshIdentity writes them.
			int maxVertices = in.readInt(true);
			int maxIndices = in.readInt(true);
			return new LinesMesh(maxVertices, maxIndices);
		}

		@Override
		protected void writeMeshIdentity(Kryo kryo, Output out, LinesMesh mesh) {
			out.writeInt(mesh.maxVertices, true);
			out.writeInt(mesh.indices.length, true);
		}

		@Override
		protected LinesMesh createProxyMesh(LinesMesh source) {
			return new LinesMesh(source);
		}
	}
}
