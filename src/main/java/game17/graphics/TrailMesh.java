/*
 * Builds a dynamic tube mesh along a trail of timed positions: each position becomes a ring of
 * numFacesPerSection vertices, and neighbouring rings are joined by quads. The constructor fills
 * the index buffer once for maxSections sections. Callers append points with addTrailPosition or
 * move the newest with setEndPosition, then call render. render runs prepareTrailMesh to drop
 * expired points and rebuild ring positions, normals and colors, uploads the result and draws only
 * the sections present. Radius and alpha are sampled from graphs by each point's age divided by
 * tMaxPositionTime.
 */
package game17.graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import sengine.calc.Graph;
import sengine.graphics2d.ColoredMesh;
import sengine.graphics2d.Matrices;

public class TrailMesh extends ColoredMesh {
	
	public static final VertexAttributes vertexAttributes = new VertexAttributes(new VertexAttribute(Usage.Position, 3, "a_position"), new VertexAttribute(Usage.Normal, 3, "a_normal"), new VertexAttribute(Usage.ColorPacked, 4, "a_color"));

	/**
	 * Number of valid entries in positions and positionTime, at most maxSections + 1.
	 */
	public int numPositionsRendered = 0;

	public final int numFacesPerSection;
	public final int maxSections;
	public final float tMaxPositionTime;
	public final Graph radiusGraph;
	public final Graph alphaGraph;
	public final Vector3[] positions;
	public final float[] positionTime;

	/**
	 * Each vertex takes 7 floats: position xyz, normal xyz and one packed color; there are no
	 * texture coordinates.
	 */
	@Override public int indexX(int vertex) { return vertex * 7 + 0;
	}

	@Override public int indexY(int vertex) { return vertex * 7 + 1;
	}

	@Override public int indexZ(int vertex) { return vertex * 7 + 2;
	}

	@Override public int indexU(int vertex) { return -1;
	}

	@Override public int indexV(int vertex) { return -1;
	}

	@Override public int indexNX(int vertex) {return vertex * 7 + 3;
	}

	@Override public int indexNY(int vertex) {return vertex * 7 + 4;
	}

	@Override public int indexNZ(int vertex) {return vertex * 7 + 5;
	}

	@Override public int indexColor(int vertex) {return vertex * 7 + 6;
	}
	
	@Override public VertexAttributes getVertexAttributes() {
		return vertexAttributes;
	}

	@Override public boolean isStatic() {
		return false;
	}
	
	/**
	 * @param numFacesPerSection How many faces to render around the trail.
	 * @param maxSections How many sections to render.
	 */
	public TrailMesh(int numFacesPerSection, int maxSections, float tMaxPositionTime, Graph radiusGraph, Graph alphaGraph) {
		// Rings hold one vertex per face; e.g. 4 faces and 10 sections give 44 vertices and 240
		// indices.
		super((maxSections + 1) * numFacesPerSection, numFacesPerSection * 6 * maxSections);
		
		this.numFacesPerSection = numFacesPerSection;
		this.maxSections = maxSections;
		this.tMaxPositionTime = tMaxPositionTime;
		this.radiusGraph = radiusGraph;
		this.alphaGraph = alphaGraph;
		positions = new Vector3[maxSections+1];
		for (int c=0;c<positions.length;c++) {
			positions[c] = new Vector3();
		}
		positionTime = new float[maxSections+1];
		
		int idx = 0;
		
		for (int s=0;s<maxSections;s++) {
			for (int f=0;f<numFacesPerSection;f++) {
				// The bottom pair is face f on rings s and s+1; the top pair uses the next face,
				// and the modulo wraps the last face back to face 0 to close the tube. Vertex
				// numbers are cast to short, so the vertex count must fit that range.
				int vbl = s * numFacesPerSection + f;
				int vbr = (s+1) * numFacesPerSection + f;
				int vtl = s * numFacesPerSection + ((f+1) % numFacesPerSection);
				int vtr = (s+1) * numFacesPerSection + ((f+1) % numFacesPerSection);
				
				indices[idx++] = (short)vbl;
				indices[idx++] = (short)vbr;
				indices[idx++] = (short)vtl;
				
				indices[idx++] = (short)vtl;
				indices[idx++] = (short)vbr;
				indices[idx++] = (short)vtr;
			}
		}
	}
	
	public void addTrailPosition(Vector3 vec, float time) {
		// When every slot is full, the newest slot is overwritten instead of shifting older
		// points.
		if (numPositionsRendered == positions.length) {
			positions[positions.length-1].set(vec);
			positionTime[positions.length-1] = time;
		} else {
			positions[numPositionsRendered].set(vec);
			positionTime[numPositionsRendered] = time;
			numPositionsRendered++;
		}
	}
	
	/**
	 * Moves the newest point without changing its time; does nothing when the trail is empty.
	 */
	public void setEndPosition(Vector3 vec) {
		if (numPositionsRendered == 0) return;
		positions[numPositionsRendered-1].set(vec);
	}
	
	public boolean isEmpty() {
		return numPositionsRendered == 0;
	}
	
	public void prepareTrailMesh(float renderTime) {
		int trimmed = numPositionsRendered;
		int c = 0;
		for (;c<numPositionsRendered;c++) {
			float elapsed = renderTime - positionTime[c];
			if (elapsed < tMaxPositionTime) {
				// Keeps one expired point before the first live one so the trail still reaches it;
				// if no point is live, the loop ends with trimmed equal to the count and all
				// points are dropped. E.g. times 0,1,2,3, renderTime 5, max 2.5: first live index
				// 3, trimmed 2, points 2 and 3 remain.
				trimmed = c-1;
				break;
			}
		}
		
		if (trimmed > 0) {
			numPositionsRendered -= trimmed;
			if (numPositionsRendered > 0) {
				System.arraycopy(positionTime, trimmed, positionTime, 0, positionTime.length - trimmed);
				int t = 0;
				for (;trimmed < positionTime.length;trimmed++) {
					// Values are copied with set() because each slot owns its own Vector3 object.
					positions[t].set(positions[trimmed]);
					t++;
				}
			}
		}
			
		// Returns before taking pooled objects, so nothing is left unfreed.
		if (numPositionsRendered < 2) return;
		
		Matrix4 mat1 = Matrices.mat4Pool.obtain();
		Matrix4 mat2 = Matrices.mat4Pool.obtain();
		Quaternion quat = Matrices.quatPool.obtain();
		Vector3 vec = Matrices.vec3Pool.obtain();
		Color color = Matrices.colorPool.obtain();
		
		for (int r=0;r<numPositionsRendered;r++) {
			
			if (r == numPositionsRendered-1) {
				// The direction points toward the next point; the last point reuses the direction
				// from its predecessor.
				vec.set(positions[r]).sub(positions[r-1]).nor();
			} else {
				vec.set(positions[r+1]).sub(positions[r]).nor();
			}
			quat.setFromCross(Vector3.Z, vec);
			mat1.idt();
			mat1.translate(positions[r]);
			mat1.rotate(quat);
			
			float radius;
			float alpha;
			
			{
				// Age as a fraction of tMaxPositionTime, capped at 1, e.g. age 1 with max 2
				// samples the graphs at 0.5.
				float pos = (renderTime - positionTime[r]) / tMaxPositionTime;
				
				if (pos > 1f) pos = 1f;
				
				radius = radiusGraph.generate(pos);
				alpha = alphaGraph.generate(pos);
			}
			
			// Unpacks the color already held by the ring's first vertex (red in the low byte),
			// replaces only its alpha and repacks it, keeping the existing RGB.
			float floatColor = vertices[indexColor(numFacesPerSection * r + 0)];
			
			int intBits = Float.floatToRawIntBits(floatColor);
			color.set((intBits & 0xFF) / 255f,(intBits >> 8 & 0xFF) / 255f, (intBits >> 16 & 0xFF) / 255f, (intBits >> 24 & 0xFF) / 255f);
			
			color.a = alpha;
			floatColor = color.toFloatBits();
			
			for (int f=0;f<numFacesPerSection;f++) {
				mat2.set(mat1);
				// Each face turns a further 360/numFacesPerSection degrees around the local axis,
				// e.g. face 1 of 4 at 90°, then steps radius out along the local Y axis.
				mat2.rotate(0, 0, -1, (float)f / numFacesPerSection * 360f);
				mat2.translate(0, radius, 0);
				mat2.getTranslation(vec);
				
				int vidx = numFacesPerSection * r + f;
				vertices[indexX(vidx)] = vec.x;
				vertices[indexY(vidx)] = vec.y;
				vertices[indexZ(vidx)] = vec.z;
				
				// The normal is the vertex offset from the ring center, taken from the two
				// matrices' translation columns.
				vec.set(mat2.val[Matrix4.M03] - mat1.val[Matrix4.M03], mat2.val[Matrix4.M13] - mat1.val[Matrix4.M13], mat2.val[Matrix4.M23] - mat1.val[Matrix4.M23]);
				vec.nor();
				vertices[indexNX(vidx)] = vec.x;
				vertices[indexNY(vidx)] = vec.y;
				vertices[indexNZ(vidx)] = vec.z;
				
				vertices[indexColor(vidx)] = floatColor;
			}
		}
		
		upload();
		
		Matrices.colorPool.free(color);
		Matrices.vec3Pool.free(vec);
		Matrices.quatPool.free(quat);
		Matrices.mat4Pool.free(mat2);
		Matrices.mat4Pool.free(mat1);
	}
	
	/**
	 * The copy shares the graphs and material but starts with no trail points.
	 */
	@Override public TrailMesh instantiate() {
		TrailMesh copy = new TrailMesh(numFacesPerSection, maxSections, tMaxPositionTime, radiusGraph, alphaGraph);
		copy.setMaterial(material);
		return copy;
	}
	
	public void render(float renderTime) {
		prepareTrailMesh(renderTime);
		if (numPositionsRendered < 2) return;
		
		// Six indices per face for each section between consecutive points, e.g. 3 points and 4
		// faces draw 48 indices.
		render(0, numFacesPerSection * 6 * (numPositionsRendered-1));
	}
	
}
