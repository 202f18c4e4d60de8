/*
 * Constants for camera height and update timestep, plus a static Grid slot.
 */
package game17.grid;

public class Globals {

	public static final float LENGTH = 0.5625f;
	public static final float TIMESTEP = 0.04f;

	public static Grid grid;
}
