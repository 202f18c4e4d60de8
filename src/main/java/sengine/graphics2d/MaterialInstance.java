/*
 * Holds a material and a growable array of its attributes, at most one per exact attribute class,
 * each created on first request. configure hands the configuration to each attribute and then
 * fills in the current model matrix, camera and scissor from Matrices. The Kryo helpers write and
 * read the material followed by a count-prefixed attribute list.
 */
package sengine.graphics2d;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class MaterialInstance implements Animatable {
	
	/**
	 * Creates a new {@link MaterialAttribute}
	 */
	public static <T extends MaterialAttribute> T createAttribute(Class<T> attribType){
		try {
			// Needs a no-argument constructor the caller can access; failures are rethrown
			// unchecked.
			return attribType.newInstance();
		} catch(InstantiationException e){
			throw new RuntimeException("Failed to create attribute: "+attribType+": "+e, e);
		} catch(IllegalAccessException e){
			throw new RuntimeException("Failed to create attribute: "+attribType+": "+e, e);
		}
	}	

	protected MaterialAttribute[] attribs = null;
	protected Material material = null;
	
	/** Writes material and material attribute information to kryo buffer */
	protected void writeMaterialInformation(Kryo kryo, Output output){
		kryo.writeClassAndObject(output, material);
		// A null array is written as count 0, and readMaterialInformation turns count 0 back into
		// null.
		if(attribs==null) output.writeInt(0, true);
		else {
			output.writeInt(attribs.length, true);
			for(int i=0; i<attribs.length; i++)
				kryo.writeClassAndObject(output, attribs[i]);
		}
	}
	
	/** Reads material and material attribute information from kryo buffer */
	protected void readMaterialInformation(Kryo kryo, Input input){
		attribs = null;
		material = (Material) kryo.readClassAndObject(input);
		
		int numAttribs = input.readInt(true);
		if(numAttribs>0) attribs = new MaterialAttribute[numAttribs];
		for(int i=0; i<numAttribs; i++)
			attribs[i] = (MaterialAttribute) kryo.readClassAndObject(input);
	}
	
	public void setMaterial(Material mat){ 
		// Attributes are dropped before initialize is called, so it sees an empty set.
		attribs = null; 
		material = mat; 
		if(material!=null) material.initialize(this);
	}
	public void clearAttributes(){ attribs = null; }
	
	/** Copies all attributes from copyThis to this material, ensuring that all attributes exist */
	public void copyAttributes(MaterialInstance copyThis){
		if(copyThis.attribs==null) attribs = null;
		else for(int i=0; i<copyThis.attribs.length; i++)
			getAttribute(copyThis.attribs[i].getClass()).copy(copyThis.attribs[i]);
	}

	public <T extends Material> T getMaterial() { return (T)material; }
	
	
	protected void configure(MaterialConfiguration cfg){		
		if(attribs!=null) for(int i=0; i<attribs.length; i++)
			attribs[i].configure(cfg);
		// Set after the attributes, so these three values always come from Matrices whatever the
		// attributes wrote.
		cfg.modelMatrix.set(Matrices.model);
		cfg.camera = Matrices.camera;
		cfg.scissor = Matrices.currentScissor;
	}
	
	/**
	 * Returns a material attribute. 
	 * If the attribute does not already exist, it will be created.
	 * @param attribType
	 * @return
	 */
	@Override
	public <T extends MaterialAttribute> T getAttribute(Class<T> attribType){
		if(attribs!=null) {
			for(int i=0; i<attribs.length; i++)
				if(attribs[i].getClass()==attribType) 
					return (T)attribs[i];
			
			// Grows by one, keeping the existing order, and appends the new attribute at the end.
			MaterialAttribute[] na = new MaterialAttribute[attribs.length+1];
			for(int i=0; i<attribs.length; i++)
				na[i] = attribs[i];
			na[attribs.length] = createAttribute(attribType);
			attribs = na;
			return (T)na[attribs.length-1];
		} else {
			attribs = new MaterialAttribute[1];
			attribs[0] = createAttribute(attribType);
			return (T)attribs[0];
		}
	}	
}
