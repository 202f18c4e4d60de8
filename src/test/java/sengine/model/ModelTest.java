/*
 * Loads the md5 player model and checks its parsed counts, vertex data, bind-pose joint and
 * measured size. It checks that Model and BatchedModel copies own their vertices and materials,
 * poses a ModelInstance through a SkeletalAnimator and back, and counts the draw calls of a
 * batched crowd.
 */
package sengine.model;

import static org.junit.Assert.*;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.Arrays;

import org.junit.Test;

import game17.GLProbe;
import game17.TestGame;
import sengine.graphics2d.Material;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Renderer;

public class ModelTest {

	static Model player() {
		return Model.load("chars/smileymy1/base.md5mesh");
	}

	static Vector3 joint(Skeleton skeleton, int index) {
		Vector3 position = new Vector3();
		skeleton.getJoint(index, position, new Quaternion());
		return position;
	}

	/** Model.load reads an md5mesh's joints, meshes, vertices, triangles and weights; calculateSize measures the bind pose on the axes asked. */
	@Test
	public void loadsMd5Mesh() throws Exception {
		TestGame.run(() -> {
			Model model = player();
			// The bind pose has 12 joints; the first mesh has 288 vertices, 432 indices (144
			// triangles) and 96 weights.
			assertEquals(12, model.bindPoseStructured.positions.length);
			assertSame(Material.load("chars/smileymy1/base.png.ShadedMaterial"), model.meshes[0].getMaterial());
			assertEquals(288, model.meshes[0].maxVertices);
			assertEquals(432, model.meshes[0].indices.length);
			assertEquals(96, model.skins[0].bias.length);
			assertArrayEquals(new float[] { -0.2f, 0.98f, -0.12f, 0, 0.25f }, Arrays.copyOf(model.meshes[0].vertices, 5), 1e-5f);
			assertTrue(joint(model.bindPoseStructured, 10).epsilonEquals(0.45f, 1.53f, -0.3f, 1e-5f));
			// Passing one axis flag at a time gives the extent on x, y and z alone.
			assertEquals(0.945f, model.calculateSize(true, false, false), 1e-4);
			assertEquals(1.95f, model.calculateSize(false, true, false), 1e-4);
			assertEquals(0.56f, model.calculateSize(false, false, true), 1e-4);
			return null;
		});
	}

	/** Model and BatchedModel copies have their own mesh data and material: the enemy's purple leaves the original. */
	@Test
	public void copiesTakeTheirOwnMaterial() throws Exception {
		TestGame.run(() -> {
			Model model = player(), copy = model.instantiate();
			Material base = model.meshes[0].getMaterial(), purple = Material.load("chars/smileymy1/purple.png.ShadedMaterial");
			BatchedModel batched = new BatchedModel(model, 3), batchedCopy = batched.instantiate();
			// Before any change the batched copy shares the original's material, so the asserts
			// after setMaterial show that the copy's slot is its own.
			assertSame(base, batchedCopy.meshes[0].getMaterial());
			copy.meshes[0].setMaterial(purple);
			batchedCopy.meshes[0].setMaterial(purple);
			assertSame(base, model.meshes[0].getMaterial());
			assertSame(base, batched.meshes[0].getMaterial());
			assertNotSame(model.meshes[0].vertices, copy.meshes[0].vertices);
			assertNotSame(batched.meshes[0].vertices, batchedCopy.meshes[0].vertices);
			return null;
		});
	}

	/** SkeletalAnimator plays an animation to its end; ModelInstance.apply skins to its pose: the hand (joint 10) moves in shot-smash. */
	@Test
	public void animatorPosesModel() throws Exception {
		TestGame.run(() -> {
			Model model = player();
			SkeletalAnimation smash = SkeletalAnimation.load("chars/smileymy1/shot-smash.md5anim");
			SkeletalAnimator animator = new SkeletalAnimator();
			animator.overrideAnimation(smash);
			assertSame(smash, animator.getAnimation());
			// After 0.2 seconds 0.4 remain, so shot-smash runs 0.6 seconds; update stays true
			// while it plays.
			animator.elapseTime(0.2f);
			assertEquals(0.4f, animator.getRemainingTime(), 1e-6);
			assertTrue(animator.update());
			ModelInstance instance = new ModelInstance(model);
			instance.apply(animator);
			// The hand rises from y 1.53 in the bind pose to about 2.414, and the skinned vertices
			// change with it.
			assertTrue(joint(instance.skeleton, 10).epsilonEquals(0.45f, 2.41357f, 0.08209f, 1e-4f));
			assertFalse(Arrays.equals(model.meshes[0].vertices, instance.meshes[0].vertices));
			// 0.41 more seconds passes the 0.4 left, so update reports the end.
			animator.elapseTime(0.41f);
			assertFalse(animator.update());
			// Overriding with the bind pose and stepping a frame sets the skeleton back, so
			// skinning gives the model's own vertices again.
			animator.overrideFrame(model.bindPoseStructured);
			animator.nextFrame();
			instance.apply(animator);
			assertTrue(joint(instance.skeleton, 10).epsilonEquals(0.45f, 1.53f, -0.3f, 1e-5f));
			assertArrayEquals(model.meshes[0].vertices, instance.meshes[0].vertices, 1e-5f);
			return null;
		});
	}

	/** BatchedModelInstance draws its copies through InstancedMesh: one draw call a batch. */
	@Test
	public void batchedInstanceDrawsCopiesInBatches() throws Exception {
		int[] counts = TestGame.run(() -> {
			GLProbe.ortho();
			Matrices.push();
			int[] seen = new int[4];
			for (int batch = 2; batch <= 3; batch++) {
				BatchedModelInstance crowd = new BatchedModelInstance(new BatchedModel(Model.load("stadiums/axiata/fan1/base.md5mesh"), batch));
				for (int i = 0; i < 3; i++) {
					Matrices.model.idt().translate(i * 3 - 3, 0, 0);
					crowd.render();
				}
				// Batch 2 fills seen[0] and seen[1], and batch 3 fills seen[2] and seen[3]; the
				// target holds one entry for each of the three render calls.
				seen[batch * 2 - 4] = Renderer.renderer.targets[0].size;
				seen[batch * 2 - 3] = GLProbe.record("glDraw", () -> Renderer.renderer.render()).size();
			}
			Matrices.pop();
			return seen;
		});
		// Three copies need ceil(3 / batch) draws: 2 for a batch of 2, 1 for a batch of 3.
		assertArrayEquals(new int[] { 3, 2, 3, 1 }, counts);
	}
}
