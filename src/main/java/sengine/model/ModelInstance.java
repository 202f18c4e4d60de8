package sengine.model;

import sengine.graphics2d.ActiveMesh;

/** A model drawn with its own copy of the meshes, skinned on the CPU to an animator's pose. */
public class ModelInstance {

	final Model model;
	final ActiveMesh[] meshes;
	/** The pose last applied, the bind pose before that. */
	public final Skeleton skeleton;

	public ModelInstance(Model model) {
		this.model = model;
		meshes = new ActiveMesh[model.meshes.length];
		for (int i = 0; i < meshes.length; i++)
			meshes[i] = model.meshes[i].instantiate();
		skeleton = new Skeleton(model.bindPoseStructured);
	}

	/** Skins the meshes to the animator's current pose. */
	public void apply(SkeletalAnimator animator) {
		if (animator.pose == null)
			return;
		skeleton.set(animator.pose);
		for (int i = 0; i < meshes.length; i++) {
			model.skin(i, skeleton, meshes[i].vertices);
			meshes[i].upload();
		}
	}

	public void render() {
		for (ActiveMesh mesh : meshes)
			mesh.render();
	}
}
