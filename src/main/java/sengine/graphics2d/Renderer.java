package sengine.graphics2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectIntMap;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Collects the instructions queued while entities render, one list per target, and draws them
 * when render() is called: the subclass picks the order of the targets.
 */
public abstract class Renderer {

	public static Renderer renderer;

	public final Array<MaterialConfiguration>[] targets;
	public final Array<MaterialConfiguration> stack = new Array<MaterialConfiguration>(MaterialConfiguration.class);
	public GL20 gl;

	Material currentMaterial = null;
	ShaderProgram shader = null;
	MaterialConfiguration bound = null;
	final ObjectIntMap<Material> materialOrder = new ObjectIntMap<Material>();
	final Comparator<MaterialConfiguration> byMaterialOrder = new Comparator<MaterialConfiguration>() {
		@Override
		public int compare(MaterialConfiguration a, MaterialConfiguration b) {
			return materialOrder.get(a.material, 0) - materialOrder.get(b.material, 0);
		}
	};

	@SuppressWarnings("unchecked")
	public Renderer(int targets) {
		renderer = this;
		this.targets = new Array[targets];
		for (int c = 0; c < targets; c++)
			this.targets[c] = new Array<MaterialConfiguration>(MaterialConfiguration.class);
	}

	public abstract void render();

	public void initialize() {
		gl = Gdx.gl20;
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL20.GL_DEPTH_TEST);
		gl.glDepthMask(true);
	}

	public void addInstruction(MaterialConfiguration config) {
		targets[config.material.target].add(config);
	}

	/** Appends the target's instructions grouped by material, each group where it first appears. */
	public void sortMaterial(Array<MaterialConfiguration> target, Array<MaterialConfiguration> stack) {
		materialOrder.clear();
		for (int c = 0; c < target.size; c++)
			if (!materialOrder.containsKey(target.items[c].material))
				materialOrder.put(target.items[c].material, materialOrder.size);
		int start = stack.size;
		stack.addAll(target);
		// A stable sort: instructions of one material keep their order.
		Arrays.sort(stack.items, start, stack.size, byMaterialOrder);
	}

	/** Appends the target's instructions in the order they were added. */
	public void sortSequence(Array<MaterialConfiguration> target, Array<MaterialConfiguration> stack) {
		stack.addAll(target);
	}

	/** Binds the material, with its GL state, unless it is the current one. */
	public void initializeMaterial(Material material) {
		if (material == currentMaterial)
			return;
		clearMaterial();
		gl.glDepthFunc(material.depthFunc);
		gl.glDepthMask(material.depthMask);
		if (material.faceCullingMode == 0)
			gl.glDisable(GL20.GL_CULL_FACE);
		else {
			gl.glEnable(GL20.GL_CULL_FACE);
			gl.glCullFace(material.faceCullingMode);
		}
		if (material.srcBlendFunc == GL20.GL_ONE && material.destBlendFunc == GL20.GL_ZERO)
			gl.glDisable(GL20.GL_BLEND);
		else {
			gl.glEnable(GL20.GL_BLEND);
			gl.glBlendFunc(material.srcBlendFunc, material.destBlendFunc);
		}
		currentMaterial = material;
		shader = material.bind();
	}

	/** Renders one instruction of the current material, binding it unless its bindObject is bound. */
	public void renderInstruction(MaterialConfiguration config) {
		if (bound == null || bound.bindObject == null || bound.bindObject != config.bindObject) {
			unbindInstruction();
			config.bind(shader);
			bound = config;
		}
		if (config.scissor != null) {
			gl.glEnable(GL20.GL_SCISSOR_TEST);
			gl.glScissor((int) config.scissor.x, (int) config.scissor.y, (int) config.scissor.width, (int) config.scissor.height);
		} else
			gl.glDisable(GL20.GL_SCISSOR_TEST);
		config.render(shader);
	}

	void unbindInstruction() {
		if (bound != null)
			bound.unbind(shader);
		bound = null;
	}

	/** Unbinds the current instruction and material. */
	public void clearMaterial() {
		unbindInstruction();
		if (currentMaterial != null)
			currentMaterial.unbind();
		currentMaterial = null;
		shader = null;
	}

	public void clearInstructions() {
		for (Array<MaterialConfiguration> target : targets)
			target.clear();
	}
}
