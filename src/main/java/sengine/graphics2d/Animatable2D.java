/*
 * Extends Animatable with a length plus 2D rotate, scale and translate operations.
 */
package sengine.graphics2d;

public interface Animatable2D extends Animatable {
    
    public float getLength();
    
    public void rotate(float theta);
    
    public void scale(float px, float py);
    
    public void translate(float px, float py);
    
}
