// Stand-in for Minecraft's VertexFormat, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;

/** An ordered list of vertex elements, packed without gaps. */
public class VertexFormat {
    private final ImmutableList<VertexFormatElement> elements;
    private final int vertexSize;

    public VertexFormat(ImmutableList<VertexFormatElement> elements) {
        this.elements = elements;
        int size = 0;
        for (VertexFormatElement element : elements) {
            size += element.m_86050_();
        }
        this.vertexSize = size;
    }

    /** elements */
    public ImmutableList<VertexFormatElement> m_86023_() {
        return elements;
    }

    /** vertex size in bytes */
    public int m_86020_() {
        return vertexSize;
    }

    /** vertex size in ints */
    public int m_86017_() {
        return vertexSize / 4;
    }
}
