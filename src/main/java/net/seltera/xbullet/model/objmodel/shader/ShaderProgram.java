/*
 * Builds one OpenGL program from a vertex and a fragment GLSL source, each read as UTF-8 from the
 * game's resources. The constructor compiles both shaders, links them into a new program and
 * checks the link status, so a constructed instance always holds a linked program id. Callers use
 * getProgramId and getUniformLocation while it lives. close() deletes the program and resets the
 * id to 0, so a second close does nothing.
 */
package net.seltera.xbullet.model.objmodel.shader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.seltera.xbullet.init.XBullet;

import org.lwjgl.opengl.GL20;

/**
 * A GLSL program compiled and linked from a vertex and a fragment shader resource. Render thread only.
 */
public class ShaderProgram implements AutoCloseable {

    private int programId;

    public ShaderProgram(ResourceLocation vertexShader, ResourceLocation fragmentShader) throws IOException {
        int vertex = compile(GL20.GL_VERTEX_SHADER, vertexShader);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, fragmentShader);
        programId = GL20.glCreateProgram();
        GL20.glAttachShader(programId, vertex);
        GL20.glAttachShader(programId, fragment);
        GL20.glLinkProgram(programId);
        // The shader objects can be deleted right after linking: GL only flags attached shaders
        // and frees them once the program itself is deleted.
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(programId);
            // close() frees the failed program and zeroes the id before the exception leaves the
            // constructor, so no half-built program outlives the throw.
            close();
            throw new IllegalStateException("Could not link shader program " + vertexShader + " + " + fragmentShader + ": " + log);
        }
        XBullet.LOGGER.info("Shader program {} linked from {} and {}", programId, vertexShader, fragmentShader);
    }

    private static int compile(int type, ResourceLocation location) throws IOException {
        String source;
        // A missing resource becomes an IOException through the Optional, and try-with-resources
        // closes the stream whether or not the read succeeds.
        try (InputStream is = Minecraft.m_91087_().m_91098_().m_213713_(location)
                .orElseThrow(() -> new IOException("Shader not found: " + location)).m_215507_()) {
            source = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            // The failed shader object is deleted before throwing; the info log is read first
            // because it is gone once the object is deleted.
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile shader " + location + ": " + log);
        }
        return shader;
    }

    public int getProgramId() {
        return programId;
    }

    public int getUniformLocation(String name) {
        // GL returns -1 when the name is not an active uniform of the linked program, for example
        // one the compiler optimised away.
        return GL20.glGetUniformLocation(programId, name);
    }

    @Override
    public void close() {
        // 0 marks a deleted or never-linked program, because GL never hands out 0 as a program
        // name.
        if (programId != 0) {
            GL20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
