#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
// Mask drawn into the frame buffer (texture unit 1), read at this fragment's screen position.
uniform sampler2D u_lightmap;
uniform vec2 resolution;
uniform vec4 ambientColor;

void main() {
    vec4 diffuse = texture2D(u_texture, v_texCoords);
    vec4 light = texture2D(u_lightmap, gl_FragCoord.xy / resolution);
    // Mid grey (0.5) keeps the ambient dimming; a white mask shows the sprite at full brightness.
    vec3 intensity = mix(ambientColor.rgb * ambientColor.a * 0.5, vec3(1.0), clamp((light.rgb - 0.5) * 2.0, 0.0, 1.0));
    gl_FragColor = v_color * vec4(diffuse.rgb * intensity, diffuse.a);
}
