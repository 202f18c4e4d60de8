package sengine.graphics2d;

/**
 * Per-instance data of a material, such as a tint. configure writes it into the instruction being
 * queued.
 */
public abstract class MaterialAttribute {

	public abstract void configure(MaterialConfiguration config);

	public abstract void copy(MaterialAttribute from);
}
