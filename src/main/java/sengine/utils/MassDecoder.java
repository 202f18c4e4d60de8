/*
 * Packs a set of root objects and everything they reference into one stream, and restores them
 * lazily by index with a customized Kryo. KryoMassEncoder gives each reachable object its own byte
 * section, writing nested references as small ids and inlining only boxed primitives. encode then
 * stores, for each root, a children-first list of its dependencies, along with the section
 * offsets, the bytes and the class registrations used. KryoMassDecoder reads those tables back in
 * the same order, and decodeObject decodes a root's listed dependencies before the root itself.
 */
package sengine.utils;

import com.esotericsoftware.kryo.ClassResolver;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.IntMap;
import com.esotericsoftware.kryo.util.MapReferenceResolver;
import com.esotericsoftware.kryo.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import sengine.Sys;

/**
 * Serializes and restores many objects at once with a single Kryo instance.
 * 
 * Shared references are stored once, and each accessible object keeps a map of
 * the objects it depends on so it can be decoded on demand.
 * 
 */
public class MassDecoder
{
	static final String TAG = "MassDecoder";
	
	/**
	 * Each reference slot holds one varint: 0 for null, 1 for an inlined class id and value, a
	 * negative value for an implied object, and id + 2 otherwise, so object 3 is written as 5.
	 */
	static final int ID_NULL = 0;
	static final int ID_INLINED = 1;
	static final int ID_OFFSET = 2;
	
	/**
	 * Implied objects are matched by identity when encoding and looked up by position when
	 * decoding, so both sides need the same objects in the same order.
	 */
	public static final Object[] defaultImpliedObjects = {void.class};
	
	public static class EncodingException extends RuntimeException
	{
		private static final long	serialVersionUID	= 1L;
		
		public EncodingException()
		{
			super();
		}
		
		public EncodingException(String message, Throwable e)
		{
			super(message, e);
		}
		
		public EncodingException(String message)
		{
			super(message);
		}
		
		public EncodingException(Throwable e)
		{
			super(e);
		}
	}
	
	public static class DecodingException extends RuntimeException
	{
		private static final long	serialVersionUID	= 1L;
		
		public DecodingException()
		{
			super();
		}
		
		public DecodingException(String message, Throwable e)
		{
			super(message, e);
		}
		
		public DecodingException(String message)
		{
			super(message);
		}
		
		public DecodingException(Throwable e)
		{
			super(e);
		}
	}
	
	/**
	 * Resolves classes only through registration ids kept in two maps, writing each class as its
	 * id and null as -1. usedRegs records every registration written, so encode can store each
	 * one's class and serializer names.
	 */
	private static class ExhaustiveClassResolver implements ClassResolver
	{
		final IdentityHashMap<Class<?>, Registration>	classToRegs		= new IdentityHashMap<>();
		final IntMap<Registration>						idToRegs		= new IntMap<>();
		final HashSet<Registration>						usedRegs		= new HashSet<>();
		
		Kryo											kryo			= null;
		
		ExhaustiveClassResolver()
		{
		}
		
		@Override
		public Registration getRegistration(Class type)
		{
			return classToRegs.get(type);
		}
		
		@Override
		public Registration getRegistration(int classID)
		{
			return idToRegs.get(classID);
		}
		
		@Override
		public Registration register(Registration registration)
		{
			classToRegs.put(registration.getType(), registration);
			idToRegs.put(registration.getId(), registration);
			// A primitive registration also answers for its wrapper class, so a boxed Integer is
			// written with the id of the int registration.
			if (registration.getType().isPrimitive())
				classToRegs.put(Util.getWrapperClass(registration.getType()), registration);
			return registration;
		}
		
		@Override
		public Registration registerImplicit(Class type)
		{
			return register(new Registration(type, kryo.getDefaultSerializer(type), kryo.getNextRegistrationId()));
		}
		
		/**
		 * Does nothing, so usedRegs keeps growing across every object of one encode.
		 */
		@Override
		public void reset()
		{
		}
		
		@Override
		public void setKryo(Kryo kryo)
		{
			this.kryo = kryo;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Registration writeClass(Output so, Class type)
		{
			if (type == null)
			{
				so.writeInt(-1, true);
				return null;
			}
			
			Registration reg = kryo.getRegistration(type);
			so.writeInt(reg.getId(), true);
			usedRegs.add(reg);
			return reg;
		}
		
		@Override
		public Registration readClass(Input si)
		{
			int classID = si.readInt(true);
			if (classID == -1)
				return null;
			
			return idToRegs.get(classID);
		}
	}
	
	private static final HashMap<String, Class<?>> cachedClasses = new HashMap<>();
	
	final static Class<?> parseClassName(String className) throws ClassNotFoundException
	{
		Class<?> clz = cachedClasses.get(className);
		if (clz != null)
			return clz;
		
		// Class.forName does not accept primitive type names, so these are mapped by hand.
		if (className.equals("byte"))
			clz = byte.class;
		else if (className.equals("short"))
			clz = short.class;
		else if (className.equals("int"))
			clz = int.class;
		else if (className.equals("long"))
			clz = long.class;
		else if (className.equals("char"))
			clz = char.class;
		else if (className.equals("float"))
			clz = float.class;
		else if (className.equals("double"))
			clz = double.class;
		else if (className.equals("boolean"))
			clz = boolean.class;
		else if (className.equals("void"))
			clz = void.class;
		else
			clz = Class.forName(className);
		
		cachedClasses.put(className, clz);
		return clz;
	}
	
	final KryoMassDecoder kryo;
	
	/**
	 * Read-only Kryo that holds the decoded tables, the raw section bytes and a cache of decoded
	 * objects keyed by object id, so one object can be decoded without reading the rest.
	 */
	static class KryoMassDecoder extends Kryo
	{
		final WeakCache<Integer, Object>	objs		= new WeakCache<>();
		/**
		 * Ids of the sections being decoded, innermost last; reference() files each object under
		 * the top id.
		 */
		final ArrayList<Integer>			stack		= new ArrayList<>();
		/**
		 * Number of stacked sections whose body is being read; it lags stack.size() by one just
		 * after a push, which tells read() to parse a section header instead of a reference id.
		 */
		int									currentStack= 0;
		final ExhaustiveClassResolver		classResolver;
		final Object[]						impliedObjects;
		final int							accessibleObjects;
		final int							totalObjects;
		/**
		 * Has accessibleObjects + 1 entries; the dependencies of root i are map[mapOffsets[i]] up
		 * to map[mapOffsets[i + 1] - 1].
		 */
		final int[]							mapOffsets;
		final int[]							map;
		/**
		 * Has totalObjects + 1 entries; for sections of 10, 4 and 7 bytes it is {0, 10, 14, 21},
		 * and object 1 is bytes 10 to 13 of mass.
		 */
		final int[]							massOffsets;
		final byte[]						mass;
		final Input							input;
		
		KryoMassDecoder(Input s, Object[] definedObjects)
		{
			super(new ExhaustiveClassResolver(), new MapReferenceResolver());
			setReferences(false);
			
			classResolver = (ExhaustiveClassResolver) getClassResolver();
			
			// Objects that may be referenced by encoded objects without being
			// serialized themselves.
			impliedObjects = definedObjects;
			
			// Mapped objects lists.
			accessibleObjects = s.readInt(true);
			// Reads follow the order in which encode writes: the counts, map offsets, map, section
			// offsets, section bytes and registrations.
			totalObjects = s.readInt(true);
			mapOffsets = readInts(s, accessibleObjects + 1);
			map = readInts(s, mapOffsets[accessibleObjects]);
			
			// Mass objects section.
			massOffsets = readInts(s, totalObjects + 1);
			mass = s.readBytes(massOffsets[totalObjects]);
			input = new Input(mass);
			
			// Class registrations used by the encoder.
			final int registrations = s.readInt(true);
			for (int i = 0; i < registrations; i++)
			{
				final int id = s.readInt(true);
				final String classString = s.readString();
				final String serializerString = s.readString();
				try
				{
					final Class<?> clz = parseClassName(classString);
					final Class<? extends Serializer> serializerClz = (Class<? extends Serializer>) Class.forName(serializerString);
					// Registering under the encoder's id lets the class ids inside the sections
					// resolve to the same classes.
					register(clz, newSerializer(serializerClz, clz), id);
				}
				catch (ClassNotFoundException e)
				{
					throw new DecodingException("Failed to load class: " + classString + ", serializer: " + serializerString, e);
				}
			}
			
			Sys.debug(TAG, "Found " + totalObjects + " objects (" + accessibleObjects + " accessible), encoded size: " + massOffsets[totalObjects] + " bytes");
		}
		
		//
		// Write and Read routines override.
		//
		
		@Override
		public void writeObject(Output output, Object object)
		{
			throw new DecodingException("Decoding only!");
		}
		
		@Override
		public void writeObject(Output output, Object object, Serializer serializer)
		{
			throw new DecodingException("Decoding only!");
		}
		
		@Override
		public void writeObjectOrNull(Output output, Object object, Class type)
		{
			throw new DecodingException("Decoding only!");
		}
		
		@Override
		public void writeObjectOrNull(Output output, Object object, Serializer serializer)
		{
			throw new DecodingException("Decoding only!");
		}
		
		@Override
		public void writeClassAndObject(Output output, Object object)
		{
			throw new DecodingException("Decoding only!");
		}
		
		/**
		 * Called for each decoded object, by decodeObject and by serializers that call
		 * kryo.reference on a new instance. It stores the object under the id on top of the stack
		 * and holds it strongly until clearStrongRefs, so a cycle that leads back to it finds it
		 * cached.
		 */
		@Override
		public void reference(Object object)
		{
			objs.put(stack.get(stack.size() - 1), object);
			objs.setStrongRef(object);
		}
		
		/**
		 * Returns the cached object for id, or decodes it. For a root, its listed dependencies are
		 * decoded first, children before parents, so references inside each section are usually
		 * already cached. Objects on cycles, which the list leaves out, are decoded when first
		 * met.
		 */
		public Object decodeObject(int id)
		{
			Object o = objs.get(id);
			if (o == null)
			{
				//
				// Decode mapped childs
				//
				
				if (id < accessibleObjects)
				{
					final int mapOffsetStart = mapOffsets[id];
					final int mapOffsetEnd = mapOffsets[id + 1];
					for (int i = mapOffsetStart; i < mapOffsetEnd; i++)
					{
						final int cid = map[i];
						Object child = objs.get(cid);
						if (child == null)
						{
							stack.add(cid);
							// The input is shared with any section being read further out, so its
							// position and limit are saved here and restored after the read.
							int position = input.position();
							int limit = input.limit();
							input.setPosition(massOffsets[cid]);
							input.setLimit(massOffsets[cid + 1]);
							
							try
							{
								child = read(input, null);
							}
							catch (Throwable e)
							{
								throw new DecodingException("Failed to decode mapped child object: " + cid + " referenced by object: " + id, e);
							}
							
							input.setPosition(position);
							input.setLimit(limit);
							reference(child);
							stack.remove(stack.size() - 1);
						}
					}
					
					//
					// If object decoded, while decoding mapped childs - return
					// it.
					//
					
					o = objs.get(id);
					if (o != null)
						return o;
				}
				
				//
				// Decode the object itself.
				//
				
				stack.add(id);
				int position = input.position();
				int limit = input.limit();
				input.setPosition(massOffsets[id]);
				input.setLimit(massOffsets[id + 1]);
				
				try
				{
					o = read(input, null);
				}
				catch (Throwable e)
				{
					throw new DecodingException("Failed to decode object: " + id, e);
				}
				
				input.setPosition(position);
				input.setLimit(limit);
				reference(o);
				stack.remove(stack.size() - 1);
			}
			
			// Drops the strong holds that reference() placed in the cache.
			objs.clearStrongRefs();
			
			return o;
		}
		
		/**
		 * Chooses its mode by comparing currentStack with the stack size. Inside a section body,
		 * it reads a reference slot: null, an inlined value, an implied object, or the id of
		 * another section, which goes to decodeObject. Right after a push, it reads that section's
		 * class id and body, raising currentStack so that nested reads use the first mode.
		 */
		Object read(Input s, Class<?> type)
		{
			Object o;
			if (currentStack == stack.size())
			{
				// The encoder writes this with writeInt(..., false), the zigzag form that also
				// keeps negative implied ids short.
				int id = s.readInt(false);
				if (id == ID_NULL)
					o = null;
				else if (id == ID_INLINED)
				{
					try
					{
						type = classResolver.readClass(s).getType();
						o = super.readObject(s, type);
					}
					catch (Throwable e)
					{
						if (type == null)
							throw new DecodingException("Failed to decode inlined serialized data for variable class", e);
						else
							throw new DecodingException("Failed to decode inlined serialized data for class: " + type, e);
					}
				}
				else
				{
					// Implied ids count down from -1, so -1 is impliedObjects[0]; mapped ids are
					// shifted by ID_OFFSET, so 5 decodes object 3.
					if (id < 0)
						o = impliedObjects[-id - 1];
					else
						o = decodeObject(id - ID_OFFSET);
				}
			}
			else
			{
				currentStack++;
				
				// Reads from the shared input field, which decodeObject has just bounded to the
				// pushed section.
				Class<?> clazz = classResolver.readClass(input).getType();
				if (type != null && clazz != type)
					throw new ClassCastException("Different class expected: " + type + ", read: " + clazz);
				
				try
				{
					o = super.readObject(input, clazz);
				}
				catch (Throwable e)
				{
					throw new DecodingException("Failed to decode serialized data for class: " + clazz, e);
				}
				
				currentStack--;
			}
			
			return o;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public <T> T readObject(Input input, Class<T> type)
		{
			// Every read overload routes to read(). The serializer argument is ignored, and the
			// class comes from the stream or from the section header.
			return (T) read(input, type);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public <T> T readObject(Input input, Class<T> type, Serializer serializer)
		{
			return (T) read(input, type);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public <T> T readObjectOrNull(Input input, Class<T> type)
		{
			return (T) read(input, type);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public <T> T readObjectOrNull(Input input, Class<T> type, Serializer serializer)
		{
			return (T) read(input, type);
		}
		
		@Override
		public Object readClassAndObject(Input input)
		{
			return read(input, null);
		}
	}
	
	public MassDecoder(Input s)
	{
		this(s, defaultImpliedObjects, true);
	}
	
	public MassDecoder(Input s, Object[] definedObjects)
	{
		this(s, definedObjects, true);
	}
	
	public MassDecoder(Input s, boolean selectiveDecoding)
	{
		this(s, defaultImpliedObjects, selectiveDecoding);
	}
	
	public MassDecoder(Input s, Object[] definedObjects, boolean selectiveDecoding)
	{
		kryo = new KryoMassDecoder(s, definedObjects);
		
		// With selectiveDecoding false, every object is decoded up front in id order and the time
		// is logged; otherwise nothing is decoded until get() asks.
		if (!selectiveDecoding)
		{
			final long tStartDecoding = System.nanoTime();
			
			for (int objectId = 0; objectId < kryo.totalObjects; objectId++)
				kryo.decodeObject(objectId);
			
			final double elapsed = (System.nanoTime() - tStartDecoding) / 1e6;
			
			Sys.debug(TAG, "Decoded all " + kryo.totalObjects + " objects in " + elapsed + "ms");
		}
	}
	
	/**
	 * Ids below the number of objects passed to encode are those objects, in their original order,
	 * and get their dependency list decoded first; higher ids are objects found by reference.
	 */
	public Object get(int id)
	{
		return kryo.decodeObject(id);
	}
	
	/**
	 * Write-only Kryo that turns every reference met while serializing an object into an entry in
	 * that object's child list. It grows objs as new objects are found, so each object gets a
	 * section of its own.
	 */
	static class KryoMassEncoder extends Kryo
	{
		final ArrayList<Object>					objs			= new ArrayList<>();
		final IdentityHashMap<Object, Integer>	objToID			= new IdentityHashMap<>();
		/**
		 * childs.get(id) lists, in write order and with repeats, the ids that the section of
		 * object id refers to.
		 */
		final ArrayList<ArrayList<Integer>>		childs			= new ArrayList<>();
		/**
		 * Strings are shared by value: equal strings found by reference get one id.
		 */
		final HashMap<String, Integer>			strings			= new HashMap<>();
		
		final IdentityHashMap<Object, Integer>	impliedToID		= new IdentityHashMap<>();
		ArrayList<Integer>						currentChilds	= null;
		int										sharedReferences= 0;
		
		final ExhaustiveClassResolver			classResolver;
		
		KryoMassEncoder(Object[] objs, Object[] impliedObjects)
		{
			super(new ExhaustiveClassResolver(), new MapReferenceResolver());
			setReferences(false);
			
			classResolver = (ExhaustiveClassResolver) getClassResolver();
			
			for (int i = 0; i < objs.length; i++)
			{
				this.objs.add(objs[i]);
				// The given objects take ids 0 to n - 1, which decoders later pass to get().
				objToID.put(objs[i], i);
				childs.add(new ArrayList<Integer>());
			}
			
			for (int i = 0; i < impliedObjects.length; i++)
			{
				impliedToID.put(impliedObjects[i], -i - 1);
			}
		}
		
		/**
		 * Returns the object's id, appending the object to objs with an empty child list when
		 * unseen, so the encode loop later writes its section.
		 */
		int identifyObject(Object o)
		{
			if (o.getClass() == String.class)
			{
				final Integer id = strings.get(o);
				if (id != null)
				{
					sharedReferences++;
					return id;
				}
			}
			
			Integer id = objToID.get(o);
			if (id == null)
			{
				id = objs.size();
				objs.add(o);
				childs.add(new ArrayList<Integer>());
				objToID.put(o, id);
				if (o.getClass() == String.class)
					strings.put((String) o, id);
			}
			else
				sharedReferences++;
			return id;
		}
		
		boolean checkInliningStatus(Object o)
		{
			return Util.isWrapperClass(o.getClass());
		}
		
		/**
		 * With no object under way, o is a section root: its class id and body are written, and
		 * nested writes record references into its child list. Inside a body, o becomes a
		 * reference slot: null, an implied id, an inlined wrapper, or its own section id plus
		 * ID_OFFSET.
		 */
		void write(Output output, Object o)
		{
			if (currentChilds == null)
			{
				// This object will be processed and added to the mass array.
				int id = identifyObject(o);
				// identifyObject counted the root as a known object; this undoes that count.
				sharedReferences--;
				
				currentChilds = childs.get(id);
				// A non-empty child list means this object's section was already written.
				if (currentChilds.size() != 0)
					throw new EncodingException("Object already encoded");
				
				classResolver.writeClass(output, o.getClass());
				super.writeObject(output, o);
				
				currentChilds = null;
			}
			else
			{
				if (o == null)
				{
					output.writeInt(ID_NULL, false);
				}
				else
				{
					Integer impliedID = impliedToID.get(o);
					if (impliedID != null)
					{
						// Use pre-defined id.
						output.writeInt(impliedID, false);
					}
					else
					{
						// Determine will it be used as mapped or inline object?
						if (checkInliningStatus(o))
						{
							// Inline this object serialization data.
							output.writeInt(ID_INLINED, false);
							// Inlined values carry their class id in the slot and never get a
							// section or an id.
							classResolver.writeClass(output, o.getClass());
							super.writeObject(output, o);
						}
						else
						{
							// Mapped only.
							int id = identifyObject(o);
							output.writeInt(id + ID_OFFSET, false);
							currentChilds.add(id);
						}
					}
				}
			}
		}
		
		@Override
		public void writeObject(Output output, Object object)
		{
			write(output, object);
		}
		
		@Override
		public void writeObject(Output output, Object object, Serializer serializer)
		{
			write(output, object);
		}
		
		@Override
		public void writeObjectOrNull(Output output, Object object, Class type)
		{
			write(output, object);
		}
		
		@Override
		public void writeObjectOrNull(Output output, Object object, Serializer serializer)
		{
			write(output, object);
		}
		
		@Override
		public void writeClassAndObject(Output output, Object object)
		{
			write(output, object);
		}
		
		@Override
		public void reference(Object object)
		{
			throw new EncodingException("Encoding only!");
		}
		
		@Override
		public <T> T readObject(Input input, Class<T> type)
		{
			throw new EncodingException("Encoding only!");
		}
		
		@Override
		public <T> T readObject(Input input, Class<T> type, Serializer serializer)
		{
			throw new EncodingException("Encoding only!");
		}
		
		@Override
		public <T> T readObjectOrNull(Input input, Class<T> type)
		{
			throw new EncodingException("Encoding only!");
		}
		
		@Override
		public <T> T readObjectOrNull(Input input, Class<T> type, Serializer serializer)
		{
			throw new EncodingException("Encoding only!");
		}
		
		@Override
		public Object readClassAndObject(Input input)
		{
			throw new EncodingException("Encoding only!");
		}
		
		/**
		 * Returns every object reachable from rootId, ordered so that each entry follows all of
		 * its children, with rootId last. Objects on reference cycles, and those that reach one,
		 * are left out, apart from the root itself. For root 0 referring to 3 and 4, with 3
		 * referring to 4, it returns [4, 3, 0].
		 */
		private ArrayList<Integer> buildDeserializationMap(int rootId)
		{
			// Collect all objects the root depends on.
			
			ArrayList<Integer> map = new ArrayList<Integer>();
			HashSet<Integer> building = new HashSet<Integer>();
			
			map.add(rootId);
			while (map.size() > 0)
			{
				int id = map.remove(map.size() - 1);
				if (!building.contains(id))
				{
					building.add(id);
					
					ArrayList<Integer> child = childs.get(id);
					for (int i = 0; i < child.size(); i++)
						map.add(child.get(i));
				}
			}
			
			// Order the collected objects so children come before their
			// parents. Objects with circular links are left out and get
			// decoded on the fly, but the root always ends the map.
			
			map.clear();
			
			boolean buildPossible;
			
			do
			{
				buildPossible = false;
				
				Iterator<Integer> iterator = building.iterator();
				while (iterator.hasNext())
				{
					int id = iterator.next();
					ArrayList<Integer> child = childs.get(id);
					// An id can be placed once none of its children remain in building, meaning
					// all of them are already in map.
					boolean use = child.size() == 0;
					if (!use)
					{
						int i = 0;
						while (i < child.size())
							if (building.contains(child.get(i)))
								break;
							else
								i++;
						
						if (i >= child.size())
							use = true;
					}
					
					if (use)
					{
						iterator.remove();
						map.add(id);
						buildPossible = true;
					}
				}
			}
			while (buildPossible);
			
			// Reached only when the root is on a cycle or leads to one; otherwise the loop has
			// already placed it last.
			if (building.contains(rootId))
				map.add(rootId);
			
			return map;
		}
	}
	
	public static void encode(Output s, Object[] objects, Map<Class<?>, Class<? extends Serializer<?>>> definedSerializers)
	{
		encode(s, objects, defaultImpliedObjects, definedSerializers);
	}
	
	/**
	 * Ids are assigned first and serializers are registered before any object is written, so class
	 * ids are fixed when the sections are encoded.
	 */
	public static void encode(Output s, Object[] objects, Object[] definedObjects, Map<Class<?>, Class<? extends Serializer<?>>> definedSerializers)
	{
		final KryoMassEncoder kryo = new KryoMassEncoder(objects, definedObjects);
		
		for (Map.Entry<Class<?>, Class<? extends Serializer<?>>> e : definedSerializers.entrySet())
		{
			final Class<?> serialized = e.getKey();
			@SuppressWarnings("unchecked")
			final Class<? extends Serializer> serializer = e.getValue();
			
			if (serializer != null)
				kryo.register(serialized, kryo.newSerializer(serializer, serialized));
			else
				kryo.register(serialized);
		}
		
		//
		// Encode all objects into array of bytes.
		//
		
		final Output objectOutput = new Output(4096, Integer.MAX_VALUE);
		final ArrayList<byte[]> byteArrays = new ArrayList<>();
		
		// objs grows while objects are written, so the loop runs until every object found by
		// reference has its own section.
		for (int i = 0; i < kryo.objs.size(); i++)
		{
			final Object o = kryo.objs.get(i);
			
			try
			{
				kryo.writeClassAndObject(objectOutput, o);
			}
			catch (Exception e)
			{
				throw new EncodingException("Failed to encode object [" + i + "]: " + o + " " + (o == null ? null : o.getClass().getName()), e);
			}
			
			final byte[] data = Arrays.copyOf(objectOutput.getBuffer(), (int) objectOutput.total());
			objectOutput.clear();
			byteArrays.add(data);
		}
		
		//
		// Map accessible objects.
		//
		
		final ArrayList<ArrayList<Integer>> maps = new ArrayList<>();
		for (int i = 0; i < objects.length; i++)
		{
			maps.add(kryo.buildDeserializationMap(i));
		}
		
		int mapArrayLength = 0;
		for (int i = 0; i < objects.length; i++)
		{
			// Each list ends with its root, which is not stored, so root 0's [4, 3, 0] adds 2
			// entries.
			mapArrayLength += maps.get(i).size() - 1;
		}
		
		int mapArrayIndex = 0;
		final int[] mapArray = new int[mapArrayLength];
		final int[] mapArrayOffsets = new int[objects.length + 1];
		for (int i = 0; i < objects.length; i++)
		{
			mapArrayOffsets[i] = mapArrayIndex;
			
			final ArrayList<Integer> map = maps.get(i);
			for (int j = 0; j < map.size() - 1; j++)
				mapArray[mapArrayIndex++] = map.get(j);
		}
		
		mapArrayOffsets[objects.length] = mapArrayIndex;
		
		//
		// Create array section offsets.
		//
		
		final int[] massArrayOffsets = new int[kryo.objs.size() + 1];
		// Sections of 10, 4 and 7 bytes give offsets 0, 10 and 14, with a final total of 21.
		int byteArrayOffset = 0;
		for (int i = 0; i < kryo.objs.size(); i++)
		{
			massArrayOffsets[i] = byteArrayOffset;
			final byte[] bytes = byteArrays.get(i);
			byteArrayOffset += bytes.length;
		}
		massArrayOffsets[kryo.objs.size()] = byteArrayOffset;
		
		//
		// Output arrays and serialization data to buffer.
		//
		
		s.writeInt(objects.length, true);
		s.writeInt(byteArrays.size(), true);
		writeInts(s, mapArrayOffsets);
		writeInts(s, mapArray);
		writeInts(s, massArrayOffsets);
		for (int i = 0; i < byteArrays.size(); i++)
		{
			final byte[] bytes = byteArrays.get(i);
			s.writeBytes(bytes);
		}
		
		//
		// Store used registrations.
		//
		
		final int registrations = kryo.classResolver.usedRegs.size();
		// Registrations are written after the sections, because usedRegs is complete only once
		// every object has been written.
		s.writeInt(registrations, true);
		for (Registration r : kryo.classResolver.usedRegs)
		{
			final Class<?> type = r.getType();
			s.writeInt(r.getId(), true);
			s.writeString(type.getName());
			s.writeString(r.getSerializer().getClass().getName());
		}
		
		Sys.debug(TAG, "Saved " + byteArrays.size() + " objects (" + objects.length + " accessible, " + kryo.sharedReferences + " shared), encoded size: " + byteArrayOffset + " bytes");
	}
	
	/**
	 * Writes each int as four big-endian bytes with no length prefix, so the reader must already
	 * know the count.
	 */
	static void writeInts(Output s, int[] ints)
	{
		final ByteBuffer bb = ByteBuffer.allocate(ints.length * 4);
		bb.asIntBuffer().put(ints);
		
		s.write(bb.array());
	}
	
	static int[] readInts(Input s, int length)
	{
		final byte[] buffer = new byte[length * 4];
		s.readBytes(buffer);
		final int[] ints = new int[length];
		ByteBuffer.wrap(buffer).asIntBuffer().get(ints);
		
		return ints;
	}
}
