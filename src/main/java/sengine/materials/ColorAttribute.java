package sengine.materials;

import com.badlogic.gdx.graphics.Color;

import sengine.graphics2d.MaterialAttribute;
import sengine.graphics2d.MaterialConfiguration;

/**
 * Tint of an instance. base is the tint it rests at; animations set current from it for one draw,
 * after which current returns to base.
 */
public class ColorAttribute extends MaterialAttribute {

	public final Color base = new Color(Color.WHITE);
	public final Color current = new Color(Color.WHITE);

	@Override
	public void configure(MaterialConfiguration config) {
		config.color.set(current);
		current.set(base);
	}

	@Override
	public void copy(MaterialAttribute from) {
		ColorAttribute color = (ColorAttribute) from;
		base.set(color.base);
		current.set(color.current);
	}
}
