/*
 * Shows a full-screen ARCore camera feed with a geospatial pose readout and a 2D overlay of nearby
 * cells placed around the device. The activity owns the Session and its lifecycle. onResume checks
 * permissions, ensureSession installs, creates and configures the session, and then hands it to
 * the GL renderer. On the GL thread, the renderer updates the frame, paints the camera image and
 * reads the Earth pose on every draw. When camera and Earth tracking both hold, it posts an
 * ArPoseState to the UI thread. There, updatePose refreshes the text and overlay and, throttled,
 * starts a nearby fetch whose result feeds the overlay and counters. A service observer registered
 * from onResume to onPause keeps the recording counters current.
 */
package com.obvovan.fieldmonitor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class ArLabActivity : Activity() {
    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to tell this permission request
         * apart from any other.
         */
        private const val AR_PERMISSION_REQUEST = 6104
        /**
         * Passed as radiusM to the nearby fetch. The panel header spells out "400 m" as fixed
         * text, so a change here must also be made there.
         */
        private const val AR_NEARBY_RADIUS_M = 400.0
        /**
         * Both this and the heading limit must hold for accuracy to count as good, and values
         * equal to the limit pass. For example, hacc 8.0 m with heading ±10.0° is good, but hacc
         * 8.1 m is limited and hides the plates.
         */
        private const val GOOD_HORIZONTAL_ACCURACY_M = 8.0
        private const val GOOD_HEADING_ACCURACY_DEG = 10.0
        /**
         * hasArPermissions requires every entry to be granted, so losing either one blocks the
         * session.
         */
        private val AR_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * One geospatial pose, built on the GL thread and handed to the UI thread. It is only built
     * after the renderer has returned early on non-tracking frames, so tracking is true wherever
     * one exists.
     */
    private data class ArPoseState(
        val lat: Double,
        val lon: Double,
        val horizontalAccuracyM: Double,
        val headingDeg: Double,
        val headingAccuracyDeg: Double,
        val tracking: Boolean,
        val earthState: String
    )

    /**
     * The view fields are assigned only in buildUi, so touching them before it runs throws.
     */
    private lateinit var glView: GLSurfaceView
    private lateinit var overlay: ArOverlayView
    private lateinit var statusText: TextView
    private lateinit var poseText: TextView
    private lateinit var countersText: TextView
    /**
     * Stays null until ensureSession configures a session. The renderer holds its own reference
     * through setSession.
     */
    private var session: Session? = null
    /**
     * Becomes true after the first INSTALL_REQUESTED, so requestInstall is told the install is
     * user-requested only on the first call.
     */
    private var installRequested = false
    /**
     * Set once the user refuses, so later resumes stop re-prompting.
     */
    private var permissionsDenied = false
    /**
     * Latest values from the service and the nearby fetch. updateCounters reads both.
     */
    private var snapshot = RecordingSnapshot()
    private var labNearbySnapshot = LabNearbySnapshot()
    /**
     * elapsedRealtime of the last nearby request, used by the 5 s throttle in maybeFetchNearby.
     */
    private var lastNearbyRequestAtMs = 0L
    private val renderer = ArRenderer()
    /**
     * Kept in a val so the same function object is given to observe and to removeObserver. Each
     * update replaces the snapshot and redraws the counters line.
     */
    private val serviceObserver: (RecordingSnapshot) -> Unit = { next ->
        snapshot = next
        updateCounters()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If either setting is off, the activity finishes at once. The return skips the service
        // start and buildUi.
        if (!UiSettings.arGeospatialEnabled(this) || !UiSettings.arPrivacyAccepted(this)) {
            finish()
            return
        }
        // Starts the monitoring service with its start action, so counters can flow while this
        // screen is open.
        startService(
            Intent(this, FieldMonitorService::class.java)
                .setAction("com.obvovan.fieldmonitor.START_MONITORING")
        )
        buildUi()
    }

    override fun onResume() {
        super.onResume()
        // Registered even when permissions are missing, and removed again in onPause.
        FieldMonitorService.observe(serviceObserver)
        // Without permissions it returns before glView.onResume, and asks no more once denied;
        // onRequestPermissionsResult resumes the view once access is granted.
        if (!hasArPermissions()) {
            if (!permissionsDenied) requestPermissions(AR_PERMISSIONS, AR_PERMISSION_REQUEST)
            return
        }
        // The session is created and resumed before the GL view resumes, so the renderer has a
        // session to update on its first frame.
        ensureSession()
        glView.onResume()
    }

    override fun onPause() {
        // The GL thread is paused before the session, so no draw calls update on a paused session.
        glView.onPause()
        session?.pause()
        // Pairs with observe in onResume.
        FieldMonitorService.removeObserver(serviceObserver)
        super.onPause()
    }

    override fun onDestroy() {
        // The renderer's reference is cleared before close, so a late frame finds no session
        // instead of a closed one.
        renderer.setSession(null)
        session?.close()
        session = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When access is granted, this repeats the resume steps that onResume skipped.
        if (requestCode == AR_PERMISSION_REQUEST && hasArPermissions()) {
            ensureSession()
            glView.onResume()
        } else if (requestCode == AR_PERMISSION_REQUEST) {
            permissionsDenied = true
            statusText.text = "AR unavailable: camera and precise location are required"
        }
    }

    private fun buildUi() {
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(5, 9, 12))
        }
        glView = GLSurfaceView(this).apply {
            // Asks to keep the GL context across pauses, so the camera texture id already given to
            // the session can stay valid.
            preserveEGLContextOnPause = true
            // ES 2.0 context, matching the GLES20 calls and shaders in ArRenderer.
            setEGLContextClientVersion(2)
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        overlay = ArOverlayView(this)
        // Views added later draw on top: the camera surface, then the overlay, then the panel.
        root.addView(glView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = GradientDrawable().apply {
                setColor(Color.argb(220, 0, 0, 0))
                cornerRadius = dp(14).toFloat()
                setStroke(1, Color.argb(120, 255, 255, 255))
            }
        }
        panel.addView(buttonText("Close") { finish() })
        panel.addView(label("AR Lab View | nearby radius 400 m", 14f, Color.WHITE, true))
        statusText = label("AR starting", 13f, Color.rgb(180, 204, 230), true)
        panel.addView(statusText)
        poseText = label("pose waiting", 12f, Color.rgb(210, 224, 226))
        panel.addView(poseText)
        countersText = label("", 12f, Color.rgb(210, 224, 226))
        panel.addView(countersText)
        panel.addView(
            label(
                "Google ARCore Geospatial/VPS may process camera and location sensor data. FieldMonitor stores no frames.",
                11f,
                Color.rgb(230, 226, 190)
            )
        )
        root.addView(
            panel,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP
                setMargins(dp(10), dp(10), dp(10), 0)
            }
        )
        setContentView(root)
        // Fills the counters line from the default snapshots before any data arrives.
        updateCounters()
    }

    private fun ensureSession() {
        // An existing session is only resumed; it is never created or configured a second time.
        if (session != null) {
            resumeSession()
            return
        }
        try {
            // INSTALL_REQUESTED means an install flow was started. The method returns, and the
            // next onResume calls in again to check.
            when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    installRequested = true
                    statusText.text = "Install/update Google Play Services for AR, then return"
                    return
                }
                // INSTALLED falls through to creating the session.
                ArCoreApk.InstallStatus.INSTALLED -> Unit
            }
            val nextSession = Session(this)
            // An unsupported device closes the unused session. session stays null, so every resume
            // tries again.
            if (!nextSession.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)) {
                statusText.text = "AR unavailable: Geospatial mode unsupported"
                nextSession.close()
                return
            }
            nextSession.configure(
                Config(nextSession).apply {
                    geospatialMode = Config.GeospatialMode.ENABLED
                }
            )
            // The session is stored first, then given to the renderer, then resumed, so the draw
            // loop sees it only once it is configured.
            session = nextSession
            renderer.setSession(nextSession)
            resumeSession()
        } catch (error: UnavailableException) {
            statusText.text = "AR unavailable: ${error.javaClass.simpleName}"
        } catch (error: SecurityException) {
            statusText.text = "AR unavailable: permissions denied"
        } catch (error: RuntimeException) {
            statusText.text = "AR unavailable: ${error.javaClass.simpleName}"
        }
    }

    private fun resumeSession() {
        try {
            // The running message is set only when resume does not throw.
            session?.resume()
            statusText.text = "AR session running; waiting for VPS pose"
        } catch (error: CameraNotAvailableException) {
            statusText.text = "AR unavailable: camera not available"
        }
    }

    /**
     * Runs on the UI thread, posted from the renderer for each tracked frame.
     */
    private fun updatePose(pose: ArPoseState) {
        // Both accuracy limits must hold. The result drives the status text and whether the
        // overlay draws plates.
        val accuracyGood = pose.horizontalAccuracyM <= GOOD_HORIZONTAL_ACCURACY_M &&
            pose.headingAccuracyDeg <= GOOD_HEADING_ACCURACY_DEG
        val accuracyText = if (accuracyGood) {
            "AR accuracy OK"
        } else {
            "AR accuracy limited"
        }
        statusText.text = "${accuracyText}; earth=${pose.earthState}; tracking=${pose.tracking}"
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        poseText.text = "lat=${String.format(Locale.US, "%.6f", pose.lat)}, " +
            "lon=${String.format(Locale.US, "%.6f", pose.lon)}, " +
            "hacc=${String.format(Locale.US, "%.1f", pose.horizontalAccuracyM)}m, " +
            "heading=${String.format(Locale.US, "%.0f", pose.headingDeg)}deg +/-${String.format(Locale.US, "%.1f", pose.headingAccuracyDeg)}"
        overlay.updatePose(pose, accuracyGood)
        maybeFetchNearby(pose)
    }

    private fun maybeFetchNearby(pose: ArPoseState) {
        val nowMs = SystemClock.elapsedRealtime()
        // This gate is looser than the 8 m needed for plates. A 30 m fix still fetches, though the
        // cells it returns stay hidden until accuracy improves.
        if (!UiSettings.labNearbyOverlayEnabled(this) || pose.horizontalAccuracyM > 50.0) {
            return
        }
        // At most one request per 5 s. A request at 10 000 ms blocks all others until 15 000 ms.
        if (nowMs - lastNearbyRequestAtMs < 5_000L) return
        // The timestamp is stamped when the request is made, not when it answers.
        lastNearbyRequestAtMs = nowMs
        LabNearbyClient.maybeFetchUsingSavedSettings(
            context = this,
            lat = pose.lat,
            lon = pose.lon,
            accuracyM = pose.horizontalAccuracyM,
            radiusM = AR_NEARBY_RADIUS_M
        ) { nextSnapshot ->
            runOnUiThread {
                labNearbySnapshot = nextSnapshot
                overlay.updateNearby(nextSnapshot)
                updateCounters()
            }
        }
    }

    private fun updateCounters() {
        // A null reading prints "n/a" in place of a number.
        val magnitude = snapshot.latestMagMagnitudeUt?.let {
            "${String.format(Locale.US, "%.1f", it)} uT"
        } ?: "n/a"
        countersText.text =
            "mag=${snapshot.magSamples}; gaps=${snapshot.gapCount}; median=$magnitude; battery=${snapshot.batteryText}; nearby=${labNearbySnapshot.cells.size}"
    }

    private fun hasArPermissions(): Boolean {
        return AR_PERMISSIONS.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Shared TextView factory for the panel. bold switches to the default bold typeface.
     */
    private fun label(value: String, sizeSp: Float, color: Int, bold: Boolean = false): TextView {
        return TextView(this).apply {
            text = value
            textSize = sizeSp
            setTextColor(color)
            if (bold) {
                typeface = Typeface.DEFAULT_BOLD
            }
        }
    }

    private fun buttonText(value: String, action: () -> Unit): TextView {
        return label(value, 14f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(8))
            background = GradientDrawable().apply {
                setColor(Color.argb(230, 25, 109, 114))
                cornerRadius = dp(8).toFloat()
            }
            setOnClickListener { action() }
        }
    }

    /**
     * Converts dp to pixels, truncating. At density 2.75, dp(12) is 33.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Runs on the GL thread. Every field except activeSession is used only there.
     */
    private inner class ArRenderer : GLSurfaceView.Renderer {
        private var program = 0
        private var positionAttrib = 0
        private var texCoordAttrib = 0
        private var textureUniform = 0
        /**
         * 0 means the texture has not been created yet. setSession and drawCameraBackground both
         * check for it.
         */
        private var cameraTextureId = 0
        private var viewportWidth = 0
        private var viewportHeight = 0
        /**
         * Volatile because the UI thread writes it and the GL thread reads it on every frame.
         */
        @Volatile
        private var activeSession: Session? = null
        /**
         * Full-screen quad in normalized device coordinates, ordered bottom-left, bottom-right,
         * top-left, top-right for a triangle strip.
         */
        private val quadCoords = floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
        )
        /**
         * Rewritten every frame with texture coordinates matching quadCoords.
         */
        private val cameraTexCoords = FloatArray(8)
        private var lastStatusAtMs = 0L
        /**
         * Fallback mapping with v flipped, so that NDC bottom maps to texture v = 1.
         */
        private val fallbackTexCoords = floatArrayOf(
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
        )

        /**
         * Called from the UI thread. If the surface already exists, the texture and geometry are
         * bound here. Otherwise onSurfaceCreated and onSurfaceChanged bind them later.
         */
        fun setSession(nextSession: Session?) {
            activeSession = nextSession
            val textureId = cameraTextureId
            if (textureId != 0) {
                nextSession?.setCameraTextureName(textureId)
                setDisplayGeometry(nextSession)
            }
        }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            cameraTextureId = createExternalTexture()
            program = createCameraProgram()
            positionAttrib = GLES20.glGetAttribLocation(program, "a_Position")
            texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord")
            textureUniform = GLES20.glGetUniformLocation(program, "u_Texture")
            // Covers a session set before the surface was created.
            activeSession?.setCameraTextureName(cameraTextureId)
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            viewportWidth = width
            viewportHeight = height
            GLES20.glViewport(0, 0, width, height)
            // The session needs the viewport size and rotation to crop and rotate the camera
            // image.
            setDisplayGeometry(activeSession)
        }

        override fun onDrawFrame(gl: GL10?) {
            // Clears every frame, so the screen stays black when there is no session or the camera
            // draw is skipped.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            val currentSession = activeSession ?: return
            try {
                // update fills the camera texture with the latest image and returns the frame. It
                // can throw CameraNotAvailableException.
                val frame = currentSession.update()
                drawCameraBackground(frame)
                val cameraState = frame.camera.trackingState
                val earth = currentSession.earth
                if (earth == null) {
                    postStatus("AR camera=${cameraState}; Earth unavailable")
                    return
                }
                // The pose is read before the tracking check, but it is used only when both
                // tracking states are TRACKING.
                val pose = earth.cameraGeospatialPose
                val tracking = cameraState == TrackingState.TRACKING &&
                    earth.trackingState == TrackingState.TRACKING
                if (!tracking) {
                    postStatus(
                        "AR camera=${cameraState}; earth=${earth.earthState}; " +
                            "earthTracking=${earth.trackingState}"
                    )
                    return
                }
                // There is no throttle here, so each tracked frame queues one UI update and one
                // nearby-throttle check.
                runOnUiThread {
                    updatePose(
                        ArPoseState(
                            lat = pose.latitude,
                            lon = pose.longitude,
                            horizontalAccuracyM = pose.horizontalAccuracy,
                            headingDeg = pose.heading,
                            headingAccuracyDeg = pose.headingAccuracy,
                            tracking = tracking,
                            earthState = earth.earthState.toString()
                        )
                    )
                }
            } catch (error: CameraNotAvailableException) {
                // Camera errors only show a message. The loop retries on the next frame.
                runOnUiThread {
                    statusText.text = "AR camera lost: ${error.javaClass.simpleName}"
                }
            } catch (error: RuntimeException) {
                runOnUiThread {
                    statusText.text = "AR update waiting: ${error.javaClass.simpleName}"
                }
            }
        }

        private fun drawCameraBackground(frame: Frame) {
            // The draw is skipped until onSurfaceCreated has produced both the program and the
            // texture.
            if (program == 0 || cameraTextureId == 0) return
            try {
                // Maps the quad corners to texture coordinates that account for display rotation
                // and aspect crop.
                frame.transformCoordinates2d(
                    Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                    quadCoords,
                    Coordinates2d.TEXTURE_NORMALIZED,
                    cameraTexCoords
                )
            } catch (_: RuntimeException) {
                // If the transform throws, the fixed mapping is copied in so the draw still has
                // coordinates.
                System.arraycopy(fallbackTexCoords, 0, cameraTexCoords, 0, cameraTexCoords.size)
            }
            // The background writes no depth. The depth mask is restored at the end, but the depth
            // test stays disabled.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glDepthMask(false)
            GLES20.glUseProgram(program)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
            GLES20.glUniform1i(textureUniform, 0)
            // New direct buffers are allocated on every frame.
            val positions = floatBuffer(quadCoords)
            val texCoords = floatBuffer(cameraTexCoords)
            GLES20.glEnableVertexAttribArray(positionAttrib)
            GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, positions)
            GLES20.glEnableVertexAttribArray(texCoordAttrib)
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoords)
            // Four strip vertices draw the quad as two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(positionAttrib)
            GLES20.glDisableVertexAttribArray(texCoordAttrib)
            GLES20.glDepthMask(true)
        }

        /**
         * Throttled to one message per 500 ms. A call at 1 200 ms after one at 1 000 ms is
         * dropped.
         */
        private fun postStatus(message: String) {
            val nowMs = SystemClock.elapsedRealtime()
            if (nowMs - lastStatusAtMs < 500) return
            lastStatusAtMs = nowMs
            runOnUiThread {
                statusText.text = "$message; waiting for VPS pose"
                poseText.text = "Move outdoors with sky/Street View coverage; indoor VPS may not localize."
            }
        }

        private fun setDisplayGeometry(currentSession: Session?) {
            // Nothing is sent until there is a session and a non-zero viewport.
            if (currentSession == null || viewportWidth <= 0 || viewportHeight <= 0) return
            currentSession.setDisplayGeometry(
                windowManager.defaultDisplay.rotation,
                viewportWidth,
                viewportHeight
            )
        }

        /**
         * Creates an external OES texture, the kind the camera image is streamed into, with linear
         * filtering and edge clamping.
         */
        private fun createExternalTexture(): Int {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0])
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            )
            return ids[0]
        }

        /**
         * The vertex shader passes positions and texture coordinates straight through. The
         * fragment shader samples the external camera texture.
         */
        private fun createCameraProgram(): Int {
            val vertexShader = compileShader(
                GLES20.GL_VERTEX_SHADER,
                """
                attribute vec4 a_Position;
                attribute vec2 a_TexCoord;
                varying vec2 v_TexCoord;
                void main() {
                    gl_Position = a_Position;
                    v_TexCoord = a_TexCoord;
                }
                """.trimIndent()
            )
            val fragmentShader = compileShader(
                GLES20.GL_FRAGMENT_SHADER,
                """
                #extension GL_OES_EGL_image_external : require
                precision mediump float;
                varying vec2 v_TexCoord;
                uniform samplerExternalOES u_Texture;
                void main() {
                    gl_FragColor = texture2D(u_Texture, v_TexCoord);
                }
                """.trimIndent()
            )
            return GLES20.glCreateProgram().also { glProgram ->
                GLES20.glAttachShader(glProgram, vertexShader)
                GLES20.glAttachShader(glProgram, fragmentShader)
                GLES20.glLinkProgram(glProgram)
            }
        }

        private fun compileShader(type: Int, source: String): Int {
            return GLES20.glCreateShader(type).also { shader ->
                GLES20.glShaderSource(shader, source)
                GLES20.glCompileShader(shader)
            }
        }

        /**
         * Four bytes per float in native order. position(0) makes GL read from the first value.
         */
        private fun floatBuffer(values: FloatArray): FloatBuffer {
            return ByteBuffer.allocateDirect(values.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .apply {
                    put(values)
                    position(0)
                }
        }
    }

    /**
     * Canvas overlay drawn above the camera surface. The two update methods store new data and
     * call invalidate to redraw.
     */
    private class ArOverlayView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var nearby = LabNearbySnapshot()
        private var pose: ArPoseState? = null
        private var accuracyGood = false

        fun updatePose(nextPose: ArPoseState, good: Boolean) {
            pose = nextPose
            accuracyGood = good
            invalidate()
        }

        fun updateNearby(nextNearby: LabNearbySnapshot) {
            nearby = nextNearby
            invalidate()
        }

        /**
         * The grid and reticle are always drawn. With no pose only a waiting chip follows, and
         * with poor accuracy only the halo and a chip, without cells.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            drawGrid(canvas)
            drawReticle(canvas)
            val currentPose = pose ?: run {
                drawChip(canvas, "waiting for AR pose", Color.rgb(230, 226, 190))
                return
            }
            drawAccuracyHalo(canvas, currentPose)
            if (!accuracyGood) {
                drawChip(canvas, "AR accuracy limited - plates hidden", Color.rgb(255, 202, 120))
                return
            }
            drawCells(canvas, currentPose)
        }

        private fun drawGrid(canvas: Canvas) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            paint.color = Color.argb(55, 180, 220, 230)
            // The step is a twelfth of the width, but never under 32 px. A 1080 px width gives 90
            // px, and a 300 px width gives 32 px.
            val step = max(32f, width / 12f)
            var x = 0f
            while (x <= width) {
                canvas.drawLine(x, 0f, x, height.toFloat(), paint)
                x += step
            }
            var y = 0f
            while (y <= height) {
                canvas.drawLine(0f, y, width.toFloat(), y, paint)
                y += step
            }
        }

        private fun drawReticle(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.color = Color.argb(180, 255, 255, 255)
            canvas.drawLine(cx - 18f, cy, cx + 18f, cy, paint)
            canvas.drawLine(cx, cy - 18f, cx, cy + 18f, paint)
        }

        private fun drawAccuracyHalo(canvas: Canvas, currentPose: ArPoseState) {
            // The radius is the accuracy in metres times the scale, clamped. On a 1080×2400 view
            // at 12 px/m, hacc 8 m gives 96 px, within 16 to 486 px.
            val radius = (currentPose.horizontalAccuracyM * metersToPixels())
                .toFloat()
                .coerceIn(16f, width * 0.45f)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            paint.color =
                if (accuracyGood) Color.argb(180, 80, 220, 160) else Color.argb(180, 255, 202, 120)
            canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        }

        private fun drawCells(canvas: Canvas, currentPose: ArPoseState) {
            // At most the first 240 cells in list order are drawn.
            val visible = nearby.cells.take(240)
            val scale = metersToPixels()
            val heading = Math.toRadians(currentPose.headingDeg)
            val cosH = cos(heading)
            val sinH = sin(heading)
            visible.forEach { cell ->
                val (eastM, northM) = eastNorthMeters(currentPose.lat, currentPose.lon, cell.lat, cell.lon)
                // This rotates the offset by the heading so the facing direction points up. At
                // heading 90° (east), a cell 10 m east gives rotatedEast 0 and rotatedNorth 10, so
                // it is drawn straight above centre.
                val rotatedEast = eastM * cosH - northM * sinH
                val rotatedNorth = eastM * sinH + northM * cosH
                val x = width / 2f + (rotatedEast * scale).toFloat()
                // Screen y grows downward, so north-ahead is subtracted.
                val y = height / 2f - (rotatedNorth * scale).toFloat()
                // Cells more than 80 px off-screen are skipped.
                if (x < -80f || x > width + 80f || y < -80f || y > height + 80f) return@forEach
                // The square is cell.sizeM wide at the current scale, but never smaller than 8 px
                // across.
                val half = (cell.sizeM * scale * 0.5).toFloat().coerceAtLeast(4f)
                paint.style = Paint.Style.FILL
                paint.color = colorFor(cell.medianUt, cell.confidence)
                canvas.drawRect(x - half, y - half, x + half, y + half, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f
                paint.color = Color.argb(170, 255, 255, 255)
                canvas.drawRect(x - half, y - half, x + half, y + half, paint)
            }
            drawChip(
                canvas,
                "nearby plates=${visible.size}; frame=wgs84",
                Color.rgb(180, 230, 255)
            )
        }

        /**
         * Draws the rounded box sized to the measured text at the bottom-left, then the text over
         * it.
         */
        private fun drawChip(canvas: Canvas, value: String, color: Int) {
            paint.textSize = 34f
            paint.typeface = Typeface.DEFAULT_BOLD
            val textWidth = paint.measureText(value)
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(210, 0, 0, 0)
            canvas.drawRoundRect(
                20f,
                height - 90f,
                20f + textWidth + 36f,
                height - 34f,
                16f,
                16f,
                paint
            )
            paint.color = color
            canvas.drawText(value, 38f, height - 52f, paint)
        }

        private fun colorFor(valueUt: Double, confidence: Double): Int {
            // Confidence is clamped to 0..1 and mapped to alpha 70..190, so 0.5 gives 130. The
            // colour bands split at 35, 60 and 120 µT.
            val alpha = (70 + confidence.coerceIn(0.0, 1.0) * 120.0).toInt()
            return when {
                valueUt < 35.0 -> Color.argb(alpha, 90, 150, 255)
                valueUt <= 60.0 -> Color.argb(alpha, 120, 230, 190)
                valueUt <= 120.0 -> Color.argb(alpha, 255, 206, 92)
                else -> Color.argb(alpha, 255, 90, 90)
            }
        }

        // The shorter view side spans 90 m.
        private fun metersToPixels(): Double {
            // On a 1080×2400 view, this is 1080 / 90 = 12 px per metre. coerceAtLeast(1) keeps the
            // scale positive before layout, when both sides are 0.
            return min(width, height).coerceAtLeast(1) / 90.0
        }

        // Flat-earth approximation of the east/north offset between two nearby points.
        private fun eastNorthMeters(
            lat0: Double,
            lon0: Double,
            lat1: Double,
            lon1: Double
        ): Pair<Double, Double> {
            // Longitude metres shrink with the cosine of the mean latitude. At 60° a degree of
            // longitude is about 55 660 m.
            val avgLatRad = Math.toRadians((lat0 + lat1) / 2.0)
            val mPerDegLat = 111_320.0
            val mPerDegLon = 111_320.0 * cos(avgLatRad)
            return (lon1 - lon0) * mPerDegLon to (lat1 - lat0) * mPerDegLat
        }
    }
}
