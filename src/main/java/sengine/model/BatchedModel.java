package sengine.model;

import sengine.graphics2d.ActiveMesh;
import sengine.graphics2d.InstancedMesh;

/** A model's meshes as instanced meshes, drawing up to batch copies in one draw call. */
public class BatchedModel {

	public final Model model;
	public final InstancedMesh[] meshes;
	final int batch;

	public BatchedModel(Model model, int batch) {
		this.model = model;
		this.batch = batch;
		meshes = new InstancedMesh[model.meshes.length];
		for (int i = 0; i < meshes.length; i++) {
			ActiveMesh source = model.meshes[i];
			InstancedMesh mesh = new InstancedMesh(source.maxVertices, source.indices.length, batch);
			mesh.replace(source.vertices);
			mesh.replaceIndices(source.indices);
			mesh.setMaterial(source.getMaterial());
			meshes[i] = mesh;
		}
	}

	/** A copy with its own mesh data, taking this one's current materials. */
	public BatchedModel instantiate() {
		BatchedModel copy = new BatchedModel(model, batch);
		for (int i = 0; i < meshes.length; i++)
			copy.meshes[i].setMaterial(meshes[i].getMaterial());
		return copy;
	}
}
