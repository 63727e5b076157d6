/*
 * Resolves the image the gallery returns to a file path and hands that path to the NextActivity
 * fragment as its "path" argument through replaceFragment. A file: Uri gives its path directly.
 * Any other Uri is queried for the MediaStore DATA column. Any case that yields no path finishes
 * the activity instead. The static fade helper stands apart from this flow and only needs a
 * Context, a view and the next bitmap.
 */
package com.ElbeRel.SquareInstaPicPhotoEditor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * The launcher: asks the gallery for a photo and opens it in NextActivity. A cancelled pick
 * leaves the app.
 */
public class SquareNoCrop extends BaseActivity {
    /**
     * Request code tying the result back to the pick. Results under any other code get only the
     * superclass handling.
     */
    static final int PICK_PHOTO = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pick is launched only on a fresh start, so an activity recreated with saved state
        // does not open a second gallery request.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO) {
            return;
        }
        // A non-OK result, a missing Intent and a missing Uri each leave path null, and so does a
        // Uri that pathOf can't resolve; all of these end in finish() below.
        String path = resultCode == RESULT_OK && data != null && data.getData() != null ? pathOf(data.getData()) : null;
        if (path == null) {
            finish();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        // The fragment is added with no back-stack name. The editor therefore sits at the root of
        // the content area, which later screens pushed with a name can return to.
        replaceFragment(NextActivity.class.getName(), null, bundle);
    }

    /**
     * A file: Uri's path, or the MediaStore DATA column of a content: Uri; null if it has none.
     */
    private String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        // query gives null when nothing answers the Uri; that is treated the same as having no
        // path.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, and an empty cursor gives null. The finally block closes
            // the cursor on every way out, including a throw from getString.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fades the view out, sets the new bitmap and fades it back in.
     */
    public static void ImageViewAnimatedChange(Context context, final ImageView view, final Bitmap newImage) {
        final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The bitmap is swapped only once the fade-out has ended, so the old picture is
                // never replaced while it is still visible. The same view then fades back in.
                view.setImageBitmap(newImage);
                view.startAnimation(fadeIn);
            }
        });
        view.startAnimation(fadeOut);
    }
}
