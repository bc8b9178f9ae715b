/*
 * Drives a device camera from opening to saved photo, posting UI updates to a supplied Handler as
 * numbered messages whose arguments name view ids. The expected call order is startCamera (via
 * uiResume), then setSurfaceHolder once the preview surface exists, which runs configureCamera and
 * starts the preview; uiPause releases the camera again. A capture goes through optional
 * autofocus, then either the hardware JPEG callback or, when no picture size matches the preview's
 * aspect ratio, the latest preview frame. Both paths end in saveImage, which rotates, mirrors,
 * scales and crops the image to a square before handing the file to VoicePhotoMaker. State shared
 * across calls includes the chosen sizes, the flash mode, the latched crash flag and several busy
 * flags.
 */
package com.zalvano.spycamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.post.VoicePhotoMaker;
import com.zalvano.spycamera.model.FailedProcessData;
import com.zalvano.spycamera.utility.CameraFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CameraController implements Camera.PreviewCallback,
    Camera.AutoFocusCallback {
  /**
   * Builds the timestamped file names for photos written to the saving path.
   */
  private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");

  private Activity activity;
  /**
   * Starts from the id saved in the application, then a "CameraId" intent extra overrides it when
   * that extra is zero or more.
   */
  public int cameraId;
  private SurfaceView svPreview;
  private SurfaceHolder shPreview;
  private Camera camera;
  private Handler handler;
  private Camera.Parameters cameraParameters;
  /**
   * Rear and front sizes are kept apart and each is computed only while still null, so switching
   * cameras back and forth reuses the first choice for each.
   */
  private Camera.Size previewSize;
  /**
   * Stays null when no supported picture size shares the preview's aspect ratio; capture then
   * falls back to the preview-frame path.
   */
  private Camera.Size pictureSize;
  private Camera.Size frontPreviewSize;
  private Camera.Size frontPictureSize;
  /**
   * Holds either the JPEG bytes from takePicture or the most recent raw preview frame, depending
   * on which capture path is active.
   */
  private byte[] bSnapShot;
  /**
   * Recorded in configureCamera from the display rotation and reapplied by forceOrientation.
   */
  private int defaultOrientation;
  /**
   * Guards configureCamera against running twice; it is reset whenever the surface or the camera
   * changes.
   */
  private boolean isCameraConfigure = false;
  /**
   * Latches true after startCamera fails to open or query the camera; from then on startCamera,
   * configureCamera and stopCamera do nothing.
   */
  private boolean crashReport = false;
  /**
   * Set just before the hardware capture and cleared when it fails or its callback ends;
   * switching, flash changes, touch focus and new captures are ignored while it is true.
   */
  private boolean isTakingPicture = false;
  /**
   * Toggled by uiResume and uiPause; showToast only posts while it is true.
   */
  private boolean isUIDisplayed = false;
  /**
   * Marks a capture request that is waiting for autofocus, so onAutoFocus can tell a capture from
   * a plain touch focus.
   */
  private boolean isCapturePicture = false;
  /**
   * Holds 1 for on, 2 for off, 3 for auto; -1 means no value has been stored yet, so
   * configureCamera reads the camera's current mode instead.
   */
  private int flashMode = -1;
  private boolean isSupportFocus = false;
  private int photoMakerMode;

  //Orientation
  private DigiOrientationEventListener mOrientationListener;


  /**
   * Handed to takePicture; its body does nothing.
   */
  Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
    @Override
    public void onShutter() {
    }
  };

  /**
   * Receives the JPEG bytes from the hardware capture and saves them through the full-picture path
   * of saveImage.
   */
  Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      LogUtility.debug("onPictureTaken(data" + (data != null ? data.length : null) + ")");
      bSnapShot = data;
      try {
        saveImage(true);
      } catch (IOException e) {
        LogUtility.warn(e);
      } finally {
        // The busy flag and the buffer are cleared once saving ends, whether or not it failed.
        isTakingPicture = false;
        bSnapShot = null;
      }
    }
  };

  public static final int STATE_IDLE = 0;
  public static final int STATE_IMAGE_SINGLE = 1;
  public static final int STATE_IMAGE_FACE = 2;
  public static final int STATE_VIDEO_RECORDING = 3;

  /**
   * Clears any cached bitmap from an earlier shot before setting up. A negative saved camera id
   * becomes 0, and photoMakerMode defaults to 1 when the intent has no such extra.
   */
  public CameraController(Activity activity, Handler handler) {
    SpyCamActivity.clearCacheBitmap();
    this.activity = activity;
    this.handler = handler;
    this.cameraId = getApp().getCameraId();
    if (this.cameraId < 0) {
      this.cameraId = 0;
    }
    this.flashMode = getApp().getCameraFlashMode();
    // The listener is enabled only when the device can report orientation; otherwise its
    // mOrientation stays 0, which currentOrientation treats as portrait.
    mOrientationListener = new DigiOrientationEventListener(this.activity, 3);
    if (mOrientationListener.canDetectOrientation()) {
      mOrientationListener.enable();
    }

    Intent intent = this.activity.getIntent();
    this.photoMakerMode = intent.getIntExtra("PhotoMakerMode", 1);
    int temp = intent.getIntExtra("CameraId", -1);
    if (temp >= 0) {
      this.cameraId = temp;
    }
  }

  /**
   * Opens the camera for cameraId, picks sizes and resizes the preview view. It does nothing once
   * crashReport is set.
   */
  @SuppressLint("NewApi")
  public void startCamera(SurfaceView svPreview) {
    this.svPreview = svPreview;
    if (!crashReport) {
      try {
        // On API level 8 or lower only the default camera can be opened, so the id is forced to 0
        // and the handler is sent what 1 with the switch button id.
        if (Build.VERSION.SDK_INT <= 8) {
          cameraId = 0;
          this.camera = Camera.open();
          Message msg = new Message();
          msg.what = 1;
          msg.arg1 = R.id.btn_switch;
          handler.sendMessage(msg);
        } else {
          int total = Camera.getNumberOfCameras();
          // With a single camera the id is forced to 0 before opening, so a saved front id cannot
          // reach Camera.open.
          if (total == 1) {
            cameraId = 0;
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = R.id.btn_switch;
            handler.sendMessage(msg);
          }
          this.camera = Camera.open(cameraId);
        }
        // Parameters are read once here and kept; configureCamera edits and applies this same
        // object.
        this.cameraParameters = this.camera.getParameters();
        setCameraSize();
        refreshPreviewSize();
      } catch (RuntimeException re) {
        LogUtility.warn(re);
        crashReport = true;
        if (this.camera != null) {
          this.camera.release();
          this.camera = null;
        }
        if (re.getMessage().toLowerCase().contains("connect")) {
          Message msg = new Message();
          msg.what = 4;
          msg.obj = new FailedProcessData(
              re,
              "Failed initializing camera. Please try to reboot your phone manually and run the application again.",
              "After reboot still error", "OK", true, null);
          this.handler.sendMessage(msg);
        } else if (re.getMessage().toLowerCase().contains("getparameters")) {
          Message msg = new Message();
          msg.what = 4;
          msg.obj = new FailedProcessData(re,
              "Failed getting camera parameters. Sending crash report will help me fix it.",
              "Send Report", "I've sent it", true, null);
          this.handler.sendMessage(msg);
        } else {
          throw re;
        }
      }
    }
  }

  /**
   * Stores the surface and, when a camera is already open, clears the configured flag so
   * configureCamera runs again with the new holder.
   */
  public void setSurfaceHolder(SurfaceHolder holder) {
    shPreview = holder;
    if (camera != null) {
      isCameraConfigure = false;
      configureCamera(shPreview);
    }
  }

  /**
   * Sizes the preview view to the camera preview's aspect ratio at full screen width, capped at
   * the screen height. For example a 1920x1080 preview on a 1080x2340 screen gives 1080*1920/1080
   * = 1920, and min(1920, 2340) sets the view to 1080x1920.
   */
  private void refreshPreviewSize() {
    Size previewSize;
    if (cameraId == 0) {
      previewSize = this.previewSize;
    } else {
      previewSize = this.frontPreviewSize;
    }
    int width = Math.min(previewSize.width, previewSize.height);
    int height = Math.max(previewSize.width, previewSize.height);

    ViewGroup.LayoutParams param = svPreview.getLayoutParams();
    DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();
    param.height = Math.min(dm.widthPixels * height / width, dm.heightPixels);
    param.width = dm.widthPixels;
    svPreview.setLayoutParams(param);
    svPreview.invalidate();
    LogUtility.debug("Preview width: " + param.width + " height: " + param.height);
  }

  /**
   * Chooses preview and picture sizes for the current camera, filling only sizes that are still
   * null. Preview sizes whose height equals the screen width in pixels are kept; picture sizes
   * must match the preview's aspect ratio.
   */
  private void setCameraSize() {
    DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();
    int tempWidth = dm.widthPixels;

    if (cameraId == 0) {
      if (previewSize == null) {
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        for (Size size : sizes) {
          // The first match is copied. A later match with a smaller width that is still wider than
          // the kept height replaces only the width: with a 1080-pixel screen and sizes 1920x1080
          // then 1440x1080, the result is 1440x1080.
          if (tempWidth == size.height) {
            if (previewSize == null) {
              previewSize = camera.new Size(size.width, size.height);
            } else if (previewSize.width > size.width && size.width > previewSize.height) {
              previewSize.width = size.width;
            }
          }
        }
        // No supported size had the screen width as its height, so 640x480 is assumed.
        if (previewSize == null) {
          previewSize = camera.new Size(640, 480);
        }
        LogUtility.debug("prviewSize: " + previewSize.width + "*" + previewSize.height);
      }

      if (pictureSize == null) {
        List<Camera.Size> sizes = this.cameraParameters.getSupportedPictureSizes();
        for (Size size : sizes) {
          if (pictureSize == null) {
            // The aspect ratios are compared by cross-multiplying, so no division rounding occurs:
            // 1920*720 equals 1080*1280, so 1280x720 matches a 1920x1080 preview.
            int temp1 = previewSize.width * size.height;
            int temp2 = previewSize.height * size.width;
            if (temp1 == temp2) {
              this.pictureSize = camera.new Size(size.width, size.height);
            }
          } else {
            int temp1 = previewSize.width * size.height;
            int temp2 = previewSize.height * size.width;
            if (temp1 == temp2) {
              // When both heights are at least 720, the smaller one wins; otherwise the larger one
              // wins. This keeps the smallest size at or above 720. For example 4000x2250,
              // 1280x720, 640x360 ends at 1280x720.
              if (size.height >= 720 &&
                  this.pictureSize.height >= 720) {
                if (size.height < pictureSize.height) {
                  pictureSize.width = size.width;
                  pictureSize.height = size.height;
                }
              } else if (size.height > pictureSize.height) {
                pictureSize.width = size.width;
                pictureSize.height = size.height;
              }
            }
          }
        }
        if (this.pictureSize != null) {
          LogUtility.debug("pictureSize: " + this.pictureSize.width + "*" + this.pictureSize.height);
        }
      }

    } else {
      // Same selection as the rear camera, applied to the front size fields.
      if (frontPreviewSize == null) {
        List<Camera.Size> sizes = this.cameraParameters.getSupportedPreviewSizes();
        for (Size size : sizes) {
          if (tempWidth == size.height) {
            if (frontPreviewSize == null) {
              frontPreviewSize = camera.new Size(size.width, size.height);
            } else if (frontPreviewSize.width > size.width && size.width > frontPreviewSize.height) {
              frontPreviewSize.width = size.width;
            }
          }
        }
        if (frontPreviewSize == null) {
          frontPreviewSize = camera.new Size(640, 480);
        }
        LogUtility.debug("frontPreviewSize: " + frontPreviewSize.width + "*"
            + frontPreviewSize.height);
      }

      // Same aspect-matching and 720-height rule as the rear picture size.
      if (frontPictureSize == null) {
        List<Camera.Size> sizes = cameraParameters.getSupportedPictureSizes();
        for (Size size : sizes) {
          if (frontPictureSize == null) {
            int temp1 = this.frontPreviewSize.width * size.height;
            int temp2 = this.frontPreviewSize.height * size.width;
            if (temp1 == temp2) {
              this.frontPictureSize = camera.new Size(size.width, size.height);
            }
          } else {
            int temp1 = this.frontPreviewSize.width * size.height;
            int temp2 = this.frontPreviewSize.height * size.width;
            if (temp1 == temp2) {
              if (size.height >= 720 &&
                  frontPictureSize.height >= 720) {
                if (size.height < frontPictureSize.height) {
                  this.frontPictureSize.width = size.width;
                  this.frontPictureSize.height = size.height;
                }
              } else if (size.height > frontPictureSize.height) {
                this.frontPictureSize.width = size.width;
                this.frontPictureSize.height = size.height;
              }
            }
          }
        }

        if (frontPictureSize != null) {
          LogUtility.debug("frontPictureSize: " + frontPictureSize.width + "*"
              + frontPictureSize.height);
        }
      }
    }
  }

  /**
   * Posts what 7 with the force flag as 0 or 1, the length and the message; nothing is posted
   * while the UI is paused.
   */
  public void showToast(boolean force, int length, Object message) {
    if (isUIDisplayed) {
      Message msg = new Message();
      msg.what = 7;
      msg.arg1 = force ? 1 : 0;
      msg.arg2 = length;
      msg.obj = message;
      handler.sendMessage(msg);
    }
  }

  /**
   * Applies orientation, sizes, focus mode and flash mode to the open camera, then starts the
   * preview. It is synchronized because switchCamera and setSurfaceHolder can both reach it, and
   * it returns early when the camera is null or already configured.
   */
  private synchronized void configureCamera(SurfaceHolder holder) {
    LogUtility.debug("configureCamera()");
    shPreview = holder;
    if (camera == null) {
      LogUtility.warn("configureCamera: camera is null");
      return;
    } else if (isCameraConfigure) {
      LogUtility.warn("Camera already configured");
      return;
    }

    if (!crashReport) {
      int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      int degrees = 0;
      // The display rotation becomes a preview rotation and a locked orientation: ROTATION_0 gives
      // 90 degrees and portrait, ROTATION_90 gives 0 and sensor landscape. On Froyo or older,
      // reverse portrait is not available, so portrait is requested at once.
      switch (rotation) {
        case Surface.ROTATION_0:
          degrees = 90;
          this.defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_90:
          degrees = 0;
          this.defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
          break;
        case Surface.ROTATION_180:
          degrees = 270;
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            this.defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          } else {
            this.defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            this.activity.setRequestedOrientation(this.defaultOrientation);
          }
          break;
        case Surface.ROTATION_270:
          degrees = 180;
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            this.defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          } else {
            this.defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            this.activity.setRequestedOrientation(this.defaultOrientation);
          }
          break;
      }

      try {
        this.camera.setDisplayOrientation(degrees);
      } catch (RuntimeException re) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = new FailedProcessData(re,
            "Failed setting preview orientation. Sending crash report will help me fix it.",
            "Send Report", "OK", false, null);
        this.handler.sendMessage(msg);
      }

      Size cameraSize;
      if (cameraId == 0) {
        cameraSize = previewSize;
      } else {
        cameraSize = frontPreviewSize;
      }

      cameraParameters.setPreviewSize(cameraSize.width, cameraSize.height);

      Size cameraPictureSize;
      if (cameraId == 0) {
        cameraPictureSize = pictureSize;
      } else {
        cameraPictureSize = frontPictureSize;
      }
      // The picture size and the JPEG format are set only when an aspect-matching size exists;
      // otherwise the camera's default picture settings stay.
      if (cameraPictureSize != null) {
        cameraParameters.setPictureSize(cameraPictureSize.width, cameraPictureSize.height);
        cameraParameters.setPictureFormat(ImageFormat.JPEG);
        LogUtility.debug("setPictureSize: " + cameraPictureSize.width + "*"
            + cameraPictureSize.height);
      }

      // Auto focus is preferred and continuous-picture is the fallback; either one marks focus as
      // supported, which turns on the focus indicator messages and the focus-before-capture path.
      this.isSupportFocus = false;
      List<String> modes = cameraParameters.getSupportedFocusModes();
      if ((modes != null) && modes.contains(Parameters.FOCUS_MODE_AUTO)) {
        cameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
        this.isSupportFocus = true;
      } else if (cameraParameters.getSupportedFocusModes().contains(
          Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        cameraParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        this.isSupportFocus = true;
      } else {
        LogUtility.debug("Focus mode auto not supported : "
            + Arrays.toString(cameraParameters.getSupportedFocusModes().toArray()));
      }

      // Flash is handled only when the camera lists FLASH_MODE_ON among its modes; otherwise the
      // handler gets what 3 for the flash button.
      if (cameraParameters.getSupportedFlashModes() != null &&
          cameraParameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_ON)) {
        // flashMode: 1 = on, 2 = off, 3 = auto
        if (flashMode == -1) {
          String mode = cameraParameters.getFlashMode();
          if (mode.equals(Parameters.FLASH_MODE_ON)) {
            flashMode = 1;
          } else if (mode.equals(Parameters.FLASH_MODE_OFF)) {
            flashMode = 2;
          } else {
            flashMode = 3;
          }
        } else {
          if (flashMode == 1) {
            cameraParameters.setFlashMode(Parameters.FLASH_MODE_ON);
          } else if (flashMode == 2) {
            cameraParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
          } else {
            cameraParameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
          }
        }
        // Posts what 8 with the flash button id and the resulting mode.
        Message msg = new Message();
        msg.what = 8;
        msg.arg1 = R.id.btn_flash;
        msg.arg2 = flashMode;
        handler.sendMessage(msg);
      } else {
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = R.id.btn_flash;
        handler.sendMessage(msg);
      }
      // The parameters must be applied before the preview starts; the configured flag is set only
      // after both.
      camera.setParameters(cameraParameters);
      startCameraPreview(shPreview);
      isCameraConfigure = true;
    }
  }

  /**
   * Attaches the surface and starts the preview. When no picture size was chosen, it also
   * registers this object for preview frames so onPreviewFrame keeps the latest frame for capture.
   */
  public void startCameraPreview(SurfaceHolder holder) {
    LogUtility.debug("startCameraPreview()");
    try {
      camera.setPreviewDisplay(holder);

      camera.startPreview();
      Size cameraPictureSize;
      if (cameraId == 0) {
        cameraPictureSize = pictureSize;
      } else {
        cameraPictureSize = frontPictureSize;
      }
      if (cameraPictureSize == null) {
        camera.setPreviewCallback(CameraController.this);
      }
    } catch (IOException e) {
      showToast(true, 1, "Failed initializing camera preview");
      LogUtility.error(e);
      return;
    } catch (RuntimeException re) {
      // Only "startpreview" failures become a what 4 report; other runtime errors are rethrown.
      if (re.getMessage().toLowerCase().contains("startpreview")) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = new FailedProcessData(re,
            "Failed starting camera preview. Sending crash report will help me fix it.",
            "Send Report", "I've sent it", false, null);
        this.handler.sendMessage(msg);
      } else {
        throw re;
      }
    }
  }

  /**
   * Skipped entirely once crashReport is latched.
   */
  public void stopCamera() {
    LogUtility.debug("stopCamera() start");
    if (!crashReport) {
      if (camera != null) {
        try {
          // Any error from cancelling autofocus is swallowed so the preview can still be stopped.
          camera.cancelAutoFocus();
        } catch (Throwable e) {
        }
        // The frame callback is cleared before stopping the preview, so no further frames
        // overwrite bSnapShot.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        try {
          camera.release();
          camera = null;
          // The configured flag is cleared only when release succeeds; a failed release is logged
          // and leaves the camera reference in place.
          isCameraConfigure = false;
        } catch (Throwable e) {
          LogUtility.warn(e);
        }
      }
    }
    LogUtility.debug("stopCamera() end");
  }

  /**
   * Flips between ids 0 and 1, saves the choice, then reopens and reconfigures with the stored
   * surface holder. Ignored during a hardware capture.
   */
  public void switchCamera() {
    if (!isTakingPicture) {
      if (cameraId == 0) {
        cameraId = 1;
      } else {
        cameraId = 0;
      }
      getApp().saveCameraId(cameraId);
      stopCamera();
      // The preview view is hidden and shown again right away while the camera is reopened.
      svPreview.setVisibility(View.INVISIBLE);
      svPreview.setVisibility(View.VISIBLE);
      isCameraConfigure = false;
      startCamera(svPreview);
      configureCamera(shPreview);
    }
  }

  /**
   * Cycles on, off, auto, on (1 to 2, 2 to 3, anything else to 1), saves the choice, applies it to
   * parameters freshly read from the camera, and posts what 8 with the new mode.
   */
  public void switchFlash() {
    if (!isTakingPicture) {
      Camera.Parameters param = camera.getParameters();
      if (flashMode == 1) {
        flashMode = 2;
        param.setFlashMode(Parameters.FLASH_MODE_OFF);
      } else if (flashMode == 2) {
        flashMode = 3;
        param.setFlashMode(Parameters.FLASH_MODE_AUTO);
      } else {
        flashMode = 1;
        param.setFlashMode(Parameters.FLASH_MODE_ON);
      }
      getApp().saveCameraFlashMode(flashMode);
      camera.setParameters(param);

      Message msg = new Message();
      msg.what = 8;
      msg.arg1 = R.id.btn_flash;
      msg.arg2 = flashMode;
      handler.sendMessage(msg);
    }
  }

  /**
   * Disables the capture button with what 3 and marks a pending capture. With a picture size, it
   * either focuses first (capture then happens in onAutoFocus) or captures at once.
   */
  public void imageCapture() {
    if (!this.isTakingPicture) {
      Message msg = new Message();
      msg.what = 3;
      msg.arg1 = R.id.btn_img;
      handler.sendMessage(msg);
      this.isCapturePicture = true;
      if (this.isSupportFocus) {
        Size cameraPictureSize;
        if (cameraId == 0) {
          cameraPictureSize = pictureSize;
        } else {
          cameraPictureSize = frontPictureSize;
        }
        if (cameraPictureSize != null) {
          startAutoFocus();
        } else {
          // Without a picture size, the last preview frame is saved after 500 ms through the
          // raw-frame path of saveImage.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              try {
                saveImage(false);
              } catch (IOException e) {
                LogUtility.warn(e);
              }
            }
          }, 500);
        }
      } else {
        Size cameraPictureSize;
        if (cameraId == 0) {
          cameraPictureSize = pictureSize;
        } else {
          cameraPictureSize = frontPictureSize;
        }
        if (cameraPictureSize != null) {
          takePicture();
        } else {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              try {
                saveImage(false);
              } catch (IOException e) {
                LogUtility.warn(e);
              }
            }
          }, 500);
        }
      }
    }
  }

  /**
   * Does nothing until configureCamera has finished. Shows the focus indicator with what 2 and
   * arg2 0, delivered synchronously through handleMessage, then starts autofocus.
   */
  private void startAutoFocus() {
    if (!isCameraConfigure)
      return;
    try {
      if (this.isSupportFocus) {
        LogUtility.debug("current autofocus mode: " + this.cameraParameters.getFocusMode());
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = R.id.focus_image_view;
        msg.arg2 = 0;
        handler.handleMessage(msg);
      }
      camera.autoFocus(this);
    } catch (RuntimeException re) {
      LogUtility.error(re);
      this.onAutoFocus(true, camera);
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    LogUtility.debug("onPreviewFrame()");
    bSnapShot = data;
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    LogUtility.debug("onAutoFocus(success:" + success + ")");
    if (this.isSupportFocus) {
      Message msg = new Message();
      msg.what = 2;
      msg.arg1 = R.id.focus_image_view;
      msg.arg2 = 1;
      handler.handleMessage(msg);

      Message msg2 = new Message();
      msg2.what = 1;
      msg2.arg1 = R.id.focus_image_view;
      handler.sendMessageDelayed(msg2, 1500);
    }
    if (isCapturePicture) {
      if (cameraParameters == null) {
        LogUtility.warn("Image parameter not found");
      } else {
        takePicture();
      }
    } else {
      LogUtility.warn("isCapturePicture not");
      if (this.isSupportFocus) {
        Utils.PlaySoundMusicMode(this.activity, R.raw.camera_focus, 0);
      }
    }

  }

  /**
   * Starts the hardware capture unless one is already running; clearing isCapturePicture stops
   * later touch focuses from triggering another shot.
   */
  private void takePicture() {
    LogUtility.debug("takePicture");
    if (isTakingPicture) {
      LogUtility.warn("Ignoring the capture request because still in middle taking picture");
      return;
    }
    isCapturePicture = false;
    try {
      // The flag is set before the call so that repeated requests during capture are ignored. The
      // photo callback clears it, or the catch below if the call fails.
      isTakingPicture = true;
      this.camera.takePicture(this.shutterCallback, null, null, this.photoCallback);
    } catch (RuntimeException re) {
      LogUtility.warn(re);
      isTakingPicture = false;
    }
  }

  /**
   * Builds the final square JPEG and opens VoicePhotoMaker with it. When fromTakePicture is true,
   * bSnapShot holds JPEG bytes; when false, it holds a raw preview frame. RuntimeExceptions before
   * decoding become a what 4 report, those during processing are only logged, and IOExceptions
   * propagate to the caller.
   */
  private void saveImage(boolean fromTakePicture) throws IOException {
    LogUtility.debug("Calling saveImage");
    if (this.camera != null) {
      // The preview is stopped first, so bSnapShot is not replaced by new frames while it is
      // processed.
      this.camera.stopPreview();
    }
    LogUtility.debug("stopPreview end");
    FileOutputStream tempFilecon = null;
    try {
      ViewGroup.LayoutParams param = svPreview.getLayoutParams();
      // The offset starts as the top height from CameraFactory in view pixels and later becomes
      // the crop start.
      int offset = CameraFactory.getInstance().topHeight();
      Camera.Size sizePreview = cameraParameters.getPreviewSize();

      // Both slots get the same angle, so indexing by cameraId 0 or 1 picks the same rotation.
      int[] imageRotate = new int[2];
      int curOrientation = currentOrientation();
      if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        imageRotate[0] = 90;
        imageRotate[1] = 90;
      } else if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
        imageRotate[0] = 0;
        imageRotate[1] = 0;
      } else if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
        imageRotate[0] = 270;
        imageRotate[1] = 270;
        // For upside-down orientations the offset is measured from the other end of the view: with
        // a 1080x1920 view and a 200 offset this gives 1920-200-1080 = 640, never below 0.
        offset = Math.max(0, param.height - offset - param.width);
      } else if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
        imageRotate[0] = 180;
        imageRotate[1] = 180;
        offset = Math.max(0, param.height - offset - param.width);
      } else {
        imageRotate[0] = 90;
        imageRotate[1] = 90;
      }
      LogUtility.debug("Rotating image : " + imageRotate[cameraId] + " offset: " + offset);

      try {
        Bitmap bitmap;
        if (fromTakePicture == false) {
          // A raw frame is first compressed to a full-quality JPEG in the photo saving folder
          // using the camera's preview format and size, then decoded back into a bitmap.
          File srcFile = new File(FileManager.getTakePhotoSavingPath() + "DigiPhoto_" + SDF.format(new Date()) + ".jpg" );
          FileOutputStream srcFilecon = new FileOutputStream(srcFile);
          YuvImage yuvImage = new YuvImage(bSnapShot, cameraParameters.getPreviewFormat(), sizePreview.width, sizePreview.height, null);
          yuvImage.compressToJpeg(new Rect(0, 0, sizePreview.width, sizePreview.height), 100, srcFilecon);
          srcFilecon.close();
          bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath());
        } else {
          bitmap = BitmapFactory.decodeByteArray(bSnapShot, 0, bSnapShot.length);
        }

        if (bitmap != null) {
          boolean isMirror;
          // Only camera id 0 is left unmirrored; every other id is flipped horizontally.
          if (cameraId == 0) {
            isMirror = false;
          } else {
            isMirror = true;
          }
          if (isMirror || (imageRotate[cameraId] != 0)) {
            Bitmap bMapTemp = rotateAndMirrorBitmap(bitmap, imageRotate[cameraId], isMirror);
            // The source is recycled only when a new bitmap was actually returned, so the returned
            // one is never freed by mistake.
            if (bMapTemp != bitmap) {
              bitmap.recycle();
              bitmap = bMapTemp;
            }
          }

          if (bitmap != null) {
            // When the application's setting is on, a copy of the rotated, unscaled image is also
            // written and announced to the media scanner.
            if (getApp().isSavePostImageOpen()) {
              addFileToMediaScanner(bitmap);
            }
            String photoPath = FileManager.getImageCachePath(this.activity) + "temp.jpg";
            File tempFile = new File(photoPath);
            tempFilecon = new FileOutputStream(tempFile);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float sx = 1.0f;
            float sy = 1.0f;
            // For a landscape bitmap larger than the view on neither axis, 1280x720 for example
            // with a 1080x1920 view, the axes are compared crosswise. Since 1080 is not above 720
            // and 1920 is not above 1280, a short side above 720 gives a uniform scale of 720 over
            // the short side, here 720/1080 = 0.667, giving 1280x720.
            if (width > height) {
              // If the view exceeds the bitmap on either crossed axis, the width is stretched to
              // the view height and the height to the view width, so the aspect ratio may change.
              if ((param.width > height) || (param.height > width)) {
                sx = (param.height) / (float) (width);
                sy = (param.width) / (float) (height);
              } else if (height > 720) {
                sx = 720 / (float) (height);
                sy = sx;
              } else {
                // At or below 720, only the long side is scaled, to the view's aspect ratio times
                // the short side.
                sx = (param.height * height / param.width) / (float) (width);
                sy = 1.0f;
              }
            } else {
              if ((param.width > width) || (param.height > height)) {
                sx = (param.width) / (float) (width);
                sy = (param.height) / (float) (height);
              } else if (width > 720) {
                sx = 720 / (float) (width);
                sy = sx;
              } else {
                sy = (param.height * width / param.width) / (float) (height);
                sx = 1.0f;
              }
            }
            LogUtility.debug("sx: " + sx + " " + "sy: " + sy);
            // Scaling is skipped when both factors are within 0.01 of 1.
            if ((Math.abs(sx - 1.0) > 0.01) || (Math.abs(sy - 1.0) > 0.01)) {
              Bitmap bMapTemp = scaleBitmap(bitmap, sx, sy);
              if (bMapTemp != bitmap) {
                bitmap.recycle();
                bitmap = bMapTemp;
              }
            }

            width = bitmap.getWidth();
            height = bitmap.getHeight();
            int maxV = Math.max(width, height);
            // Converts the offset from view pixels to bitmap pixels using the long side:
            // 200*1280/1920 = 133.
            offset = offset * maxV / param.height;

            LogUtility.debug("width: " + width + " height: " + height);

            if (offset != 0) {
              Bitmap bMapTemp = cropBitmap(bitmap, offset);
              if (bMapTemp != bitmap) {
                bitmap.recycle();
                bitmap = bMapTemp;
              }
            }

            if (bitmap != null) {
              LogUtility.debug("write bitmap to file start");
              // The temp.jpg in the image cache is written at quality 100, and the same bitmap is
              // handed to SpyCamActivity's cache.
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempFilecon);
              LogUtility.debug("write bitmap to file end");
              SpyCamActivity.setCacheBitmap(bitmap);
              // Mode 1 starts the editor and finishes this activity; any other mode waits for a
              // result with request code 1024.
              if (photoMakerMode != 1) {
                Intent intent = new Intent(activity, VoicePhotoMaker.class);
                intent.putExtra("pathPhoto", photoPath);
                intent.putExtra("PhotoMakerMode", photoMakerMode);
                activity.startActivityForResult(intent, 1024);
              } else {
                Intent intent = new Intent(activity, VoicePhotoMaker.class);
                intent.putExtra("pathPhoto", photoPath);
                intent.putExtra("PhotoMakerMode", photoMakerMode);
                activity.startActivity(intent);
                activity.finish();
              }
            }
          }
        }
      } catch (RuntimeException re) {
        LogUtility.warn(re);
      } finally {
        // The stream is closed and nulled here, so the outer finally does not close it a second
        // time.
        if (tempFilecon != null) {
          tempFilecon.close();
          tempFilecon = null;
        }
      }
    } catch (RuntimeException re) {
      Message msg = new Message();
      msg.what = 4;
      msg.obj = new FailedProcessData(
          re,
          "Failed saving image. Please try to change the image resolution in setting.\nSending the report will help me solve the issue.",
          "Send Report", "OK", false, null);
      this.handler.sendMessage(msg);
    } finally {
      if (tempFilecon != null) {
        try {
          tempFilecon.close();
        } catch (IOException e) {
        }
      }
    }
    LogUtility.debug("Calling saveImage end");
  }

  /**
   * Cuts a square whose side is the bitmap's shorter dimension, starting at offset along the
   * longer axis. With 1280x720 and offset 133 the crop starts at x 133, since 133+720 fits in
   * 1280. An offset of 600 would overflow (1320) and falls back to 0.
   */
  private Bitmap cropBitmap(Bitmap src, int offset) {
    LogUtility.debug("cropBitmap start");

    ViewGroup.LayoutParams param = svPreview.getLayoutParams();

    int width = Math.min(src.getWidth(), src.getHeight());
    LogUtility.debug("bitmap width: " + src.getWidth() + " height: " + src.getHeight()
        + "heightPixels: " + param.height);

    int yOffset = offset;
    if (src.getWidth() > src.getHeight()) {
      if ((yOffset + width) > src.getWidth()) {
        yOffset = 0;
      }
    } else {
      if ((yOffset + width) > src.getHeight()) {
        yOffset = 0;
      }
    }

    Bitmap cropBitmap;
    if (src.getWidth() > src.getHeight()) {
      cropBitmap = Bitmap.createBitmap(src, yOffset, 0, width, width);
    } else {
      cropBitmap = Bitmap.createBitmap(src, 0, yOffset, width, width);
    }
    LogUtility.debug("cropBitmap end");
    return cropBitmap;
  }

  /**
   * Combines mirror, scale and rotation in one matrix, applied in that order, with rotation about
   * the source centre. createBitmap sizes the result to the transformed bounds, so a 90-degree
   * turn swaps width and height.
   */
  private Bitmap scaleAndRotateAndMirrorBitmap(Bitmap src, int degree, boolean isMirror, float sx,
      float sy) {
    Matrix mat = new Matrix();
    // Setup mirror
    if (isMirror) {
      Matrix mirroM = new Matrix();
      // This matrix negates x, which flips the image left to right.
      final float[] mirrorY = {
          -1, 0, 0, 0, 1, 0, 0, 0, 1
      };
      mirroM.setValues(mirrorY);
      mat.postConcat(mirroM);
    }

    // Setup scale
    mat.postScale(sx, sy);

    // Setup rotation
    mat.postRotate(degree, src.getWidth() / 2f, src.getHeight() / 2f);

    Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);

    return bitmap;
  }

  /**
   * Mirrors first (when asked), then rotates about the source centre. The output takes the
   * transformed bounds, so 90 or 270 degrees swap the dimensions.
   */
  private Bitmap rotateAndMirrorBitmap(Bitmap src, int degree, boolean isMirror) {
    LogUtility.debug("rotateAndMirrorBitmap start");

    Matrix mat = new Matrix();

    // Setup mirror
    if (isMirror) {
      Matrix mirroM = new Matrix();
      final float[] mirrorY = {
          -1, 0, 0, 0, 1, 0, 0, 0, 1
      };
      mirroM.setValues(mirrorY);
      mat.postConcat(mirroM);
    }

    // Setup rotation
    mat.postRotate(degree, src.getWidth() / 2f, src.getHeight() / 2f);

    Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);

    LogUtility.debug("rotateAndMirrorBitmap end");
    return bitmap;
  }

  /**
   * Scales the axes separately with filtering; the output size is the source size times the
   * factors.
   */
  private Bitmap scaleBitmap(Bitmap src, float sx, float sy) {
    LogUtility.debug("scaleBitmap start");
    Matrix mat = new Matrix();
    mat.postScale(sx, sy);
    Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
    LogUtility.debug("scaleBitmap end");
    return bitmap;
  }

  /**
   * Turns sensor degrees into the four Surface rotation codes that currentOrientation reads.
   * Angles from 45 (exclusive) to 135 give 3, to 225 give 2, to 315 give 1, and anything else
   * gives 0.
   */
  public class DigiOrientationEventListener extends OrientationEventListener {
    public int mOrientation = 0;

    public DigiOrientationEventListener(Context context, int rate) {
      super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
      // The unknown value -1 becomes 1 here and so counts as 0 (portrait); values above 360 also
      // end as 0.
      int abs = Math.abs(orientation);
      if ((45 < abs && abs <= 315) || abs > 360) {
        if (45 < abs && abs <= 135) {
          mOrientation = 3;
        } else if (135 < abs && abs <= 225) {
          mOrientation = 2;
        } else if (225 < abs && abs <= 315) {
          mOrientation = 1;
        } else {
          mOrientation = 0;
        }
      } else {
        mOrientation = 0;
      }
    }
  }

  /**
   * Maps the listener's rotation code to a screen orientation. ROTATION_270 becomes reverse
   * landscape, and on Froyo or older the reverse orientations fall back to portrait and landscape.
   * saveImage uses the result to pick its rotation angle.
   */
  private int currentOrientation() {
    int ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    int rotation = mOrientationListener.mOrientation;
    switch (rotation) {
      case Surface.ROTATION_0:
        ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      case Surface.ROTATION_90:
        ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case Surface.ROTATION_180:
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
          ori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
          ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        break;
      case Surface.ROTATION_270:
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
          ori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
          ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        break;
    }
    return ori;
  }

  /**
   * Writes the bitmap as a full-quality timestamped JPEG in the photo folder, replacing any file
   * of the same name, then broadcasts a media scan request for it. Write errors are only logged.
   */
  private void addFileToMediaScanner(Bitmap bitmap) {
    if (bitmap != null) {
      File srcFile = new File(FileManager.getTakePhotoSavingPath() + "DigiPhoto_" + SDF.format(new Date()) + ".jpg" );
      if (srcFile.exists() == true) {
        srcFile.delete();
      }

      try {
        FileOutputStream tempFilecon = new FileOutputStream(srcFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempFilecon);
        if (tempFilecon != null) {
          tempFilecon.close();
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(srcFile);
        mediaScanIntent.setData(contentUri);
        this.activity.sendBroadcast(mediaScanIntent);
      } catch (IOException e) {
        LogUtility.debug("Exception in addFileToMediaScanner" + e);
      }
    }
  }

  /**
   * Starts a focus on each touch unless a hardware capture is running, and always reports the
   * event as consumed.
   */
  public boolean onTouchView(View view, MotionEvent event) {
    if (!isTakingPicture) {
      startAutoFocus();
    }
    return true;
  }

  /**
   * Reapplies the orientation chosen in configureCamera; until configureCamera has run it holds
   * the field's default 0.
   */
  public void forceOrientation() {
    this.activity.setRequestedOrientation(this.defaultOrientation);
  }

  /**
   * Marks the UI visible before opening the camera, so toasts from startup can show.
   */
  public void uiResume(SurfaceView svPreview) {
    isUIDisplayed = true;
    startCamera(svPreview);
  }

  /**
   * Marks the UI hidden, which stops further toasts, then releases the camera.
   */
  public void uiPause() {
    isUIDisplayed = false;
    stopCamera();
  }

  /**
   * Always reports the back press as not handled here.
   */
  public boolean pressBack() {
    return false;
  }

  /**
   * Casts the activity's application to DigiApplication, which stores the saved camera id and
   * flash mode.
   */
  private DigiApplication getApp() {
    return (DigiApplication) activity.getApplication();
  }
}
