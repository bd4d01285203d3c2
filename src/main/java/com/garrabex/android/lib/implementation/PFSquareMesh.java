/*
 * Builds a flat width-by-height rectangle in the z=0 plane, with one corner at the origin rather
 * than centred on it. It uses four vertices and two triangles with texture coordinates.
 */
package com.garrabex.android.lib.implementation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PFSquareMesh extends PFMesh {
	
	public PFSquareMesh(float width, float height) {		
		_numberOfIndices = 6; //4 + the 2 repeated ones

		//4 vertices: 12 floats for positions and normals, 8 for texture coordinates
		_verticesBuffer = ByteBuffer.allocate(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// No normals are written, so this buffer keeps the zeros that ByteBuffer.allocate starts
		// with.
		_normalsBuffer = ByteBuffer.allocate(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_texBuffer = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_indicesBuffer = ByteBuffer.allocate(_numberOfIndices * 2).order(ByteOrder.nativeOrder()).asShortBuffer();

		int numVertices = 0;
		int numIndices = 0;
		int numUvs = 0;

		//quad(x,y)
		
		_verticesBuffer.put(numVertices++, 0.0f); _verticesBuffer.put(numVertices++, 0.0f); _verticesBuffer.put(numVertices++, 0.0f);		
		// u follows x and v follows y. Each is 0 at the origin corner and 1 at the far edge.
		_texBuffer.put(numUvs++, 0.0f); _texBuffer.put(numUvs++, 0.0f);
		
		_verticesBuffer.put(numVertices++, width); _verticesBuffer.put(numVertices++, 0.0f); _verticesBuffer.put(numVertices++, 0.0f);	
		_texBuffer.put(numUvs++, 1.0f); _texBuffer.put(numUvs++, 0.0f);
		
		_verticesBuffer.put(numVertices++, width); _verticesBuffer.put(numVertices++, height); _verticesBuffer.put(numVertices++, 0.0f);	
		_texBuffer.put(numUvs++, 1.0f); _texBuffer.put(numUvs++, 1.0f);
		
		_verticesBuffer.put(numVertices++, 0.0f); _verticesBuffer.put(numVertices++, height); _verticesBuffer.put(numVertices++, 0.0f);	
		_texBuffer.put(numUvs++, 0.0f); _texBuffer.put(numUvs++, 1.0f);
		
		// Triangles 0,1,3 and 3,1,2 share the diagonal from (width,0) to (0,height). Both wind
		// counter-clockwise when seen from +z.
		_indicesBuffer.put(numIndices++, (short)0); _indicesBuffer.put(numIndices++, (short)1); _indicesBuffer.put(numIndices++, (short)3);
		_indicesBuffer.put(numIndices++, (short)3); _indicesBuffer.put(numIndices++, (short)1); _indicesBuffer.put(numIndices++, (short)2);
	}
}
