/*
 * Round-trips three mesh types, and proxies of them, through Kryo with a ShadedMaterial. It
 * compares classes, vertex data, indices, shared references and every material setting. It then
 * draws an InstancedMesh twice on the render thread and samples pixels where each copy should and
 * should not appear.
 */
package sengine.graphics2d;

import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.junit.Test;

import game17.GLProbe;
import game17.TestGame;
import game17.graphics.ShadedMaterial;

public class MeshTest {

	/**
	 * Fills a mesh with a unit square centred on the origin: four vertices of eight floats,
	 * starting with position and texture coordinates. Its 12 indices list both triangles in each
	 * winding, so the square shows from either side with back-face culling on.
	 */
	static <T extends Mesh> T quad(T mesh) {
		mesh.replace(new float[] { -.5f, -.5f, 0, 0, 0, 0, 0, 1, .5f, -.5f, 0, 1, 0, 0, 0, 1, .5f, .5f, 0, 1, 1, 0, 0, 1, -.5f, .5f, 0, 0, 1, 0, 0, 1 });
		mesh.replaceIndices(new short[] { 0, 1, 2, 2, 3, 0, 0, 2, 1, 2, 0, 3 });
		return mesh;
	}

	/** ActiveMesh, LinesMesh and InstancedMesh with a ShadedMaterial, and proxies of them, round-trip through their KryoSerializers. */
	@Test
	public void meshesRoundTripThroughKryo() throws Exception {
		Kryo kryo = new Kryo();
		kryo.register(ActiveMesh.class, new ActiveMesh.KryoSerializer());
		kryo.register(LinesMesh.class, new LinesMesh.KryoSerializer());
		kryo.register(InstancedMesh.class, new InstancedMesh.KryoSerializer());
		kryo.register(ShadedMaterial.class, new ShadedMaterial.KryoSerializer());
		ShadedMaterial material = new ShadedMaterial(1, GL20.GL_GREATER, true, GL20.GL_BACK, GL20.GL_SRC_ALPHA, GL20.GL_ONE, "shadows/ball.png", 0.5f, new TextureZERO(), Shader.load("shaders/Shaded.glsl"), true, TextureFilter.Nearest, TextureFilter.MipMap, TextureWrap.Repeat, TextureWrap.MirroredRepeat, 3.5f);
		ActiveMesh active = quad(new ActiveMesh(5, 12));
		LinesMesh lines = quad(new LinesMesh(4, 13));
		InstancedMesh instanced = quad(new InstancedMesh(4, 12, 7));
		Mesh[] meshes = { active, new ActiveMesh(active), lines, new LinesMesh(lines), instanced, new InstancedMesh(instanced) };
		for (Mesh mesh : meshes)
			mesh.setMaterial(material);
		// The initial buffer is 4096 bytes, and -1 lets it grow without a limit.
		Output output = new Output(4096, -1);
		// Writing the array in one call lets the proxies be read back pointing at the read copies
		// of their sources, not at separate copies.
		kryo.writeClassAndObject(output, meshes);
		Object[] read = (Object[]) kryo.readClassAndObject(new Input(output.toBytes()));
		for (int i = 0; i < 6; i += 2) {
			Mesh copy = (Mesh) read[i], proxy = (Mesh) read[i + 1];
			assertSame(meshes[i].getClass(), copy.getClass());
			assertEquals(meshes[i].maxVertices, copy.maxVertices);
			assertArrayEquals(meshes[i].vertices, copy.vertices, 0);
			assertArrayEquals(meshes[i].indices, copy.indices);
			assertSame(copy.getClass(), proxy.getClass());
			assertSame(copy, proxy.source);
			assertSame(copy.vertices, proxy.vertices);
			ShadedMaterial m = copy.getMaterial();
			assertSame(m, proxy.getMaterial());
			assertSame(TextureZERO.class, m.zero.getClass());
			// Compares each listed public field of the read material with the one written, by
			// reflection.
			for (String field : "target depthFunc depthMask faceCullingMode srcBlendFunc destBlendFunc textureFilename length normalShader isStreamed minFilter magFilter uWrap vWrap tGarbageTime".split(" "))
				assertEquals(field, ShadedMaterial.class.getField(field).get(material), ShadedMaterial.class.getField(field).get(m));
		}
		// maxInstances is written too and survives the round trip.
		assertEquals(7, ((InstancedMesh) read[4]).maxInstances);
	}

	/** An InstancedMesh draws its copies, each at its own model matrix, through u_instanceModelVectors. */
	@Test
	public void instancedMeshDrawsEachCopy() throws Exception {
		int[] seen = TestGame.run(() -> {
			GLProbe.ortho();
			Matrices.push();
			InstancedMesh mesh = quad(new InstancedMesh(4, 12, 4));
			mesh.setMaterial(Material.load("stadiums/axiata/fan1/base.png.ShadedMaterial"));
			Matrices.model.idt().translate(-4, 0, 0);
			mesh.render();
			// Both renders use the same mesh with different model matrices, and
			// Renderer.renderer.render() runs before the pixels are read.
			Matrices.model.idt().translate(4, 2, 0).scale(2, 2, 1);
			mesh.render();
			Renderer.renderer.render();
			Matrices.pop();
			return new int[] { GLProbe.pixel(240, 270), GLProbe.pixel(720, 390), GLProbe.pixel(480, 270), GLProbe.pixel(720, 270), GLProbe.pixel(840, 390) };
		});
		// The first two samples fall where the two copies are expected. The other three fall where
		// neither should draw, so they must stay 0.
		assertTrue(seen[0] != 0 && seen[1] != 0);
		assertArrayEquals(new int[] { 0, 0, 0 }, new int[] { seen[2], seen[3], seen[4] });
	}
}
