/*
 * Base for generated meshes. Subclasses fill the position, normal, texture and index buffers and
 * set _numberOfIndices, and the getters return those buffers as they are. createInterleaved
 * flattens the indexed mesh into one direct buffer holding x, y, z, u, v for each index in order,
 * repeating shared vertices.
 */
package com.garrabex.android.lib.implementation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class PFMesh {
    //Buffers
    protected FloatBuffer _verticesBuffer = null;
    protected FloatBuffer _texBuffer = null;
    protected FloatBuffer _cubeTexBuffer = null;
    protected ShortBuffer _indicesBuffer = null;
    protected FloatBuffer _normalsBuffer = null;

    //Number of indices
    protected int _numberOfIndices = 0;

    //Number of indices
    public int getNumberOfIndices() {
        return _numberOfIndices;
    }

    //Get vertex buffer
    public FloatBuffer getVertexBuffer() {
        return _verticesBuffer;
    }

    //Get texture buffer
    public FloatBuffer getTextureBuffer() {
        return _texBuffer;
    }

    //Get the normals buffer
    public FloatBuffer getNormalsBuffer() {
        return _normalsBuffer;
    }

    //Get indices buffer
    public ShortBuffer getIndicesBuffer() {
        return _indicesBuffer;
    }

    //Get cube texture buffer
    public FloatBuffer getCubeTextureBuffer() {
        return _cubeTexBuffer;
    }

    public FloatBuffer createInterleaved() {
        FloatBuffer res=ByteBuffer.allocateDirect(
                _numberOfIndices*4*5
        ).order(ByteOrder.nativeOrder()).asFloatBuffer();

        int pos=0;
        for(int i=0; i<_numberOfIndices; ++i) {
            // Each index selects 3 position floats and 2 texture floats; index 5, for example,
            // reads positions 15 to 17 and uv 10 to 11. Normals and _cubeTexBuffer are not copied.
            // A 6-index mesh yields 30 floats.
            short index=_indicesBuffer.get(i);

            res.put(pos++, _verticesBuffer.get(index*3+0));
            res.put(pos++, _verticesBuffer.get(index*3+1));
            res.put(pos++, _verticesBuffer.get(index*3+2));

            res.put(pos++, _texBuffer.get(index*2+0));
            res.put(pos++, _texBuffer.get(index*2+1));
        }

        return res;
    }	
}
