/*
 * Builds a GL program from two string resources. loadShader compiles each source, both shaders are
 * attached, and the program is linked. A compile error is only logged with the shader's info log,
 * and loadProgram returns the program id whatever the compile and link outcome. Every call goes to
 * GLES20, so it needs a current GL context on the calling thread.
 */
package com.lanvavik.livewallpaper.util;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles the vertex and fragment shader strings and links them into one program.
 */
public final class ShaderLoader {
    public static final ShaderLoader companion = new ShaderLoader();

    private ShaderLoader() {
    }

    public int loadProgram(Resources res, int vertexResId, int fragmentResId) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, res.getString(vertexResId)));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, res.getString(fragmentResId)));
        GLES20.glLinkProgram(program);
        return program;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 means the compile failed; the handle is still returned and attached.
        if (status[0] == 0) {
            Log.e("ShaderLoader", "loadShader() " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
