package game17;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.BufferUtils;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.opengl.GL11;

import sengine.graphics2d.Matrices;

/** Helpers for drawing tests, on the render thread. */
public class GLProbe {

	/** Sets Matrices.camera to an orthographic camera 16 by 9 units (60 pixels a unit). */
	public static void ortho() {
		OrthographicCamera camera = new OrthographicCamera(16, 9);
		camera.near = -10;
		camera.update();
		Matrices.camera = camera;
	}

	/** The colour at window pixel (x, y), y up, as 0xRRGGBB. */
	public static int pixel(int x, int y) {
		ByteBuffer b = BufferUtils.newByteBuffer(4);
		Gdx.gl.glReadPixels(x, y, 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, b);
		return (b.get(0) & 0xFF) << 16 | (b.get(1) & 0xFF) << 8 | b.get(2) & 0xFF;
	}

	/** The bytes of one level of a texture in the GL format given. */
	public static byte[] texels(Texture texture, int level, int glFormat, int size) {
		texture.bind();
		GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
		ByteBuffer b = BufferUtils.newByteBuffer(size);
		GL11.glGetTexImage(GL11.GL_TEXTURE_2D, level, glFormat, GL11.GL_UNSIGNED_BYTE, b);
		byte[] bytes = new byte[size];
		b.get(bytes);
		return bytes;
	}

	/** Runs the task and returns its GL calls named with the prefix, as "name [first 5 arguments]". */
	public static List<String> record(String prefix, Runnable task) {
		GL20 real = Gdx.gl20;
		List<String> calls = new ArrayList<String>();
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (proxy, m, args) -> {
			if (args != null && m.getName().startsWith(prefix))
				calls.add(m.getName() + " " + Arrays.toString(Arrays.copyOf(args, Math.min(args.length, 5))));
			return m.invoke(real, args);
		});
		try {
			task.run();
		} finally {
			Gdx.gl = Gdx.gl20 = real;
		}
		return calls;
	}
}
