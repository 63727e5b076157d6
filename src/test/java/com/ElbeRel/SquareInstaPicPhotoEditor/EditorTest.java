/*
 * Runs the whole app under Robolectric. Each test starts SquareNoCrop and answers its gallery pick
 * with a generated four-colour photo. It then works the NextActivity editor that opens, through
 * clicks, seek-bar slides and synthesized touches, and checks the bitmaps and view state that
 * result. Helpers build the photo, run the main looper forward, read shown or freshly decoded
 * bitmaps, render views to snapshots and build MotionEvents. Two nested classes serve as a gallery
 * content provider and as a RenderScript shadow that records contexts. The field activity holds
 * the launcher from the latest open, so pickSticker can route results back through it.
 */
package com.ElbeRel.SquareInstaPicPhotoEditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.renderscript.RenderScript;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * One colour per quarter: top-left, top-right, bottom-left, bottom-right, in the order
     * photoFile indexes them.
     */
    static final int[] QUARTERS = {0xFFC85028, 0xFF28A05A, 0xFF3C5AC8, 0xFF808080};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by every open and by tests that build the activity themselves. pickSticker and the
     * finishing checks read it.
     */
    SquareNoCrop activity;

    /** A w x h photo of four coloured quarters. */
    File photoFile(int w, int h) throws Exception {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Integer division gives 0 or 1 on each axis. For 640 by 480, pixel 400,100 has x*2/w = 1
        // and y*2/h = 0, so it takes QUARTERS[1].
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                photo.setPixel(x, y, QUARTERS[(y * 2 / h) * 2 + x * 2 / w]);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded pixels equal QUARTERS exactly and later checks can
            // compare with them directly.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    NextActivity open(int w, int h) throws Exception {
        return open(Uri.fromFile(photoFile(w, h)));
    }

    /** Starts the app from its launcher and answers its gallery request with uri. */
    NextActivity open(Uri uri) {
        // setup() runs the activity through onResume, so the gallery pick has already been started
        // by the time this returns.
        activity = Robolectric.buildActivity(SquareNoCrop.class).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the pick the way the gallery would. A file: Uri goes through SquareNoCrop's
        // direct-path branch.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        return (NextActivity) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static void settle() {
        // Advances fake time on the main looper by two seconds, so posted and delayed work due
        // within that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static Bitmap shown(ImageView view) {
        // Throws ClassCastException if the view's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static int decoded(View view, int resId, int x, int y) {
        // Decodes the resource again, at the view's resource density, to find the colour the drawn
        // resource should have at x,y.
        return BitmapFactory.decodeResource(view.getResources(), resId).getPixel(x, y);
    }

    static Bitmap snapshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the view and its children as they are laid out, clipped to the view's own
        // bounds.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Moves a seek bar as the user's finger does. */
    static void slide(SeekBar bar, int progress) {
        // setProgressInternal with fromUser true is the call a finger drag makes, so the listener
        // sees fromUser = true. Plain setProgress reports false, which
        // colourBarsFollowTheirSevenBands relies on.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
    }

    /** One touch event; xy holds a pair of coordinates for each finger down. */
    static boolean touch(View view, int action, float... xy) {
        // The number of pointers is half the number of coordinates: two values make a one-finger
        // event and four make a two-finger one.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, which is the order MultiTouchListener reads with
            // getX(0) and getX(1).
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Returns whether the view took the event. False from a DOWN is how a StickerView refuses
        // a touch outside its body.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static boolean drag(View view, float fromX, float fromY, float toX, float toY) {
        // Only the DOWN's answer is returned, since that alone tells whether the view claimed the
        // gesture.
        boolean taken = touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
        return taken;
    }

    @Test
    public void pickedPhotoOpensFittedInSquareArea() throws Exception {
        // 640 by 480 is halved to 320 by 240 to fit the 320 px width of the square area.
        NextActivity editor = open(640, 480);
        assertEquals(320, editor.photo.getWidth());
        assertEquals(240, editor.photo.getHeight());
        assertSame(editor.photo, shown(editor.image));
        assertEquals(320, editor.relativemain.getWidth());
        assertEquals(320, editor.relativemain.getHeight());

        // An empty file has a path but no decodable picture, and the launcher is expected to
        // finish.
        open(Uri.fromFile(folder.newFile()));
        assertTrue(activity.isFinishing());
    }

    /** A gallery that answers with the file of one photo in its DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is queried. Every query answers with this one path,
         * whatever Uri or projection it is given.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryContentUriOpensItsFile() throws Exception {
        Gallery.path = photoFile(640, 480).getPath();
        // Registers the provider under the authority "gallery", so the content Uri below reaches
        // it and SquareNoCrop takes its query branch.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        NextActivity editor = open(Uri.parse("content://gallery/images/1"));
        assertEquals(320, editor.photo.getWidth());
        // 300,200 lies in the bottom-right quarter of the 320 by 240 fitted photo, since 300 is at
        // least 160 and 200 is at least 120.
        assertEquals(QUARTERS[3], editor.photo.getPixel(300, 200));
    }

    @Test
    public void cancelledPickOpensNothingAndLeaves() {
        activity = Robolectric.buildActivity(SquareNoCrop.class).setup().get();
        // RESULT_CANCELED with null data leaves path null, so SquareNoCrop finishes without adding
        // a fragment.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resizeFitsWidthThenHeightElseWidensToScreen() throws Exception {
        NextActivity editor = open(64, 48);
        // 320x470 screen: the height bound is 470 - 80 = 390.
        Bitmap wide = editor.resize(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
        // 1000 by 500 is fitted to the width: the height follows the ratio, 500 * 320 / 1000 =
        // 160.
        assertEquals(320, wide.getWidth());
        assertEquals(160, wide.getHeight());
        Bitmap tall = editor.resize(Bitmap.createBitmap(200, 780, Bitmap.Config.ARGB_8888));
        // At width 320, 200 by 780 would be 1248 tall, past the 390 bound, so it is fitted to the
        // height instead: 200 * 390 / 780 = 100.
        assertEquals(100, tall.getWidth());
        assertEquals(390, tall.getHeight());
        Bitmap small = editor.resize(Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888));
        // 160 by 100 fits both bounds and is widened to the screen: 100 * 320 / 160 = 200.
        assertEquals(320, small.getWidth());
        assertEquals(200, small.getHeight());
    }

    @Test
    public void backgroundThumbnailPutsItsBackgroundBehindPhoto() throws Exception {
        NextActivity editor = open(640, 480);
        editor.backgroundclick.performClick();
        assertEquals(View.VISIBLE, editor.backgroundhorizontal.getVisibility());
        // Thumbnails are 0-based and resource names are 1-based, so thumbnail 3 shows big4 and
        // thumbnail 10 shows big11.
        editor.background[3].performClick();
        settle();
        assertEquals(decoded(editor.image, R.drawable.big4, 0, 0), shown(editor.backgroundimage).getPixel(0, 0));
        editor.background[10].performClick();
        settle();
        assertEquals(decoded(editor.image, R.drawable.big11, 0, 0), shown(editor.backgroundimage).getPixel(0, 0));
    }

    @Test
    public void framesCoverPhotoAndFirstTakesFrameAway() throws Exception {
        NextActivity editor = open(640, 480);
        editor.frame.performClick();
        assertEquals(View.VISIBLE, editor.framehorizontal.getVisibility());
        // Opening the frame strip closes the background strip.
        assertEquals(View.GONE, editor.backgroundhorizontal.getVisibility());
        editor.frameset[2].performClick();
        settle();
        assertEquals(View.VISIBLE, editor.frameimage.getVisibility());
        Bitmap shot = snapshot(editor.relativemain);
        // At 1,1 the frame's own pixel shows over the photo. At 60,100 the first quarter still
        // shows through.
        assertEquals(decoded(editor.image, R.drawable.frame2, 0, 0), shot.getPixel(1, 1));
        assertEquals(QUARTERS[0], shot.getPixel(60, 100));
        editor.frameset[0].performClick();
        // Frame 0 takes the frame away, and the area's corner goes back to white.
        assertEquals(View.GONE, editor.frameimage.getVisibility());
        assertEquals(Color.WHITE, snapshot(editor.relativemain).getPixel(1, 1));
    }

    /** Keeps each RenderScript context that the app makes. */
    @Implements(RenderScript.class)
    public static class Contexts extends ShadowRenderScript {
        /**
         * Static, so the test that uses it clears it first. Every context the app creates is
         * appended here.
         */
        static final List<RenderScript> made = new ArrayList<>();

        @Implementation
        protected static RenderScript internalCreate(Context context, int sdkVersion, RenderScript.ContextType type, int flags) {
            // Delegates to Robolectric's own shadow so the context works as usual; this class only
            // adds the record.
            RenderScript created = ShadowRenderScript.internalCreate(context, sdkVersion, type, flags);
            made.add(created);
            return created;
        }
    }

    @Test
    @Config(shadows = Contexts.class)
    public void squareShadowAndOverlay() throws Exception {
        Contexts.made.clear();
        NextActivity editor = open(640, 480);
        editor.square.performClick();
        settle();
        Bitmap back = shown(editor.backgroundimage);
        // The background is a tenth of the 640 by 480 photo on each side.
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());
        int mixed = back.getPixel(31, 12); // where the first two quarters meet
        // Red held away from both ends shows that the two quarters' colours were mixed at their
        // border.
        assertTrue(Integer.toHexString(mixed), Color.red(mixed) < 0xC0 && Color.red(mixed) > 0x30);
        assertEquals(50, ((RelativeLayout.LayoutParams) editor.image.getLayoutParams()).leftMargin);
        // A drag from 10,10 to 40,30 adds the raw-coordinate step of 30 and 20 to the overlay's
        // translation.
        assertTrue(drag(editor.overlaylayout, 10, 10, 40, 30));
        assertEquals(30, editor.overlaylayout.getTranslationX(), 0.01);
        assertEquals(20, editor.overlaylayout.getTranslationY(), 0.01);
        touch(editor.overlaylayout, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at index 1. The start distance is 50 px, between 100,100 and
        // 150,100, and the start scale is 1.
        touch(editor.overlaylayout, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100);
        touch(editor.overlaylayout, MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
        // The fingers are now 100 px apart, so the scale is 1 * 100 / 50 = 2.
        assertEquals(2, editor.overlaylayout.getScaleX(), 0.01);

        editor.shadow.performClick();
        settle();
        Bitmap halo = shown(editor.image);
        // The shadow picture is larger than the 320 by 240 photo. The test takes the padding as
        // equal on every side, which gives inset.
        assertTrue(halo.getWidth() > 320 && halo.getHeight() > 240);
        int inset = (halo.getWidth() - 320) / 2;
        assertEquals(QUARTERS[0], halo.getPixel(inset + 10, inset + 10));
        // The alpha 2 px outside the photo is partial, so the edge fades rather than being either
        // empty or solid.
        int edge = Color.alpha(halo.getPixel(inset - 2, halo.getHeight() / 2));
        assertTrue("halo alpha " + edge, edge > 0 && edge < 255);

        editor.overlay.performClick();
        settle();
        // Overlay shows four copies, each holding the very same photo bitmap object.
        for (ImageView copy : new ImageView[]{editor.image1, editor.image2, editor.image3, editor.image4}) {
            assertEquals(View.VISIBLE, copy.getVisibility());
            assertSame(editor.photo, shown(copy));
        }
        // Each of the three blurs destroyed its own context.
        assertEquals(4, Contexts.made.size());
        // The activity's own context mRs must still be alive, and every other recorded context
        // must be destroyed.
        for (RenderScript context : Contexts.made)
            assertEquals(context != editor.mRs, ((ShadowRenderScript) Shadow.extract(context)).isDestroyed());
    }

    @Test
    public void filtersRecolourPhotoAndOriginalRestoresIt() throws Exception {
        NextActivity editor = open(640, 480);
        editor.filterclick.performClick();
        assertEquals(View.VISIBLE, editor.filterhorizontal.getVisibility());
        int yellow = editor.getResources().getColor(R.color.yellow);
        editor.layoutfilter[5].performClick(); // vintage: sepia
        Bitmap sepia = filtered(editor);
        // Only the tapped filter's cell is highlighted yellow; each of the other ten has
        // background colour 0.
        for (int i = 0; i < 11; i++)
            assertEquals(i == 5 ? yellow : 0, ((ColorDrawable) editor.layoutfilter[i].getBackground()).getColor());
        int grey = sepia.getPixel(240, 180);
        // At 240,180, in the bottom-right quarter, red must exceed green and green must exceed
        // blue, each by more than 10.
        assertTrue(Integer.toHexString(grey), Color.red(grey) > Color.green(grey) + 10 && Color.green(grey) > Color.blue(grey) + 10);
        editor.layoutfilter[7].performClick(); // blue crush
        int blue = filtered(editor).getPixel(240, 180);
        assertTrue(Integer.toHexString(blue), Color.blue(blue) > 150 && Color.red(blue) < 100);
        editor.layoutfilter[0].performClick();
        // Filter 0 puts back photo1 itself, checked by identity.
        assertSame(editor.photo1, shown(editor.image));
        editor.filterclick.performClick();
        assertEquals(View.GONE, editor.filterhorizontal.getVisibility());
    }

    /** Waits for the filter task and returns the picture it shows. */
    static Bitmap filtered(NextActivity editor) throws InterruptedException {
        // Polls up to 500 times, each a 10 ms real sleep followed by a main-looper idle, for about
        // five seconds, until the shown bitmap is a different object.
        Bitmap before = shown(editor.image);
        for (int i = 0; i < 500 && shown(editor.image) == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the shown bitmap never changed within that time.
        assertNotSame(before, shown(editor.image));
        return shown(editor.image);
    }

    @Test
    public void filterReachesOverlayCopies() throws Exception {
        NextActivity editor = open(640, 480);
        editor.overlay.performClick();
        editor.shadow.performClick();
        settle();
        editor.layoutfilter[8].performClick();
        Bitmap instant = filtered(editor);
        settle();
        Bitmap copy = shown(editor.image1);
        // The copies carry the shadow's padding, so they are wider than the filtered photo. inset
        // lines the two up, and matching pixels show that the filter reached the copies.
        assertTrue(copy.getWidth() > instant.getWidth());
        int inset = (copy.getWidth() - instant.getWidth()) / 2;
        assertEquals(instant.getPixel(10, 10), copy.getPixel(inset + 10, inset + 10));
        // The filter did change that pixel away from the first quarter's colour.
        assertNotEquals(QUARTERS[0], instant.getPixel(10, 10));
    }

    @Test
    public void textPanelStylesTypedText() throws Exception {
        NextActivity editor = open(640, 480);
        editor.textclick.performClick();
        assertEquals(View.VISIBLE, editor.texteffectlayout.getVisibility());
        editor.text.setText("Hello");
        // Progress 1100 falls in the band that colourBarsFollowTheirSevenBands maps to 255, 0, 76.
        slide(editor.seekbarcolor, 1100);
        assertEquals(Color.rgb(255, 0, 76), editor.text.getCurrentTextColor());
        slide(editor.seekbarstyle, 6);
        assertSame(editor.style1[6], editor.text.getTypeface());
        // Style 6 sets typeface style1[6], which differs from style1[5], so neighbouring steps
        // give different faces.
        assertNotSame(editor.style1[5], editor.style1[6]);
        slide(editor.seekbartextsize, 40);
        // Progress maps one to one onto the text size the view reports.
        assertEquals(40, editor.text.getTextSize(), 0.01);
        slide(editor.seekbartransparency, 3);
        // Transparency progress is in tenths of alpha, so 3 gives 0.3.
        assertEquals(0.3f, editor.text.getAlpha(), 0.001);
        assertEquals("Hello", editor.text.getText().toString());
        editor.textclick.performClick();
        assertEquals(View.GONE, editor.texteffectlayout.getVisibility());
    }

    @Test
    public void borderPanelShapesTextBoxAndBoxDrags() throws Exception {
        NextActivity editor = open(640, 480);
        editor.textclick.performClick();
        editor.borderclick.performClick();
        // Opening the border panel hides the text panel.
        assertEquals(View.GONE, editor.texteffectlayout.getVisibility());
        assertEquals(View.VISIBLE, editor.layouteffectlayout.getVisibility());
        slide(editor.layoutcolor, 600);
        assertEquals(Color.argb(255, 0, 255, 88), ((ColorDrawable) editor.textlayout.getBackground()).getColor());
        slide(editor.layouttransparency, 100);
        // Transparency progress sets the background's alpha directly, here 100 of 255, and keeps
        // its RGB.
        assertEquals(Color.argb(100, 0, 255, 88), ((ColorDrawable) editor.textlayout.getBackground()).getColor());
        slide(editor.layoutmargin, 30);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editor.textlayout.getLayoutParams();
        assertEquals(30, lp.leftMargin);
        // Margin progress is applied to the left and right margins alike.
        assertEquals(30, lp.rightMargin);
        slide(editor.layoutrotation, 90);
        assertEquals(90, editor.textlayout.getRotation(), 0.01);
        // A drag from 2,2 to 22,12 moves the box by 20 and 10, the raw-coordinate step, even with
        // the box turned 90 degrees.
        assertTrue(drag(editor.textlayout, 2, 2, 22, 12));
        assertEquals(20, editor.textlayout.getTranslationX(), 0.01);
        assertEquals(10, editor.textlayout.getTranslationY(), 0.01);
        editor.borderclick.performClick();
        assertEquals(View.GONE, editor.layouteffectlayout.getVisibility());
    }

    @Test
    public void colourBarsFollowTheirSevenBands() throws Exception {
        NextActivity editor = open(64, 48);
        // Each row holds a progress and the colour it must give, one row per band. Both colour
        // bars must follow the same mapping.
        int[][] bands = {{100, 0, 0, 100}, {300, 0, 44, 211}, {600, 0, 255, 88}, {900, 132, 123, 123},
                {1100, 255, 0, 76}, {1400, 255, 120, 135}, {1700, 255, 255, 164}};
        for (int[] band : bands) {
            slide(editor.seekbarcolor, band[0]);
            slide(editor.layoutcolor, band[0]);
            int colour = Color.rgb(band[1], band[2], band[3]);
            assertEquals(colour, editor.text.getCurrentTextColor());
            assertEquals(colour, ((ColorDrawable) editor.textlayout.getBackground()).getColor());
        }
        // Only the user's drags recolour.
        editor.seekbarcolor.setProgress(100);
        // The colour stays at the last slide's band, 255, 255, 164.
        assertEquals(Color.rgb(255, 255, 164), editor.text.getCurrentTextColor());
    }

    @Test
    public void stickersAddMoveResizeRotateAndDelete() throws Exception {
        NextActivity editor = open(640, 480);
        // pickSticker returns the newest child of frameLayout, which here is the sticker just
        // added.
        assertEquals(StickerView.class, pickSticker(editor, 5, Activity.RESULT_OK).getClass());
        StickerView first = (StickerView) editor.frameLayout.getChildAt(0);
        // Grid index 5 is resource bigsticker6. 24,24 is the centre of the 48 px bitmap.
        int colour = decoded(first, R.mipmap.bigsticker6, 24, 24);
        // 48 px sticker, centred in the 320 px square: 136..184.
        assertEquals(colour, snapshot(first).getPixel(160, 160));
        // Dragging from 160,160 to 200,180 moves the sticker 40 right and 20 down, so it now spans
        // 176 to 224 by 156 to 204.
        assertTrue(drag(first, 160, 160, 200, 180));
        // 140,140 is now off the sticker, so the DOWN is refused.
        assertFalse(touch(first, MotionEvent.ACTION_DOWN, 140, 140));
        assertEquals(colour, snapshot(first).getPixel(200, 180));
        int handle = decoded(first, R.drawable.sticker_delete, 12, 12);
        // After its first touch the sticker is in edit, so the snapshot at its top-left corner,
        // 176,156, must match the delete handle's pixel 12,12.
        assertEquals(handle, snapshot(first).getPixel(176, 156));

        pickSticker(editor, 0, Activity.RESULT_OK);
        assertEquals(2, editor.frameLayout.getChildCount());
        // Adding a second sticker takes the first out of edit, so its handle is gone. The new
        // sticker, at 136 to 184, shows its handle at 136,136.
        assertNotEquals(handle, snapshot(first).getPixel(176, 156));
        assertEquals(handle, snapshot(editor.frameLayout.getChildAt(1)).getPixel(136, 136));
        pickSticker(editor, 1, Activity.RESULT_CANCELED);
        // A cancelled picker adds nothing.
        assertEquals(2, editor.frameLayout.getChildCount());

        // Touching the first makes it the one in edit; its resize handle then doubles it, and
        // turns it a quarter round, which brings its delete handle to the top right.
        assertTrue(drag(first, 200, 180, 200, 180));
        // The resize handle sits at 224,204 and the centre at 200,180. Moving the handle to
        // 248,228 doubles the distance on the same bearing, giving scale 2 with no turn, so the
        // sticker spans 152 to 248 by 132 to 228.
        assertTrue(drag(first, 224, 204, 248, 228));
        // 200,135 lies just inside the doubled sticker's top edge at 132, so the body takes the
        // touch.
        assertTrue(touch(first, MotionEvent.ACTION_DOWN, 200, 135));
        // The handle moves from 248,228 to 152,228: the distance from 200,180 stays the same and
        // the bearing goes from 45 to 135 degrees. That 90 degree turn carries the old top-left
        // corner, 152,132, to 248,132.
        assertTrue(drag(first, 248, 228, 152, 228));
        // A DOWN at 248,132 lands on the delete handle, and onDeleteClick removes the sticker.
        touch(first, MotionEvent.ACTION_DOWN, 248, 132);
        assertEquals(1, editor.frameLayout.getChildCount());
        assertNull(first.getParent());
    }

    /** Taps Sticker, then the sticker at index in StickerLayout, or leaves it with resultCode. */
    View pickSticker(NextActivity editor, int index, int resultCode) {
        editor.stickerclick.performClick();
        // The sticker tap has started StickerLayout for a result from the launcher activity that
        // hosts the editor.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Built by hand, because Robolectric does not launch started activities on its own.
        StickerLayout picker = Robolectric.buildActivity(StickerLayout.class, started.intent).setup().get();
        if (resultCode == Activity.RESULT_OK) {
            // StickerLayout's whole content is the GridView, the first child of the content frame.
            GridView grid = (GridView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            // Item id equals position, which matches the adapter's getItemId.
            grid.performItemClick(grid.getChildAt(index), index, index);
        } else {
            picker.onBackPressed();
        }
        assertTrue(picker.isFinishing());
        assertEquals(resultCode, shadowOf(picker).getResultCode());
        // Routes the picker's result back, as the system would, so the app's result handling runs.
        shadowOf(activity).receiveResult(started.intent, resultCode, shadowOf(picker).getResultIntent());
        settle();
        return editor.frameLayout.getChildAt(editor.frameLayout.getChildCount() - 1);
    }

    @Test
    public void correctSavesSquareAreaAndShowsIt() throws Exception {
        NextActivity editor = open(640, 480);
        editor.layoutfilter[5].performClick();
        filtered(editor);
        editor.correct.performClick();
        settle();
        // The save lands in an Images folder under external storage, and exactly one file there
        // means exactly one save.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Images").listFiles();
        assertEquals(1, saved.length);
        // The saved path was passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // What is saved is the whole 320 by 320 square area, not just the 320 by 240 photo.
        assertEquals(320, picture.getWidth());
        assertEquals(320, picture.getHeight());
        // After saving, ImageFramgent replaces the editor in the content area.
        ImageFramgent shownAfter = (ImageFramgent) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(320, shown((ImageView) ((android.view.ViewGroup) shownAfter.getView()).getChildAt(0)).getWidth());
        // Back pops the saved-picture screen off the back stack and returns to the same editor
        // instance without leaving the activity.
        activity.onBackPressed();
        settle();
        assertSame(editor, activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertFalse(activity.isFinishing());
        // Filters still work on the returned editor.
        editor.layoutfilter[7].performClick();
        assertNotEquals(QUARTERS[3], filtered(editor).getPixel(240, 180));
    }

    @Test
    public void backLeavesEditor() throws Exception {
        NextActivity editor = open(640, 480);
        // The editor's own back button finishes the activity.
        editor.back.performClick();
        assertTrue(activity.isFinishing());
    }
}
