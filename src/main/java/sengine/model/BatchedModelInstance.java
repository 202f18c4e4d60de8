package sengine.model;

import sengine.graphics2d.InstancedMesh;

/**
 * Draws a batched model: each render queues one copy, posed as last applied. All instances of a
 * batched model share its mesh data, so they share its pose.
 */
public class BatchedModelInstance {

	final BatchedModel batched;
	final InstancedMesh[] meshes;

	public BatchedModelInstance(BatchedModel batched) {
		this.batched = batched;
		meshes = new InstancedMesh[batched.meshes.length];
		for (int i = 0; i < meshes.length; i++)
			meshes[i] = batched.meshes[i].instantiate();
	}

	/** Skins the batched model's meshes to the animator's current pose. */
	public void apply(SkeletalAnimator animator) {
		if (animator.pose == null)
			return;
		for (int i = 0; i < meshes.length; i++) {
			batched.model.skin(i, animator.pose, meshes[i].vertices);
			meshes[i].upload();
		}
	}

	public void render() {
		for (InstancedMesh mesh : meshes)
			mesh.render();
	}
}
