/*
 * Defines a mesh drawn as triangles and reported as non-static, which can clone itself with the
 * same capacities, vertex and index data, material and attributes, plus a Kryo serializer that
 * stores only its two capacities.
 */
package sengine.graphics2d;

import com.badlogic.gdx.graphics.GL20;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ActiveMesh extends Mesh {
    
    @Override
    public int getPrimitiveType() {
        return GL20.GL_TRIANGLES;
    }
    
    @Override
    public boolean isStatic() {
        return false;
    }
    
    @Override
    public ActiveMesh instantiate() {
        // The index capacity is taken from the current indices array length, so the copy's index
        // capacity matches this mesh's index data.
        ActiveMesh instance = new ActiveMesh(maxVertices, this.indices.length);
        instance.replace(this.vertices);
        instance.replaceIndices(this.indices);
        instance.setMaterial(this.getMaterial());
        instance.copyAttributes(this);
        return instance;
    }
    
    public ActiveMesh(int maxVertices, int maxIndices) {
        super(maxVertices, maxIndices);
    }
    
    public ActiveMesh(ActiveMesh copy) {
        super(copy);
    }
    
    public static class KryoSerializer extends AbstractKryoSerializer<ActiveMesh> {

        @Override
        protected ActiveMesh readMeshIdentity(Kryo k, Input s) {
            // Reads the two counts back in the order writeMeshIdentity wrote them; swapping either
            // side breaks deserialization.
            int maxVertices = s.readInt(true);
            int maxIndices = s.readInt(true);
            return new ActiveMesh(maxVertices, maxIndices);
        }

        @Override
        protected void writeMeshIdentity(Kryo k, Output s, ActiveMesh object) {
            s.writeInt(object.maxVertices, true);
            s.writeInt(object.indices.length, true);
        }

        @Override
        protected ActiveMesh createProxyMesh(ActiveMesh source) {
            return new ActiveMesh(source);
        }
        
    }
    
}
