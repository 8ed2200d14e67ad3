// Stand-in for OpenGL ES 2.0 (libGDX's GL20): draws nothing, but answers what libGDX checks:
// shaders compile and programs link, framebuffers are complete, every glGen*/glCreate* call and
// location lookup gets a fresh handle, glGetIntegerv gives plausible limits.
package backend;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import com.badlogic.gdx.graphics.GL20;

final class GLStandIn implements InvocationHandler {
	private int handles;

	static GL20 create() {
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, new GLStandIn());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		switch (name) {
		case "glGenTexture":
		case "glGenBuffer":
		case "glGenFramebuffer":
		case "glGenRenderbuffer":
		case "glCreateProgram":
		case "glCreateShader":
		// Any name gets a fresh positive handle, where OpenGL ES returns -1 for a name the program
		// lacks.
		case "glGetUniformLocation":
		case "glGetAttribLocation":
			return ++handles;
		case "glGenTextures":
		case "glGenBuffers":
		case "glGenFramebuffers":
		case "glGenRenderbuffers": {
			IntBuffer out = (IntBuffer) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) out.put(out.position() + i, ++handles);
			return null;
		}
		case "glGetShaderiv":
		case "glGetProgramiv": {
			int pname = (Integer) args[1];
			// Reads GL_TRUE whatever the source, where OpenGL ES reports a failed compile or link
			// as GL_FALSE.
			boolean status = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS
					|| pname == GL20.GL_VALIDATE_STATUS;
			IntBuffer out = (IntBuffer) args[2];
			out.put(out.position(), status ? GL20.GL_TRUE : 0);
			return null;
		}
		case "glGetIntegerv": {
			IntBuffer out = (IntBuffer) args[1];
			out.put(out.position(), limit((Integer) args[0]));
			if ((Integer) args[0] == GL20.GL_MAX_VIEWPORT_DIMS) out.put(out.position() + 1, 4096);
			return null;
		}
		case "glCheckFramebufferStatus":
			return GL20.GL_FRAMEBUFFER_COMPLETE;
		case "glGetError":
			// Always no error, where OpenGL ES flags bad arguments and states.
			return GL20.GL_NO_ERROR;
		case "glGetString":
			return (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0 stand-in"
					: (Integer) args[0] == GL20.GL_EXTENSIONS ? "" : "stand-in";
		case "glIsBuffer":
		case "glIsFramebuffer":
		case "glIsProgram":
		case "glIsRenderbuffer":
		case "glIsShader":
		case "glIsTexture":
			return (Integer) args[0] > 0 && (Integer) args[0] <= handles;
		case "toString":
			return "GL20 stand-in";
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		}
		Class<?> type = method.getReturnType();
		if (type == int.class) return 0;
		if (type == boolean.class) return false;
		if (type == float.class) return 0f;
		if (type == String.class) return "";
		return null;
	}

	private static int limit(int pname) {
		switch (pname) {
		case GL20.GL_MAX_TEXTURE_SIZE:
		case GL20.GL_MAX_RENDERBUFFER_SIZE:
		case GL20.GL_MAX_CUBE_MAP_TEXTURE_SIZE:
		case GL20.GL_MAX_VIEWPORT_DIMS:
			return 4096;
		case GL20.GL_MAX_TEXTURE_IMAGE_UNITS:
		case GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS:
		case GL20.GL_MAX_VERTEX_ATTRIBS:
			return 16;
		case GL20.GL_MAX_VERTEX_UNIFORM_VECTORS:
		case GL20.GL_MAX_FRAGMENT_UNIFORM_VECTORS:
			return 256;
		default:
			return 0;
		}
	}
}
