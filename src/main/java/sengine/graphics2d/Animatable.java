/*
 * Lets a caller fetch an object's material attribute by the attribute's class.
 */
package sengine.graphics2d;

public interface Animatable {

	public <T extends MaterialAttribute> T getAttribute(Class<T> attribType);

}
