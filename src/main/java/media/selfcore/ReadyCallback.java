/*
 * Signals that the renderer's SurfaceTexture is ready for playback.
 */
package media.selfcore;

interface ReadyCallback {
    public void onReady();
}
