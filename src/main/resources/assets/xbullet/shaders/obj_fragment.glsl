#version 330 core

in vec2 texCoord;

uniform sampler2D textureSampler;
uniform vec4 tint;

out vec4 fragColor;

void main() {
    fragColor = texture(textureSampler, texCoord) * tint;
}
