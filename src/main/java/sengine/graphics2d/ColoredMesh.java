package sengine.graphics2d;

/**
 * A mesh with a colour for each vertex. Subclasses give the layout: where each component of a
 * vertex sits in the vertex array, -1 for one it does not have.
 */
public abstract class ColoredMesh extends Mesh {

	public ColoredMesh(int maxVertices, int maxIndices) {
		super(maxVertices, maxIndices);
	}

	public ColoredMesh(ColoredMesh source) {
		super(source);
	}

	public abstract int indexX(int vertex);

	public abstract int indexY(int vertex);

	public abstract int indexZ(int vertex);

	public abstract int indexU(int vertex);

	public abstract int indexV(int vertex);

	public abstract int indexNX(int vertex);

	public abstract int indexNY(int vertex);

	public abstract int indexNZ(int vertex);

	public abstract int indexColor(int vertex);
}
