/*
 * Builds a full sphere with the same grid layout and triangle pass as PF180Mesh, but rows sweep
 * teta from 0 to PI and columns sweep alpha a full turn. Each vertex direction is stored as its
 * normal and, scaled by radius, as its position, with u and v running 0 to 1. The first and last
 * rows repeat a single point horizontalCount+1 times. Column 0 and the last column land on the
 * same spot with u=0 and u=1, so the texture meets at a seam instead of wrapping.
 */
package com.garrabex.android.lib.implementation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class PFSphereMesh extends PFMesh {

	public PFSphereMesh(float radius, int parallelCount, int horizontalCount) {		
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

			//parallel / parallelCount get v component between 0 to 1
			float v = (float)parallel / (float)parallelCount;
			// Example with parallelCount=4: row 2 gets v=0.5 and teta=PI/2, midway between the two
			// ends of the sweep.
			float teta = (float)Math.PI * v; //from 0 to PI

			normal.setAll(0.0f, 1.0f, 0.0f);
			normal.rotateZ(teta);

			//iterate on X (horizontal)
			for (int j = 0; j <= horizontalCount; j++) {
				float u = (float)j / (float)horizontalCount;
				// j=horizontalCount gives alpha=2*PI, the same direction as j=0 but with u=1
				// instead of 0.
				float alpha = u * 2 * (float)Math.PI;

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
		   
		int numVerticesPerRow = horizontalCount + 1;
		int k = 0;

		// Example: parallelCount=16 and horizontalCount=32 give 17*33=561 vertices and
		// 16*32*6=3072 indices. The short cast wraps any index above 32767, so the grid must stay
		// at or below 32768 vertices.
		for (int parallel = 0; parallel < parallelCount; parallel++) {
			int base = parallel * numVerticesPerRow;

			for (int j = 0; j < horizontalCount; j++) {
				int i2 = base + j + 1;	//base + j + 1
				int i1 = base + j + 0;	//base + j + 0
				int i3 = base + j + 1 + numVerticesPerRow; //base + j + 1 + horizontalCount + 1
				int i4 = base + j + 0 + numVerticesPerRow; //base + j + 0 + horizontalCount + 1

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
