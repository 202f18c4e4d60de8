package sengine.graphics2d;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.HashMap;

import sengine.File;

/**
 * A shader program from one file: the file is compiled twice, once with VERTEX and once with
 * FRAGMENT defined. It is compiled on first bind, so it can be loaded before GL exists.
 */
@DefaultSerializer(Shader.KryoSerializer.class)
public class Shader {

	static final HashMap<String, Shader> loaded = new HashMap<String, Shader>();

	public static synchronized Shader load(String filename) {
		Shader shader = loaded.get(filename);
		if (shader == null) {
			shader = new Shader(filename);
			loaded.put(filename, shader);
		}
		return shader;
	}

	public final String filename;
	ShaderProgram program = null;

	Shader(String filename) {
		this.filename = filename;
	}

	public ShaderProgram bind() {
		if (program == null) {
			String source = File.open(filename).readString();
			program = new ShaderProgram("#define VERTEX\n" + source, "#define FRAGMENT\n" + source);
			if (!program.isCompiled())
				throw new RuntimeException("Failed to compile shader " + filename + ": " + program.getLog());
		}
		program.begin();
		return program;
	}

	public static class KryoSerializer extends Serializer<Shader> {
		@Override
		public void write(Kryo kryo, Output output, Shader shader) {
			output.writeString(shader.filename);
		}

		@Override
		public Shader read(Kryo kryo, Input input, Class<Shader> type) {
			return load(input.readString());
		}
	}
}
