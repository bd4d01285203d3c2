/*
 * Builds a partial sphere patch as a grid of (parallelCount+1) rows by (horizontalCount+1)
 * columns. Rows step teta through PI/1.85 radians from a fixed offset, and columns sweep alpha
 * through half a turn. Each vertex direction, derived from (0,1,0) by rotateZ(teta) then
 * rotateY(alpha), is stored as the normal and, scaled by radius, as the position. u and v run 0 to
 * 1 across the grid. A second pass splits every grid cell into two triangles.
 */
package com.garrabex.android.lib.implementation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class PF180Mesh extends PFMesh {

	public PF180Mesh(float radius, int parallelCount, int horizontalCount) {		
		final float angle = 1.85f;
		int nVertices = (parallelCount * horizontalCount) * 3;

		_numberOfIndices = (parallelCount * horizontalCount) * 6; 

		_verticesBuffer = ByteBuffer.allocate(nVertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_normalsBuffer = ByteBuffer.allocate(nVertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_texBuffer = ByteBuffer.allocate(nVertices * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_indicesBuffer = ByteBuffer.allocate(_numberOfIndices * 2).order(ByteOrder.nativeOrder()).asShortBuffer();

		PFVector3 normal = new PFVector3();
		PFVector3 pos = new PFVector3();
		PFVector3 posFull = new PFVector3();

		int numVerticesA = 0;
		int numVerticesB = 0;
		int numVerticesC = 0;

		//iterate on Y (parallel)
		for (int parallel = 0; parallel <= parallelCount; parallel++) {

			//vertical part of parallel

			//the Z rotation covers PI / angle, starting from a fixed base offset
			float v = (float)parallel / (float)parallelCount;
			// The row angle spans PI/1.85, about 1.698 radians. It starts at the offset for v=0
			// and ends at the offset plus 1.698 for v=1.
			float teta = ((float)Math.PI * v) / angle + 0.72649336f;

			normal.setAll(0.0f, 1.0f, 0.0f);
			normal.rotateZ(teta);

			//iterate on X (horizontal), half a turn
			for (int j = 0; j <= horizontalCount; j++) {
				float u = (float)j / (float)horizontalCount;
				float alpha = u * (float)Math.PI;

				//vertex a
				pos.setAllFrom(normal);
				pos.rotateY(alpha);	

				posFull.setAllFrom(pos);
				posFull.multiply(radius);

				_verticesBuffer.put(numVerticesA++, posFull.x);
				_verticesBuffer.put(numVerticesA++, posFull.y);
				_verticesBuffer.put(numVerticesA++, posFull.z);

				_normalsBuffer.put(numVerticesB++, pos.x);
				_normalsBuffer.put(numVerticesB++, pos.y);
				_normalsBuffer.put(numVerticesB++, pos.z);

				_texBuffer.put(numVerticesC++, u);
				_texBuffer.put(numVerticesC++, v);
			}
		}

		// The <= loops gave each row horizontalCount+1 vertices, so each row starts that many
		// vertices after the previous one.
		int numVerticesPerRow = horizontalCount + 1;
		int k = 0;

		for (int parallel = 0; parallel < parallelCount; parallel++) {
			int base = parallel * numVerticesPerRow;

			for (int j = 0; j < horizontalCount; j++) {
				// With horizontalCount=4 there are 5 vertices per row. Cell (0,0) then uses i1=0,
				// i2=1, i4=5 and i3=6, and emits triangles 0,6,1 and 0,5,6.
				int i2 = base + j + 1;	//base + j + 1
				int i1 = base + j + 0;	//base + j + 0
				int i3 = base + j + 1 + numVerticesPerRow; //base + j + 1 + horizontalCount + 1
				int i4 = base + j + 0 + numVerticesPerRow; //base + j + 0 + horizontalCount + 1

				// The short cast wraps any index above 32767, so the grid must hold at most 32768
				// vertices.
				_indicesBuffer.put(k++, (short)i1);
				_indicesBuffer.put(k++, (short)i3);
				_indicesBuffer.put(k++, (short)i2);

				_indicesBuffer.put(k++, (short)i1);
				_indicesBuffer.put(k++, (short)i4);
				_indicesBuffer.put(k++, (short)i3);
			}
		}
	}	
}
