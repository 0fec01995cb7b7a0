package app.pelnetia.earn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the camera (option 0) or picks one from the gallery (option 1), crops it to
 * the given aspect ratio around its centre, scales it down to the given maximum size and returns
 * the image file's Uri in the "path" extra.
 */
public class ImagePickerActivity extends AppCompatActivity {

    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_GALLERY_IMAGE = 1;

    private boolean lockAspectRatio, setBitmapMaxWidthHeight;
    private int aspectRatioX, aspectRatioY, maxWidth, maxHeight;

    public interface ImagePickerCallback {
        void onCameraSelected();

        void onGallerySelected();
    }

    public static void showImagePickerOptions(Context context, ImagePickerCallback listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.image_picker_title));
        builder.setItems(R.array.image_picker_options, (dialog, which) -> {
            if (which == 0) {
                listener.onCameraSelected();
            } else {
                listener.onGallerySelected();
            }
        });
        builder.show();
    }

    /**
     * Deletes the images this picker has left in the cache.
     */
    public static void clearCache(Context context) {
        File[] files = cacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "image_picker");
        dir.mkdirs();
        return dir;
    }

    private static File cameraFile(Context context) {
        return new File(cacheDir(context), "camera.jpg");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        lockAspectRatio = intent.getBooleanExtra("lock_aspect_ratio", false);
        aspectRatioX = intent.getIntExtra("aspect_ratio_x", 1);
        aspectRatioY = intent.getIntExtra("aspect_ratio_Y", 1);
        setBitmapMaxWidthHeight = intent.getBooleanExtra("set_bitmap_max_width_height", false);
        maxWidth = intent.getIntExtra("max_width", 1000);
        maxHeight = intent.getIntExtra("max_height", 1000);

        // Recreated while the camera or the gallery is open: the result is still on its way.
        if (savedInstanceState != null) {
            return;
        }

        if (intent.getIntExtra("image_picker_option", -1) == 0) {
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", cameraFile(this)));
            takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(takePicture, REQUEST_IMAGE_CAPTURE);
        } else {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, REQUEST_GALLERY_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(RESULT_CANCELED);
        if (resultCode == RESULT_OK && (requestCode == REQUEST_IMAGE_CAPTURE || data != null)) {
            try (FileInputStream camera = requestCode == REQUEST_IMAGE_CAPTURE ? new FileInputStream(cameraFile(this)) : null) {
                Bitmap bitmap = camera != null
                        ? BitmapFactory.decodeStream(camera)
                        : MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                if (bitmap != null) {
                    File file = new File(cacheDir(this), System.currentTimeMillis() + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        cropAndScale(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    setResult(RESULT_OK, new Intent().putExtra("path", Uri.fromFile(file)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * A 800 x 600 photo with a locked 1:1 ratio and a 500 x 500 maximum becomes its centre 600 x
     * 600, then 500 x 500.
     */
    private Bitmap cropAndScale(Bitmap bitmap) {
        if (lockAspectRatio) {
            int width = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectRatioX / aspectRatioY);
            int height = Math.min(bitmap.getHeight(), width * aspectRatioY / aspectRatioX);
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        }
        if (setBitmapMaxWidthHeight && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }
}
