/*
 * Builds a 3×3 column-major 2D affine matrix from scale, translation and rotation, exposed as a
 * float[9] through getValues.
 */
package com.cyrotro.picplaypost.rendering;

public class PPPMatrix
{
    // Matrix in column major order.
    //  m[0] m[3] m[6]
    //  m[1] m[4] m[7]
    //  m[2] m[5] m[8]
    float[] values = new float[9];
    public void setIdentity(){
        values[0] = 1;
        values[1] = 0;
        values[2] = 0;
        values[3] = 0;
        values[4] = 1;
        values[5] = 0;
        values[6] = 0;
        values[7] = 0;
        values[8] = 1;
    }
    /**
     * Overwrites the translation column directly, ignoring the current scale and rotation.
     */
    public void setTranslation(float x, float y){
        values[6] = x;
        values[7] = y;
    }

    public void setScale(float x, float y){
        values[0] = x;
        values[4] = y;
    }

    /**
     * Multiplies by a translation on the right, so the offset is in the matrix's local axes: after
     * setScale(2, 2), translate(1, 1) moves the origin by (2, 2).
     */
    public void translate(float x, float y){
        values[6] = values[0]*x + values[3]*y + values[6];
        values[7] = values[1]*x + values[4]*y + values[7];
    }

    /**
     * Replaces values[1] and values[3] rather than composing them. Starting from diag(sx, sy), the
     * result is a counterclockwise rotation by angle degrees applied after that scale, and the
     * translation column is left untouched.
     */
    public void rotate(float angle){
        angle = (float) (angle * Math.PI / 180);
        float cosine = (float) Math.cos(-angle);
        float sine = (float) Math.sin(-angle);

        values[1] = -sine*values[0];
        values[0] *= cosine;
        values[3] = sine*values[4];
        values[4] *= cosine;
    }

    public float[] getValues(){
        return values;
    }
}
