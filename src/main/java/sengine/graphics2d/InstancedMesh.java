/*
 * Draws many copies of one mesh in a single draw call by replicating its vertices and indices
 * maxInstances times into one GPU mesh. Each vertex copy carries its instance index in an extra
 * float, and per-instance transforms are passed as a uniform array. A pooled render instruction
 * drives the work: bind builds and uploads the replicated buffers once, each render queues one
 * transform, and flush draws the batch when it fills or on unbind. The Kryo serializer stores only
 * the three sizes needed to rebuild the mesh.
 */
package sengine.graphics2d;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.GarbageCollector;
import sengine.Sys;

/**
 * 
 * @see {@link InstancedMesh.KryoSerializer}. 
 */
public class InstancedMesh extends Mesh {	
	public static final String							a_instance = "a_instance";
	public static final String							u_instanceModelVectors = "u_instanceModelVectors";
	
	// built from a_position, a_texCoord0, a_normal and a_instance
	public static final VertexAttributes instancedVertexAttributes = new VertexAttributes(
			new VertexAttribute(Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
			new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE+"0"),
			new VertexAttribute(Usage.Normal, 3, ShaderProgram.NORMAL_ATTRIBUTE),
			new VertexAttribute(512, 1, a_instance));
	
	@Override
	public VertexAttributes getInstancedVertexAttributes() {
		return instancedVertexAttributes;
	}
	
	/**
	 * Number of transforms queued in instancedVectors for the current batch; flush resets it to 0.
	 */
	int instances=0;
	public final int maxInstances;
	final float[] instancedVertices;
	final short[] instancedIndices;
	final float[] instancedVectors;
	
	public InstancedMesh(int maxVertices, int maxIndices, int maxInstances) {
		super(maxVertices, maxIndices);
		this.maxInstances = maxInstances;
		
		// Adds one float per vertex for the instance index; e.g. an 8-float base vertex with
		// maxVertices 4 and maxInstances 10 gives 9*4*10 = 360 floats.
		instancedVertices = new float[(getVertexAttributes().vertexSize/4 + 1) * maxVertices * maxInstances];
		instancedIndices = new short[indices.length * maxInstances];
		// Twelve floats, three vec4 uniforms, per instance transform.
		instancedVectors = new float[maxInstances * 12];
	}

	@Override
	protected AbstractMeshRenderInstruction<?> getRenderInstruction() {
		// Reuses a pooled instruction when one is free; clear() puts it back in the pool.
		InstancedMeshRenderInstruction ri =InstancedMeshRenderInstruction.cache.size==0 ? new InstancedMeshRenderInstruction() : InstancedMeshRenderInstruction.cache.pop();
		ri.instance=this;
		ri.bindObject=this;
		return ri;
	}

	
	public InstancedMesh(InstancedMesh source) {
		super(source);
		maxInstances = source.maxInstances;
		instancedVertices = source.instancedVertices;
		instancedIndices = source.instancedIndices;
		// Vertex and index arrays are shared with the source, but each copy gets its own transform
		// buffer so their batches do not overwrite each other.
		instancedVectors = new float[maxInstances * 12];
	}	
	@Override
	public InstancedMesh instantiate(){ return new InstancedMesh(this); }
	
	protected static class InstancedMeshRenderInstruction extends AbstractMeshRenderInstruction<InstancedMesh> {
		static Array<InstancedMeshRenderInstruction> cache = new Array<InstancedMeshRenderInstruction>(InstancedMeshRenderInstruction.class);
		
		InstancedMesh instance = null;
		
		public void flush(ShaderProgram shader){
			int loc = shader.fetchUniformLocation(u_instanceModelVectors, false);
			if(loc==-1) throw new RuntimeException("Material "+instance.getMaterial()+" does not support uniform "+u_instanceModelVectors);
			// The length is counted in floats, 12 per queued instance, so only the filled part of
			// the array is sent.
			shader.setUniform4fv(loc, instance.instancedVectors, 0, instance.instances * 12);	
			// Draws only the replicated indices of the queued instances; e.g. 6 indices and 3
			// instances draw the first 18.
			source.mesh.render(shader, source.getPrimitiveType(), /*start*/0, /*count*/source.indices.length * instance.instances);
			instance.instances = 0;
		}
		
		@Override
		public void render(ShaderProgram shader){
			// Stores this instance's model matrix in the slot given by the current count, before
			// the count is raised.
			MaterialConfiguration.setTransformVectors(instance.instancedVectors, instance.instances, modelMatrix);
			instance.instances ++;
			// apply runs once per batch, for its first instance only.
			if(instance.instances == 1){
				apply(shader);
			}
			// Draws as soon as the batch is full, so instancedVectors never receives more than
			// maxInstances transforms.
			if(instance.instances >= source.maxInstances){
				flush(shader);
			}
		}
		
		@Override
		public void bind(ShaderProgram shader){	
			source.tLastUsed = Sys.getTime();
			
			// The GPU mesh is created lazily, sized for every instance copy at once.
			if(source.mesh == null){
				source.mesh = new com.badlogic.gdx.graphics.Mesh(
					source.isStatic(), 
					source.maxVertices * source.maxInstances, 
					source.indices.length * source.maxInstances,
					source.getInstancedVertexAttributes());
				source.mesh.setAutoBind(false);
				
				GarbageCollector.add(source);
				source.upload();
			}
			
			// Replication runs only until meshUploaded is set, so later binds reuse the uploaded
			// buffers.
			if(!source.meshUploaded){
				int vs = source.getVertexAttributes().vertexSize/4;
				int vsi = vs + 1;
				
				for(int i=0; i<source.maxInstances; i++){
					// First vertex of instance i; e.g. with maxVertices 4, instance 2 starts at
					// vertex 8, and its index 1 becomes 9.
					int vo = i*source.maxVertices;
					for(int j=0; j<source.maxVertices; j++){
						// eg: copy xyz, uv, normal
						// into iVertices posXYZ, uv, normal, instance
						for(int k=0; k<vs; k++)
							source.instancedVertices[(vo+j)*vsi+k] = source.vertices[j*vs+k];	
						// The last float of each copied vertex holds the instance index, read by
						// the shader as a_instance to pick its transform.
						source.instancedVertices[(vo+j)*vsi+vs] = i;
					}
					int io=i*source.indices.length;
					for(int j=0; j<source.indices.length; j++)
						source.instancedIndices[io+j] = (short)(source.indices[j]+vo);
				}
				
				source.mesh.setIndices(source.instancedIndices);
				source.mesh.setVertices(source.instancedVertices);
				source.meshUploaded = true;
			}
			
			source.mesh.bind(shader);
		}

		@Override
		public void unbind(ShaderProgram shader){
			// Draws any partial batch before unbinding so queued instances are not dropped.
			if(instance.instances != 0) flush(shader);
			source.mesh.unbind(shader);
		}
		
		@Override
		public void clear(){
			super.clear();
			cache.add(this);
		}
	}
	
	/**
	 * Supports InstancedMesh.
	 */
	public static class KryoSerializer extends AbstractKryoSerializer<InstancedMesh>{

		@Override
		protected InstancedMesh readMeshIdentity(Kryo kryo, Input in) {
			// Read order must match writeMeshIdentity: vertices, indices, then instances.
			int maxVertices = in.readInt(true);
			int maxIndices = in.readInt(true);
			int maxInstances = in.readInt(true);
			return new InstancedMesh(maxVertices, maxIndices, maxInstances);
		}

		@Override
		protected void writeMeshIdentity(Kryo kryo, Output out, InstancedMesh mesh) {
			out.writeInt(mesh.maxVertices, true);
			out.writeInt(mesh.indices.length, true);
			out.writeInt(mesh.maxInstances, true);
		}

		@Override
		protected InstancedMesh createProxyMesh(InstancedMesh source) {
			return new InstancedMesh(source);
		}
		
	}
}
