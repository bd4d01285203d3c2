/*
 * Mutable vector whose operations change it in place and return nothing; callers copy with
 * setAllFrom before changing a value they share.
 */
package com.garrabex.android.lib.implementation;

/**
 * A 3D vector for building meshes. Rotations take radians.
 */
public class PFVector3 {
    public float x;
    public float y;
    public float z;

    public void setAll(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setAllFrom(PFVector3 other) {
        setAll(other.x, other.y, other.z);
    }

    public void multiply(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    public void rotateY(float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Example: (1, 0, 0) turned by pi/2 becomes (0, 0, -1).
        setAll(x * cos + z * sin, y, z * cos - x * sin);
    }

    public void rotateZ(float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Example: (1, 0, 0) turned by pi/2 becomes (0, 1, 0).
        setAll(x * cos - y * sin, x * sin + y * cos, z);
    }
}
