/*
 * Shows the camera preview on a SurfaceView and tries to decode a QR code or barcode from every
 * preview frame with ZXing. The camera opens once the surface is ready and the permission is held.
 * It is released when the surface goes away or the activity pauses. Decoded texts either end the
 * activity at once or collect into a list that the save button returns; the back button closes
 * without a result.
 */
package com.talretix.lynkn.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.talretix.aftermarket.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 扫描二维码和条形码。type 0（默认）：扫到的编号加入列表，完成时以 "list" 返回；type 1：扫到第一个编号就以
 * "result" 返回。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		View.OnClickListener {
	/**
	 * Read from the extra of the same name; any value other than 1 collects codes into the list.
	 */
	private int type = 0;
	private ArrayList<String> list = new ArrayList<String>();
	private TextView title;
	private SurfaceHolder holder;
	private Camera camera;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_camera);
		if (getIntent().getExtras() != null) {
			type = getIntent().getExtras().getInt("type", 0);
		}
		title = (TextView) findViewById(R.id.dev_setting_devname);
		findViewById(R.id.dev_weima_back).setOnClickListener(this);
		findViewById(R.id.network_manage_save).setOnClickListener(this);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		// Without the permission the camera is not opened here; onRequestPermissionsResult calls
		// this method again once access is granted.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
			releaseCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// holder is null if the surface was destroyed while the request was open, so the camera is
		// not opened on a surface that is gone.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && holder != null) {
			surfaceCreated(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
		releaseCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first so no frame reaches onPreviewFrame after release;
			// camera is set to null so repeated calls do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Uses the whole frame. The preview bytes start with the luminance plane, which is all
		// this source reads.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			onDecoded(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
		} catch (ReaderException e) {
			// 这一帧里没有可识别的码
		} finally {
			// Cleared after every frame, whether a code was found or not, so the reader keeps no
			// state from earlier frames.
			reader.reset();
		}
	}

	private void onDecoded(String text) {
		if (type == 1) {
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		} else if (!list.contains(text)) {
			list.add(text);
			title.setText("已扫描" + list.size() + "个设备");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dev_weima_back:
			finish();
			break;
		case R.id.network_manage_save:
			Intent intent = new Intent();
			intent.putStringArrayListExtra("list", list);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
