/*
 * Draws each frame by clearing color and depth, gathering the queued configurations of four
 * targets into one stack, then binding each one's material and rendering it. The constructor
 * stores itself in a static field, creates the shaded material type and registers ShadedMaterial's
 * Kryo serializer with File.
 */
package game17.graphics;

import sengine.File;
import sengine.graphics2d.MaterialConfiguration;
import sengine.graphics2d.Renderer;

public class GameRenderer extends Renderer {
	
	public static final int TARGET_GROUND_SHADOWS = 3;
	
	public static GameRenderer renderer;
	
	public static ShadedMaterial.Type shadedMaterialType;
	
	float time = 0;
	
	public GameRenderer() {
		super(4);
		renderer = this;
		
		shadedMaterialType = new ShadedMaterial.Type();
		
		File.registerSerializer(ShadedMaterial.class, ShadedMaterial.KryoSerializer.class);
	}

	@Override
	public void render() {
		initialize();
		
		gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);
		
		// This order is the draw order: target 0, then ground shadows, then target 1, each sorted
		// by material, and target 2 last in its sequence order.
		sortMaterial(targets[0], stack);
		sortMaterial(targets[TARGET_GROUND_SHADOWS], stack);
		sortMaterial(targets[1], stack);
		sortSequence(targets[2], stack);
		
		for (int c=0;c<stack.size;c++) {
			MaterialConfiguration config = stack.items[c];
			initializeMaterial(config.material);
			renderInstruction(config);
			config.clear();
		}
		stack.clear();
		
		clearMaterial();
		clearInstructions();
	}
}
