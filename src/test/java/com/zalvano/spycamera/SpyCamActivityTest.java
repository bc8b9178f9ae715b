package com.zalvano.spycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.cooliris.media.CropImage;
import com.fenlabex.utils.FileManager;
import com.fenlabex.view.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Choose from album inside the camera screen, as the chat's photo button starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpyCamActivityTest {

    @Test
    public void albumPictureIsCroppedIntoTheFileTheCallerReads() throws Exception {
        // The album's picture: 1200x800, left half red, right half blue.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        Bitmap source = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int x = 600; x < 1200; x++) {
            for (int y = 0; y < 800; y++) {
                source.setPixel(x, y, Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            source.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        Intent start = new Intent(RuntimeEnvironment.getApplication(), SpyCamActivity.class)
                .putExtra(SpyCamActivity.CameraIdKey, 0)
                .putExtra(SpyCamActivity.PhotoMakerModeKey, SpyCamActivity.ChatMessagePhoto);
        SpyCamActivity camera = Robolectric.buildActivity(SpyCamActivity.class, start).setup().get();
        ShadowActivity cameraShadow = shadowOf(camera);

        camera.findViewById(R.id.btn_album).performClick();
        ShadowActivity.IntentForResult pick = cameraShadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        cameraShadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = cameraShadow.getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropper.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        cameraShadow.receiveResult(crop.intent, Activity.RESULT_OK, null);

        // The camera screen hands RESULT_OK back to its caller, which reads temp.jpg.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, cameraShadow.getResultCode());
        Bitmap result = BitmapFactory.decodeFile(FileManager.getImageCachePath(camera) + "temp.jpg");
        assertEquals(720, result.getWidth());
        assertEquals(720, result.getHeight());
        // The centred square keeps both halves: red on the left, blue on the right.
        assertEquals(Color.RED, nearest(result.getPixel(100, 360)));
        assertEquals(Color.BLUE, nearest(result.getPixel(620, 360)));
    }

    private static int nearest(int pixel) {
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }
}
