package sengine;

/**
 * A pool of reusable objects: obtain takes a free one or makes a new one, free gives it back and
 * keeps at most max of them.
 */
public abstract class Pool<T> extends com.badlogic.gdx.utils.Pool<T> {

	public Pool() {
		super();
	}

	public Pool(int max) {
		super(16, max);
	}
}
