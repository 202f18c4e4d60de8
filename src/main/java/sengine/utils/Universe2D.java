/*
 * Sets up a 2D world one unit wide and length units tall, seen through an orthographic camera.
 * resize only resets the GL viewport, and each render updates the camera and publishes it in
 * Matrices.camera.
 */
package sengine.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;

import sengine.Sys;
import sengine.Universe;
import sengine.graphics2d.Matrices;

public class Universe2D extends Universe
{
	public final float length;
	public final Camera camera;
	
	public Universe2D(float fixedProcessInterval, float lengthHint)
	{
		super(fixedProcessInterval);
		
		// A non-positive hint is scaled by the screen aspect ratio.
		length = lengthHint > 0 ? lengthHint : -lengthHint * (((float) Sys.system.getHeight()) / Sys.system.getWidth());
		
		camera = new OrthographicCamera(1, length);
		// Centering at (0.5, length / 2) shows x from 0 to 1 and y from 0 to length; a hint of -1
		// on an 800 by 600 system gives a length of 0.75.
		camera.position.set(.5f, length / 2, 0);
	}
	
	@Override
	protected float resize(int width, int height)
	{
		Gdx.gl.glViewport(0, 0, width, height);
		
		return length;
	}
	
	@Override
	public Camera getCamera()
	{
		return camera;
	}
	
	@Override
	protected void pause()
	{
	}
	
	@Override
	protected void resume()
	{
	}
	
	@Override
	protected void stopped()
	{
	}
	
	@Override
	protected void render(Universe universe, float interpolation, float renderTime)
	{
		camera.update();
		Matrices.camera = camera;
	}
}
