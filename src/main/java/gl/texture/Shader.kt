/*
 * Compiles one GLSL source twice, once per stage, with the stage marker and the macro defines put
 * in front. It then binds the attribute slots, links, and points the unit samplers at texture
 * units. Changing macros deletes the program and builds it again. The uniform setters look up each
 * location by name on every call.
 */
package gl.texture

import android.content.Context
import android.opengl.GLES20.*
import rs.lib.mp.ErrorReporter
import rs.lib.mp.texture.GlRenderer

/**
 * A GLSL ES 1.00 program read from the app's assets. One file holds both stages: the vertex one
 * under `#ifdef VERTEX`, the fragment one under `#ifdef FRAGMENT` (with its precision line), and no
 * `#version` line. Each macro goes in front as `#define` followed by the macro ("NAME" or
 * "NAME value"). Position and texture coordinate are attributes 0 and 1, as QuadBuffer gives them,
 * and the samplers `unit0` and `unit1` read texture units 0 and 1. Builds on the renderer's GL
 * thread, leaving the new program in use.
 */
class Shader(private val context: Context, private val renderer: GlRenderer, val filePath: String, macros: Set<String>) {
    /**
     * The GL program name; it is 0 before build and after dispose.
     */
    private var program = 0

    /**
     * Other macros build the program again.
     */
    var macros: Set<String> = macros
        set(value) {
            // Set equality means the same macros in another order do not rebuild.
            if (value == field) return
            field = value
            dispose()
            build()
        }

    init {
        build()
    }

    private fun build() {
        renderer.assertGlThread("Shader $filePath")
        val source = context.assets.open(filePath).bufferedReader().use { it.readText() }
        // For macros {"BLUR", "RADIUS 4"} this gives "#define BLUR\n#define RADIUS 4\n", in the
        // set's iteration order.
        val defines = macros.joinToString("") { "#define $it\n" }
        // The stage marker comes first so that the source's #ifdef blocks can pick the stage.
        val vertex = compile(GL_VERTEX_SHADER, "#define VERTEX\n$defines$source")
        val fragment = compile(GL_FRAGMENT_SHADER, "#define FRAGMENT\n$defines$source")
        program = glCreateProgram()
        glAttachShader(program, vertex)
        glAttachShader(program, fragment)
        // Attribute bindings take effect only at link time, so they must come before
        // glLinkProgram.
        glBindAttribLocation(program, 0, "position")
        glBindAttribLocation(program, 1, "texcoord")
        glLinkProgram(program)
        // Flagged for deletion, the stages go when the program does.
        glDeleteShader(vertex)
        glDeleteShader(fragment)
        val status = IntArray(1)
        glGetProgramiv(program, GL_LINK_STATUS, status, 0)
        // A link failure is reported, not thrown; a compile failure also lets linking go ahead.
        if (status[0] == 0) report("link", glGetProgramInfoLog(program))
        // glUniform1i acts on the current program, so the program must be made current before the
        // sampler units are set.
        glUseProgram(program)
        for (unit in 0..1) {
            val location = glGetUniformLocation(program, "unit$unit")
            // A sampler the shader leaves out or does not use has location -1 and is skipped.
            if (location != -1) glUniform1i(location, unit)
        }
    }

    private fun compile(type: Int, source: String): Int {
        val shader = glCreateShader(type)
        glShaderSource(shader, source)
        glCompileShader(shader)
        val status = IntArray(1)
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0)
        // The report names the stage that failed, but the shader is still returned and attached.
        if (status[0] == 0) report(if (type == GL_VERTEX_SHADER) "vertex" else "fragment", glGetShaderInfoLog(shader))
        return shader
    }

    /**
     * A failed step is reported with the driver's log; the program stays, drawing nothing.
     */
    private fun report(step: String, log: String) {
        // The log goes in as a detail, so it goes out with this report and is then cleared.
        ErrorReporter.put("log", log)
        ErrorReporter.report(IllegalStateException("Shader $filePath $macros: $step failed"))
    }

    fun use() {
        glUseProgram(program)
    }

    /**
     * The uniform setters act on the program in use: call [use] first.
     */
    fun setUniformFloat(name: String, value: Float) {
        // An unknown name gives location -1, which GL ignores without an error.
        glUniform1f(glGetUniformLocation(program, name), value)
    }

    /**
     * count values of values.size / count floats each: float, vec2, vec3 or vec4.
     */
    fun setUniformFloats(name: String, values: FloatArray, count: Int) {
        val location = glGetUniformLocation(program, name)
        // The element width comes from the array length. For example, 6 floats with count 3 are
        // three vec2 values, and with count 2 they are two vec3 values.
        when (values.size / count) {
            1 -> glUniform1fv(location, count, values, 0)
            2 -> glUniform2fv(location, count, values, 0)
            3 -> glUniform3fv(location, count, values, 0)
            else -> glUniform4fv(location, count, values, 0)
        }
    }

    fun setUniformInt(name: String, value: Int) {
        glUniform1i(glGetUniformLocation(program, name), value)
    }

    fun setUniformVec2(name: String, values: FloatArray, count: Int) {
        // Reads count * 2 floats from the start of values.
        glUniform2fv(glGetUniformLocation(program, name), count, values, 0)
    }

    fun dispose() {
        // The macros setter also calls this before it rebuilds.
        glDeleteProgram(program)
        program = 0
    }
}
