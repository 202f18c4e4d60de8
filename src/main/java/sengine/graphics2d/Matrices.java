package sengine.graphics2d;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;

import sengine.Pool;

/**
 * The transforms in force while entities render: the model matrix, the camera and the scissor, with
 * stacks to save and restore them, pools of math objects, and a few angle helpers.
 */
public class Matrices {

	public static Matrix4 model = new Matrix4();
	public static Camera camera = null;
	/** Screen rectangle that clips what is drawn; null draws everywhere. */
	public static Rectangle currentScissor = null;

	public static final Pool<Matrix4> mat4Pool = new Pool<Matrix4>() {
		@Override
		protected Matrix4 newObject() {
			return new Matrix4();
		}
	};
	public static final Pool<Quaternion> quatPool = new Pool<Quaternion>() {
		@Override
		protected Quaternion newObject() {
			return new Quaternion();
		}
	};
	public static final Pool<Vector3> vec3Pool = new Pool<Vector3>() {
		@Override
		protected Vector3 newObject() {
			return new Vector3();
		}
	};
	public static final Pool<Color> colorPool = new Pool<Color>() {
		@Override
		protected Color newObject() {
			return new Color();
		}
	};

	static final Array<Matrix4> modelStack = new Array<Matrix4>(Matrix4.class);
	static final Array<Camera> cameraStack = new Array<Camera>(Camera.class);
	static final Matrix4 invView = new Matrix4();

	public static void push() {
		modelStack.add(mat4Pool.obtain().set(model));
	}

	public static void pop() {
		Matrix4 saved = modelStack.pop();
		model.set(saved);
		mat4Pool.free(saved);
	}

	public static void pushCamera() {
		cameraStack.add(camera);
	}

	public static void popCamera() {
		camera = cameraStack.pop();
	}

	/**
	 * For a model matrix built from the camera's view: drops its rotation on the axes given, keeping
	 * the scale, so the model faces the camera, and takes it back to world space.
	 */
	public static void billboard(boolean x, boolean y, boolean z) {
		if (x)
			straightenColumn(0);
		if (y)
			straightenColumn(1);
		if (z)
			straightenColumn(2);
		model.mulLeft(invView.set(camera.view).inv());
	}

	/** Makes a column of the model's rotation point along its own axis, keeping its length. */
	static void straightenColumn(int column) {
		float[] m = model.val;
		int o = column * 4;
		float length = (float) Math.sqrt(m[o] * m[o] + m[o + 1] * m[o + 1] + m[o + 2] * m[o + 2]);
		m[o] = m[o + 1] = m[o + 2] = 0;
		m[o + column] = length;
	}

	public static void clampToBounds(Vector3 v, BoundingBox bounds) {
		v.x = Math.max(bounds.min.x, Math.min(bounds.max.x, v.x));
		v.y = Math.max(bounds.min.y, Math.min(bounds.max.y, v.y));
		v.z = Math.max(bounds.min.z, Math.min(bounds.max.z, v.z));
	}

	/**
	 * The heading of the direction (x, z) on the ground, in degrees from 0 to 360. A zero direction
	 * has no heading, so the given one is kept.
	 */
	public static float calculateAngle(float x, float z, float currentAngle) {
		if (x == 0 && z == 0)
			return currentAngle;
		return limitDegrees((float) Math.toDegrees(Math.atan2(x, -z)));
	}

	/** Brings an angle into 0 to 360. */
	public static float limitDegrees(float degrees) {
		degrees %= 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}
}
