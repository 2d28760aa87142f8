/*
 * Sets up an EGL 1.0 rendering context without an on-screen window. It takes the default display,
 * lets the injected chooser pick a config and the factory create a context, then makes the context
 * current on a 100x100 window surface backed by a SurfaceTexture. initialize must run before the
 * getters return anything and before destroy, which tears the objects down in reverse order. EGL
 * failures surface as RuntimeException, with messages built from EglErrors.
 */
package ly.img.android.opengl.egl;

import gl.EglErrors;

import android.graphics.SurfaceTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import ly.img.android.opengl.canvas.GlRenderer;

class EglContextManager {
    private EGLContext context;
    /**
     * Created eagerly with texture name 0; initialize detaches it from any GL context and uses it
     * as the window for the surface.
     */
    private SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private EGLSurface surface = EGL10.EGL_NO_SURFACE;
    private GlRenderer renderer = new GlRenderer();
    private EglConfigChooser configChooser;
    private EglContextFactory contextFactory;
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;

    public EglContextManager(EglConfigChooser configChooser,
                       EglContextFactory contextFactory) {

        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
    }

    /**
     * Combines the failing function's name with the readable text for the EGL error code.
     */
    public static String errorMessage(String func, int error) {
        return func + " failed: " + EglErrors.getErrorString(error);
    }

    /**
     * Throws for whatever code eglGetError returns, so it belongs only on a path already known to
     * have failed.
     */
    private void checkEglError(String func) {
        int error = egl.eglGetError();
        throwEglError(func, error);
    }

    public static void throwEglError(String function, int error) {
        String message = errorMessage(function, error);
        throw new RuntimeException(message);
    }

    /**
     * Surface first, then context through the factory, then display termination; each field is
     * nulled so a repeated call skips what is already gone.
     */
    public void destroy() {
        EGLSurface currentSurface = surface;
        if (currentSurface != null) {
            egl.eglDestroySurface(display, currentSurface);
            surface = null;
        }
        EGLContext currentContext = context;
        if (currentContext != null) {
            contextFactory.destroyContext(egl, display, currentContext);
            context = null;
        }
        EGLDisplay currentDisplay = display;
        if (currentDisplay != null) {
            egl.eglTerminate(currentDisplay);
            display = null;
        }
    }

    public EGLConfig getConfig() {
        return config;
    }

    public EGLContext getContext() {
        return context;
    }

    public void initialize() {
        egl = (EGL10) EGLContext.getEGL();
        EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        display = eglDisplay;
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        } else {
            int[] version = new int[2];
            if (!egl.eglInitialize(display, version)) {
                throw new RuntimeException("eglInitialize failed");
            } else {
                EGLConfig chosenConfig = configChooser.chooseConfig(egl, display);
                config = chosenConfig;
                context = contextFactory.createContext(egl, display, config);

                // Any exception from detaching or sizing the texture is swallowed, so setup goes
                // on to surface creation.
                try {
                    surfaceTexture.detachFromGLContext();
                    surfaceTexture.setDefaultBufferSize(100, 100);
                } catch (Exception e) {
                    // ignored
                }

                EGLSurface windowSurface = egl.eglCreateWindowSurface(display, config, surfaceTexture, null);
                surface = windowSurface;
                // Binds the context to the calling thread for both drawing and reading.
                egl.eglMakeCurrent(display, surface, surface, context);
                EGLContext createdContext = context;
                // A factory result of null or EGL_NO_CONTEXT clears the field, so destroy skips
                // it, and then raises a RuntimeException naming createContext.
                if (createdContext == null || createdContext == EGL10.EGL_NO_CONTEXT) {
                    context = null;
                    checkEglError("createContext");
                }

                // Sizes the renderer to the 100x100 buffer set on the texture above.
                renderer.setSize(100, 100);
            }
        }
    }
}
