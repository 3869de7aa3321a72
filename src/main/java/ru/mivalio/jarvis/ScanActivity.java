/*
 * Opens the phone camera, shows a live preview and decodes QR codes from each frame, returning the
 * first text found to the calling activity. onCreate builds the preview with a hint bar and asks
 * for camera permission. Each onResume starts a background thread and, once the permission and the
 * preview surface both exist, opens a back camera whose repeating request feeds both the preview
 * and an ImageReader. Frames are decoded on that thread, and the first hit sets the done flag,
 * sets RESULT_OK with the text and finishes. onPause tears down the session, camera, reader and
 * thread, so the next onResume starts fresh.
 */
package ru.mivalio.jarvis;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// Scans the QR shown by the computer app through the phone camera,
// using android.hardware.camera2 and com.google.zxing directly.
public class ScanActivity extends Activity {
    /**
     * The decoded text is returned under this extra key together with RESULT_OK.
     */
    static final String EXTRA_TEXT = "text";
    private static final int REQ_CAMERA = 11;

    /**
     * One decoder serves every frame on the background thread; its hints are set once in onCreate
     * and its state is cleared after each frame.
     */
    private final MultiFormatReader decoder = new MultiFormatReader();
    private TextureView preview;
    /**
     * A new thread is made on each onResume and quit in close; bg posts camera callbacks and
     * frames to it.
     */
    private HandlerThread thread;
    private Handler bg;
    private ImageReader reader;
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Written on the background thread by found and read by open, so the first decoded QR wins and
     * later frames and reopen attempts stop early.
     */
    private volatile boolean done = false;
    /**
     * Tells a permission result whether onResume has already run and skipped the camera.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The reader looks only for QR codes, and TRY_HARDER spends more time per frame to find
        // harder codes.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> fmt = new ArrayList<>();
        fmt.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, fmt);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        decoder.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0F1115);
        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(this);
        hint.setText("Наведи камеру на QR:\nДжарвиз на компьютере → ☰ → «Телефон»");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(0xAA000000);
        hint.setPadding(24, 18, 24, 18);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        root.addView(hint, lp);
        setContentView(root);

        // Without permission, onResume's own check fails and the camera is opened later from
        // onRequestPermissionsResult.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // An empty results array (dialog dismissed) counts as a denial and also closes the screen.
        if (code == REQ_CAMERA && (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, "Без камеры QR не отсканировать", Toast.LENGTH_LONG).show();
            finish();
        } else if (resumed) {
            // granted while resumed: onResume skipped the camera, so open it here
            openWhenReady();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A new thread is needed because close quit the previous one on the last pause.
        thread = new HandlerThread("scan");
        thread.start();
        bg = new Handler(thread.getLooper());
        if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            openWhenReady();
    }

    @Override
    protected void onPause() {
        // Cleared before close so a permission result arriving while paused does not open the
        // camera.
        resumed = false;
        close();
        super.onPause();
    }

    /**
     * On the first resume the TextureView may have no surface yet, so opening waits for
     * onSurfaceTextureAvailable.
     */
    private void openWhenReady() {
        if (preview.isAvailable()) open();
        else preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { open(); }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture a, int b, int c) {}
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture a) { return true; }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture a) {}
        });
    }

    private void open() {
        // Both the surface listener and the permission result can call this; the guard stops a
        // second open and any open after a hit.
        if (camera != null || done) return;
        CameraManager mgr = getSystemService(CameraManager.class);
        try {
            String id = back(mgr);
            if (id == null) {
                Toast.makeText(this, "Камера не найдена", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The same size is used for the reader and, in start, for the preview buffer.
            Size size = new Size(1280, 720);
            // YUV_420_888 puts luminance in plane 0, which is all the decoder reads; up to 2
            // images can be held at once.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::onFrame, bg);
            mgr.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice d) {
                    // Runs on the background thread; start then builds the capture session with
                    // the size chosen here.
                    camera = d;
                    start(size);
                }

                @Override
                public void onDisconnected(CameraDevice d) {
                    // Closing also quits the thread, and the camera is opened again only on the
                    // next onResume.
                    close();
                }

                @Override
                public void onError(CameraDevice d, int err) {
                    close();
                }
            }, bg);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Toast.makeText(this, "Камера не открылась: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The first back-facing lens wins; otherwise the first listed camera of any facing is used,
     * and null comes back only when none are listed.
     */
    private String back(CameraManager mgr) throws CameraAccessException {
        for (String id : mgr.getCameraIdList()) {
            Integer facing = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
        }
        String[] ids = mgr.getCameraIdList();
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * Both surfaces are targets of one repeating request, so every preview frame also reaches the
     * reader.
     */
    private void start(Size size) {
        try {
            SurfaceTexture st = preview.getSurfaceTexture();
            st.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface previewSurface = new Surface(st);
            Surface readSurface = reader.getSurface();
            CaptureRequest.Builder req = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            req.addTarget(previewSurface);
            req.addTarget(readSurface);
            // Continuous focus lets a QR at any distance sharpen without a tap.
            req.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            camera.createCaptureSession(Arrays.asList(previewSurface, readSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession s) {
                            session = s;
                            try {
                                // If this fails the error is ignored, leaving a session that
                                // delivers no frames.
                                s.setRepeatingRequest(req.build(), null, bg);
                            } catch (CameraAccessException | IllegalStateException ignored) {
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession s) {
                            close();
                        }
                    }, bg);
        } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
            // NullPointerException covers getSurfaceTexture returning null when the surface is not
            // available.
            close();
        }
    }

    private void onFrame(ImageReader r) {
        // acquireLatestImage drops older queued frames, so decoding always works on the newest
        // one.
        Image img = r.acquireLatestImage();
        if (img == null) return;
        try {
            // Returning here still runs the finally block, which resets the decoder and closes the
            // image.
            if (done) return;
            Image.Plane plane = img.getPlanes()[0]; // Y = luminance
            ByteBuffer buf = plane.getBuffer();
            int w = img.getWidth(), h = img.getHeight();
            // The copy holds every byte of the plane, row padding included.
            byte[] y = new byte[buf.remaining()];
            buf.get(y);
            int stride = plane.getRowStride();
            // With w 1280 and a row stride of 1344, row 1 starts at 1344 in y and lands at 1280 in
            // tight, dropping 64 padding bytes per row.
            if (stride != w) { // compact rows if the buffer pads them
                byte[] tight = new byte[w * h];
                for (int row = 0; row < h; row++)
                    System.arraycopy(y, row * stride, tight, row * w, w);
                y = tight;
            }
            // The source covers the whole frame with no crop and no horizontal mirroring.
            Result res = decoder.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false))));
            if (res != null && res.getText() != null) found(res.getText());
        } catch (Exception ignored) { // NotFound etc. — next frame
        } finally {
            // decodeWithState keeps state between calls, so it is cleared before the next frame is
            // decoded.
            decoder.reset();
            img.close();
        }
    }

    private void found(String text) {
        // Frames arrive only on the single background thread, so this check and set let just one
        // text through.
        if (done) return;
        done = true;
        // The result and finish go to the UI thread because this runs on the background thread.
        runOnUiThread(() -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, text));
            finish();
        });
    }

    private void close() {
        try {
            if (session != null) session.close();
            if (camera != null) camera.close();
            if (reader != null) reader.close();
        } catch (Exception ignored) {
        }
        // Clearing camera lets open pass its null check again after the next resume.
        session = null;
        camera = null;
        reader = null;
        if (thread != null) {
            // quitSafely lets messages already queued run before the looper stops.
            thread.quitSafely();
            thread = null;
            bg = null;
        }
    }
}
