/*
 * Shows the camera preview on this SurfaceView and forwards each raw preview frame to a
 * VideoFrameCallback. The surface callbacks drive the camera: surfaceCreated opens a camera, picks
 * the smallest supported preview size, and attaches the display and the frame callback.
 * surfaceChanged applies that size again, starts the preview and reports the resolution, and
 * stopPreview releases everything. The camera and parameters fields are the shared state, and
 * parameters stays null until surfaceChanged has run once. setCameraid and setVideoFrameCallback
 * must be called before the surface appears, because opening the camera and handling the first
 * frames depend on them.
 */
package org.oblenex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A wrapper around a Camera and a SurfaceView that shows the camera preview
 * on the surface and passes each preview frame to a VideoFrameCallback.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/**
	 * Opened in surfaceCreated and released in stopPreview or when opening fails; null means no
	 * camera is held.
	 */
	public Camera camera = null;
	Context con = null;
	SurfaceHolder mHolder;
	
	/**
	 * Starts true and turns false only when surfaceCreated throws; it is never set back to true.
	 */
	private boolean isPreviewCreatedSuccessfully=true;
	
	/**
	 * Non-null means surfaceChanged has already configured and started the current camera.
	 */
	Camera.Parameters parameters = null;
	private VideoFrameCallback frameCallback;
	/**
	 * Overwritten with the chosen preview size in surfaceChanged, and with 320x240 when the camera
	 * does not take that size.
	 */
	private int width = 176;
	private int height = 144;
	/**
	 * Index passed to Camera.open when more than one camera exists, and sent as the "camera-id"
	 * parameter otherwise.
	 */
	private int cameraid=1;
	/**
	 * Recorded from the chosen size by surfaceCreated and surfaceChanged; stays 0 until a camera
	 * has been set up.
	 */
	private int preview_width = 0;
	private int preview_height = 0;

	public Preview(Context context) {
		super(context);
		con = context;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		
		mHolder = getHolder();
		
		
		mHolder.addCallback(this);
		// Push-buffer surfaces are what older Android versions require for a camera preview
		// display.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		Log.d("SCALE", "surface created");
		try {

			if (camera == null) {
				
				// This local hides the field, so the field stays null and the first surfaceChanged
				// still runs its full setup.
				Camera.Parameters parameters = null;
				// Build.VERSION.SDK is the API level as a string; from level 9 on, the camera
				// count and indexed open are available.
				if (Integer.parseInt(Build.VERSION.SDK) > 8) {
					if (Camera.getNumberOfCameras() > 1)

					{
						camera = Camera.open(cameraid);
						
						camera.setDisplayOrientation(0);
						 parameters = camera.getParameters();
						
						parameters.set("orientation", "portrait");
						
						parameters.setRotation(90);
						
				} else 

				{
						// Zero or one camera: index 0 when exactly one exists, otherwise the
						// default open().
						int i = Camera.getNumberOfCameras();
					if (i == 1) {

						camera = Camera.open(0);
					} else {
						camera = Camera.open();
					}
					 parameters = camera.getParameters();
					parameters.set("camera-id", cameraid);
					
				}

				} else {
					camera = Camera.open();
					 parameters = camera.getParameters();
					parameters.set("camera-id", cameraid);
					
				}

					// Asks for 15 frames per second and the smallest supported size that fits
					// within the camera's current default. With a default of 640x480 and supported
					// sizes 640x480, 320x240 and 176x144, the choice is 176x144 (area 25344
					// against 76800).
					parameters.setPreviewFrameRate(15);
					
					Camera.Size cs = getLeastPreviewSize(parameters
							.getPreviewSize().width, parameters
							.getPreviewSize().height, parameters);
					
					
					
					
					parameters.setPreviewSize(cs.width, cs.height);
					camera.setParameters(parameters);
					camera.setPreviewDisplay(holder);
					camera.setPreviewCallback(this);

				System.out.println("****** Preview Size W:"
						+ camera.getParameters().getPreviewSize().width);
				System.out.println("****** Preview Size H:"
						+ camera.getParameters().getPreviewSize().height);
				
				setpreviewWidth(cs.width);
				setPreviewHeigth(cs.height);

				
				if (frameCallback == null)
					System.out.println("frameCallback " + frameCallback);
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			// The camera is released on failure so that a later surfaceCreated can open it again;
			// callers see the failure through getPreviewStatus.
			isPreviewCreatedSuccessfully=false;
			Log.d("CAM","exception 1 "+e);
			if (camera != null) {
				camera.release();
				camera = null;
			}

			

		}

	}
	
	public void setpreviewWidth(int p_width){
		preview_width=p_width;
	}
	
public void setPreviewHeigth(int p_height){
		preview_height=p_height;
	}

public int getPreviewWidth(){
	return preview_width;
}

public int getPreviewHeight(){
	return preview_height;
}
	
	

	public boolean getPreviewStatus() {
		return isPreviewCreatedSuccessfully;
	}
	
	public void setCameraid(int cameraid) {
		this.cameraid = cameraid;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void setVideoFrameCallback(VideoFrameCallback frameCallback) {
		this.frameCallback = frameCallback;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		

		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		try {
			Log.d("SCALE","surface changed");
			// Runs its setup once per opened camera: the field is set here and cleared by stopPreview.
			if (parameters == null) {

				Log.d("SCALE","camera "+camera);
// Reads back what surfaceCreated applied, so the starting size here is already the smallest choice
// and getLeastPreviewSize normally returns it again.
parameters = camera.getParameters();
				
				Camera.Size cs = getLeastPreviewSize(parameters
						.getPreviewSize().width, parameters
						.getPreviewSize().height, parameters);
				Log.d("SCALE"," camera size width and height -->USer W"+cs.width+" USer H"+cs.height+"Frame rate" +parameters.getPreviewFrameRate());
				
				parameters.setPreviewFrameRate(15);
				
				Log.d("SCALE","Frame Rate is"+parameters.getPreviewFrameRate());

				parameters.setPreviewSize(cs.width, cs.height);

				
				width = cs.width;
				height = cs.height;

				camera.setParameters(parameters);
				
				Log.d("SCALE","Surface Changed Camera W"+camera.getParameters().getPreviewSize().width+" Camera H" +camera.getParameters().getPreviewSize().height);
				Log.d("SCALE","USer W"+width+" USer H" +height);
				camera.startPreview();
				
				// Fall back to 320x240 when the camera did not accept the chosen size
				if (camera.getParameters().getPreviewSize().width != width
						|| camera.getParameters().getPreviewSize().height != height) {

					width = 320;
					height = 240;

					parameters.setPreviewSize(width, height);
					camera.setParameters(parameters);

				
					Log.d("SCALE","Forcing W"+width+" USer H" +height);
					// The preview is restarted with the display and the frame callback set again,
					// so that it runs at the forced size.
					camera.stopPreview();

					camera.setPreviewDisplay(holder);
					camera.setPreviewCallback(this);
					
					camera.startPreview();

					
				}
				// The stored preview size keeps cs even after the fallback, while notifyResolution
				// below reports the size the camera itself returns.
				setpreviewWidth(cs.width);
				setPreviewHeigth(cs.height);
				
				// frameCallback must already be set here; the reported size is the one the
				// receiver should expect for the frames passed to notifyVideoFrame.
				frameCallback.notifyResolution(camera.getParameters()
						.getPreviewSize().width, camera.getParameters()
						.getPreviewSize().height);
			
			}

		} catch (Exception e) {
			
			Log.d("CAM","exception 2 "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Scans the supported sizes for those that fit within width by height in both dimensions and
	 * keeps the smallest area; on a tie the first one found stays. Returns null when none fits.
	 * The width and height parameters hide the fields of the same name.
	 */
	private Camera.Size getLeastPreviewSize(int width, int height,
			Camera.Parameters parameters) {

		Log.d("SCALE","came to getLeast Preview size");
		Camera.Size result = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {

			if (size.width <= width && size.height <= height) {

				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea < resultArea)
						result = size;
				}
			}
		}

		return result;
	}

	public void stopPreview() {

		try {
			if (camera != null) {
				// The frame callback is cleared before stopping so no frame reaches frameCallback
				// during teardown. Clearing parameters lets the next surfaceChanged configure a
				// newly opened camera.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
				parameters = null;
				Log.d("SCALE","stop preview caled");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// Called for each preview frame with the camera's raw bytes, NV21 by default on Android;
		// frameCallback must be non-null once the preview runs.
		frameCallback.notifyVideoFrame(data);

	}

	public VideoFrameCallback getVideoFrameCallback() {
		return frameCallback;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Paint p = new Paint();
		p.setColor(Color.RED);
		canvas.drawText("PREVIEW", canvas.getWidth() / 2,
				canvas.getHeight() / 2, p);
	}
	
	
}
