// Stand-in for Minecraft's DefaultVertexFormat, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;

public class DefaultVertexFormat {
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement(0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement UV2 = new VertexFormatElement(2, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.NORMAL, 3);
    public static final VertexFormatElement PADDING = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.PADDING, 1);

    /** The block format: position, colour, texture UV, light UV, normal, one padding byte (32 bytes). */
    public static final VertexFormat f_85811_ = new VertexFormat(ImmutableList.of(POSITION, COLOR, UV0, UV2, NORMAL, PADDING));
}
