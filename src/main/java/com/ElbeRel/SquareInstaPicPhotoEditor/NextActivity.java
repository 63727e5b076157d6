/*
 * Loads a picked photo, fits it to the screen and lets the user build a square picture around it
 * from blurred or pattern backgrounds, frames, stickers, a movable text block, a shadow mode, a
 * four-copy overlay mode and colour-lookup filters. onCreateView decodes the file named by the
 * "path" argument into photo and keeps photo1 as the base that every filter and blur reads. It
 * also wires every button; temp holds the latest shadowed copy. A filter tap sets mFilter and runs
 * Background on the shared RenderScript context mRs, and its onPostExecute reapplies overlay and
 * shadow when checkoverlay or checkshadow is set. The tick button snapshots relativemain, saves it
 * through ImageUtility and passes the saved path to the next fragment; onDestroy releases mRs.
 */
package com.ElbeRel.SquareInstaPicPhotoEditor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsic3DLUT;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ElbeRel.SquareInstaPicPhotoEditor.model.ImageUtility;
import com.ElbeRel.SquareInstaPicPhotoEditor.model.MultiTouchListener;
import com.ElbeRel.SquareInstaPicPhotoEditor.model.MultiTouchListener2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Acts as the click listener for the 25 background and 11 frame thumbnails, which onCreateView
 * registers with this; onClick tells them apart by view id.
 */
public class NextActivity extends Fragment implements OnClickListener {
    /**
     * Input and output of the latest Background run; each run assigns both again, and mBitmap is
     * always set to photo1.
     */
    Bitmap mBitmap, mOutputBitmap;
    Bitmap photoback;
    /**
     * One RenderScript context for the fragment. It is created in onCreateView, used by every
     * Background run and by mScriptlut, and destroyed in onDestroy; blur makes its own context
     * instead.
     */
    RenderScript mRs;
    LinearLayout stickerclick;
    /**
     * RenderScript buffers for the filter: the photo going in, the filtered pixels coming out, and
     * the three-dimensional lookup cube. Each Background run replaces all three.
     */
    Allocation mAllocIn, mAllocOut, mAllocCube;
    Bitmap mLutBitmap;
    /**
     * Made on the first filter run and then reused, so it stays tied to mRs; a fresh lookup table
     * is set on it before every run.
     */
    ScriptIntrinsic3DLUT mScriptlut;
    public static int position1 = 0;
    /**
     * Built in onCreateView with the light device theme and shown by asyncsave while a snapshot is
     * written.
     */
    ProgressDialog progress;
    RelativeLayout textlayout,relativemain,frameLayout;
    private View mAddSticker;
    /**
     * Stickers in the order they were added; onTop moves one to the end and onDeleteClick removes
     * it. Only this list changes order, not the children of frameLayout.
     */
    private ArrayList<View> mViews;
    /**
     * Eleven filter thumbnails. Index 0 restores the unfiltered photo, and indices 1 to 10 set
     * mFilter to 0 to 9; after any tap only the tapped one is highlighted yellow.
     */
    RelativeLayout[] layoutfilter;
    /**
     * The sticker in edit mode, or null until the first sticker is added; a touch on relativemain
     * takes it out of edit mode.
     */
    private StickerView mCurrentView;
    static int positionsticker;
    HorizontalScrollView filterhorizontal;
    LinearLayout layouteffectlayout,texteffectlayout,textclick,borderclick,filterclick;
    SeekBar seekbarcolor, seekbartextsize, seekbarstyle, seekbartransparency, layoutcolor, layoutmargin, layoutrotation, layouttransparency;
    /**
     * Background colour of the text block, shared by the layoutcolor and layouttransparency
     * listeners so that each keeps the other's part. alpha1 starts at 255, matching
     * layouttransparency's starting progress.
     */
    int r1 = 0, g1 = 0, b1 = 0, alpha1 = 255;
    /**
     * Forty sticker drawables, indexed by the position passed to addStickerView.
     */
    public Integer[] mThumbIds = {
            R.mipmap.bigsticker1, R.mipmap.bigsticker2, R.mipmap.bigsticker3,
            R.mipmap.bigsticker4, R.mipmap.bigsticker5, R.mipmap.bigsticker6,
            R.mipmap.bigsticker7, R.mipmap.bigsticker8, R.mipmap.bigsticker9,
            R.mipmap.bigsticker10, R.mipmap.bigsticker11, R.mipmap.bigsticker12,
            R.mipmap.bigsticker13, R.mipmap.bigsticker14, R.mipmap.bigsticker15,
            R.mipmap.bigsticker16, R.mipmap.bigsticker17, R.mipmap.bigsticker18,
            R.mipmap.bigsticker19, R.mipmap.bigsticker20, R.mipmap.bigsticker21,
            R.mipmap.bigsticker22, R.mipmap.bigsticker23, R.mipmap.bigsticker24,
            R.mipmap.bigsticker25, R.mipmap.bigsticker26, R.mipmap.bigsticker27,
            R.mipmap.bigsticker28, R.mipmap.bigsticker29, R.mipmap.bigsticker30,
            R.mipmap.bigsticker31, R.mipmap.bigsticker32, R.mipmap.bigsticker33,
            R.mipmap.bigsticker34, R.mipmap.bigsticker35, R.mipmap.bigsticker36,
            R.mipmap.bigsticker37, R.mipmap.bigsticker38, R.mipmap.bigsticker39,
            R.mipmap.bigsticker40};
    /**
     * Screen size in pixels, filled from the display metrics in onCreateView; the inSampleSize
     * loop and resize read these, so they must be set first.
     */
    int width, height;
    LinearLayout frame;
    /**
     * Ten typefaces loaded by textstyle; seekbarstyle's progress 0 to 9 indexes them directly.
     */
    Typeface style1[];
    LinearLayout backgroundclick;
    ImageUtility imageUtility;
    ImageView image1, image2, image3, image4;
    /**
     * Index into mLut3D for the next Background run. Each filter tap sets it just before execute,
     * because Background takes no parameters.
     */
    int mFilter = 0;
    RelativeLayout overlaylayout;
    private static final float BITMAP_SCALE = 0.2f;
    /**
     * The largest radius ScriptIntrinsicBlur accepts.
     */
    private static final float BLUR_RADIUS = 25f;

    /**
     * Ten lookup-table images, one per mFilter value 0 to 9. Background reads each one as w / h
     * square tiles of h by h pixels in a row, one tile per blue level, so a 1024x32 image gives a
     * 32-level cube.
     */
    int[] mLut3D = new int[]{R.drawable.peach, R.drawable.lut_x_process, R.drawable.dacho, R.drawable.ceremony, R.drawable.lut_vintage, R.drawable.lut_bleach, R.drawable.lut_blue_crush, R.drawable.lut_bw_contrast, R.drawable.lut_instant, R.drawable.lut_punch};
    /**
     * The buttons frame2 to frame11 load indices 0 to 9; frame1 hides frameimage instead of
     * loading one.
     */
    int[] frameA = new int[]{R.drawable.frame1, R.drawable.frame2, R.drawable.frame3, R.drawable.frame4, R.drawable.frame5, R.drawable.frame6, R.drawable.frame7, R.drawable.frame8, R.drawable.frame9, R.drawable.frame10, R.drawable.frame1};
    /**
     * Twenty-five backgrounds. Index i matches the thumbnail stored in background[i] and the
     * onClick case whose id number is i + 1.
     */
    int[] background1 = new int[]{R.drawable.big1, R.drawable.big2, R.drawable.big3, R.drawable.big4, R.drawable.big5, R.drawable.big6, R.drawable.big7, R.drawable.big8, R.drawable.big9, R.drawable.big10, R.drawable.big11, R.drawable.big12, R.drawable.big13, R.drawable.big14, R.drawable.big15, R.drawable.big16, R.drawable.big17, R.drawable.big18, R.drawable.big19, R.drawable.big20, R.drawable.big21, R.drawable.big22, R.drawable.big23, R.drawable.big24, R.drawable.big25};
    ImageView[] background = new ImageView[25];
    /**
     * photo is what image shows, filtered or shadowed. photo1 is the base that filters, blurs and
     * the unfiltered option read, and temp is the latest shadowed copy. frames and picture hold
     * the last chosen frame and background.
     */
    Bitmap picture, photo, photo1, frames, temp;
    View view;
    ImageView image, correct, backgroundimage, frameimage, back;
    EditText text;

    /**
     * Eleven frame thumbnails, one per frame case in onClick.
     */
    ImageView[] frameset = new ImageView[11];
    /**
     * For the three toggle panels, true means the panel is hidden and the next click opens it.
     * checkshadow and checkoverlay record whether shadow and overlay modes were turned on.
     */
    boolean filtercheck = true, texteffect = true, layouteffect = true, checkshadow = false, checkoverlay = false;
    RelativeLayout parentlayout;
    HorizontalScrollView backgroundhorizontal, framehorizontal;
    LinearLayout square,
            shadow, overlay;

    /**
     * Runs on the UI thread and decodes the chosen drawable again on every tap. A background id
     * loads background1 at one less than its number and animates it into backgroundimage; an id
     * not listed matches no case and nothing happens.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.background1:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[0]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background2:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[1]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background3:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[2]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background4:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[3]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background5:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[4]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background6:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[5]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background7:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[6]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background8:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[7]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background9:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[8]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background10:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[9]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background11:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[10]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background12:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[11]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background13:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[12]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background14:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[13]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background15:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[14]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background16:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[15]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background17:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[16]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background18:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[17]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background19:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[18]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background20:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[19]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background21:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[20]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background22:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[21]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background23:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[22]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background24:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[23]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;
            case R.id.background25:
                photoback = picture = BitmapFactory.decodeResource(getResources(), background1[24]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, picture);
                break;

            // Hides the frame without clearing frames, so the last frame bitmap stays referenced
            // until another one is chosen.
            case R.id.frame1:
                frameimage.setVisibility(View.GONE);
                break;
            case R.id.frame2:
                // Made visible first, since frame1 may have hidden it and the new frame would
                // otherwise not show.
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[0]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame3:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[1]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame4:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[2]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame5:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[3]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame6:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[4]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame7:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[5]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame8:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[6]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame9:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[7]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame10:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[8]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
            case R.id.frame11:
                frameimage.setVisibility(View.VISIBLE);
                frames = BitmapFactory.decodeResource(getResources(), frameA[9]);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), frameimage, frames);
                break;
        }

    }

    /**
     * Downscales to BITMAP_SCALE (20%) before blurring, so the work runs on a small image and the
     * result stays that small: 1080x810 becomes 216x162. ScriptIntrinsicBlur accepts radii above 0
     * up to BLUR_RADIUS and needs API 17.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blur(Context ctx, Bitmap image, float radius) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        // Filtering is off, so pixels are picked rather than averaged while shrinking; the blur
        // that follows smooths the result.
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // A copy of the scaled input with the same size and configuration, so both allocations
        // match. Its pixels are overwritten by the blur.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        // A context of its own for each call, separate from mRs and destroyed before the method
        // returns.
        RenderScript rs = RenderScript.create(ctx);
        // Works on four 8-bit channels per pixel, the layout of ARGB_8888 bitmaps.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        // Blurs every cell of tmpIn into tmpOut; the copy back then moves the pixels into
        // outputBitmap.
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // Destroying the context also frees the script and allocations made with it.
        rs.destroy();

        return outputBitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mRs is still null when onCreateView returned early on an undecodable file, hence the
        // check.
        if (mRs != null) {
            mRs.destroy();
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached here; the fragment manager adds the returned view to container.
        view = inflater.inflate(R.layout.nextactivity, container, false);
        overlaylayout = view.findViewById(R.id.overlaylayout);
        // Kept for the tick button, which saves through it and then calls updateGallery.
        imageUtility = ImageUtility.getInstance();

        image1 = view.findViewById(R.id.image1);
        image2 = view.findViewById(R.id.image2);
        image3 = view.findViewById(R.id.image3);
        image4 = view.findViewById(R.id.image4);

        frameLayout = view.findViewById(R.id.frameLayout);
        mViews = new ArrayList<>();
        frameimage = view.findViewById(R.id.frameimage);
        backgroundhorizontal = view.findViewById(R.id.backgroundhorizontal);
        framehorizontal = view.findViewById(R.id.framehorizontal);
        image = view.findViewById(R.id.image);
        backgroundimage = view.findViewById(R.id.backgroundimage);
        relativemain = view.findViewById(R.id.mainlayout);
        stickerclick = view.findViewById(R.id.stickerclick);
        textclick = view.findViewById(R.id.textclick);
        borderclick = view.findViewById(R.id.borderclick);
        filterclick = view.findViewById(R.id.filterclick);
        progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        back = view.findViewById(R.id.back);
        textlayout = view.findViewById(R.id.textlayout);
        // The text block is moved with MultiTouchListener2, which is given the main image view.
        textlayout.setOnTouchListener(new MultiTouchListener2(image));
        layouteffectlayout = view.findViewById(R.id.layouteffectlayout);
        texteffectlayout = view.findViewById(R.id.texteffectlayout);
        filterhorizontal = view.findViewById(R.id.filterhorizontal);
        text = view.findViewById(R.id.text);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Must come before the photo is decoded, because the inSampleSize loop and resize both
        // read width and height.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        parentlayout = view.findViewById(R.id.parentlayout);
        correct = view.findViewById(R.id.correct);
        // Order matters. texteffectseekbars finds the seek bars and attaches their listeners, and
        // textstyle then sets progress on two of them, which needs both steps done.
        texteffectseekbars();
        layouteffectseekbars();
        textstyle();
        filtercheck();

        // The caller must supply arguments that hold a "path" string.
        String path = getArguments().getString("path");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The bounds come first: halving while the photo stays wider than the screen saves memory
        // and leaves resize's result as it was. A file that doesn't decode leaves, as a cancelled
        // pick does.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: for a 4000-pixel-wide photo on a 1080-pixel screen, 4000 / 2 = 2000 > 1080
        // gives 2, then 4000 / 4 = 1000 stops the loop. The photo is decoded at about 2000 wide.
        while (options.outWidth / (options.inSampleSize * 2) > width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            getActivity().finish();
            return view;
        }
        // All three start as the same resized bitmap, so the first shadow tap sees temp equal to
        // photo1 and builds a shadow.
        photo = resize(decoded);
        photo1 = photo;
        temp = photo;
        image.setImageBitmap(photo);
        // Setting the height to the screen width makes the editing area square, width by width
        // pixels, and the tick button snapshots that area.
        relativemain.getLayoutParams().height = width;

        // The shared RenderScript context for Background. It is created before the view is
        // returned, so it exists before any filter button can be tapped. A view made again after
        // back keeps it, as mScriptlut was made with it; onDestroy destroys it.
        if (mRs == null) {
            mRs = RenderScript.create(getActivity());
        }


        // Any touch on the editing area ends sticker editing. Returning false leaves the event
        // unconsumed, so other handling still runs.
        relativemain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mCurrentView != null) {
                    mCurrentView.setInEdit(false);
                }
                return false;
            }
        });

        // Square mode: the background becomes photo1 blurred at radius 15, the photo is inset, and
        // overlaylayout becomes movable. The blur is computed on the UI thread and ignores any
        // filter, since it reads photo1.
        square = view.findViewById(R.id.Square);
        square.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, blur(getActivity(), photo1, 15));

                RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, so the inset is 50 pixels on every screen density.
                lp.setMargins(50, 50, 50, 50);
                image.setLayoutParams(lp);
                // A new listener replaces whatever listener overlaylayout had before; shadow and
                // overlay do the same.
                overlaylayout.setOnTouchListener(new MultiTouchListener());
            }
        });

        shadow = view.findViewById(R.id.shadow);
        shadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkshadow = true;
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, blur(getActivity(), photo1, 15));
                RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(50, 50, 50, 50);
                image.setLayoutParams(lp);
                overlaylayout.setOnTouchListener(new MultiTouchListener());
                // photo is already the shadowed one after an earlier tap: it keeps that shadow.
                if (photo == temp && temp != photo1) {
                    return;
                }
                // An OUTER blur of radius 6 keeps only the soft halo outside the opaque shape.
                // extractAlpha turns it into an alpha-only bitmap and reports in offsetXY where
                // that bitmap's corner sits relative to the photo.
                BlurMaskFilter blurFilter = new BlurMaskFilter(6f, BlurMaskFilter.Blur.OUTER);
                final Paint shadowPaint = new Paint();
                shadowPaint.setMaskFilter(blurFilter);

                int[] offsetXY = new int[2];
                Bitmap shadowImage = photo.extractAlpha(shadowPaint, offsetXY);
                // The alpha-only bitmap is copied to a mutable ARGB_8888 one so a Canvas can draw
                // the photo on top of the halo.
                Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);


                // setPremultiplied exists only from API 19, so older versions skip this step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (!shadowImage32.isPremultiplied()) {
                        shadowImage32.setPremultiplied(true);
                    }
                }
                Canvas c = new Canvas(shadowImage32);
                // Drawing at the negated offset puts the photo back inside its halo: if offsetXY
                // is (-6, -6), the photo lands at (6, 6).
                c.drawBitmap(photo, -offsetXY[0], -offsetXY[1], null);
                // From here photo is the shadowed copy, so temp equals photo and a second tap
                // returns early; a later filter tap starts again from photo1.
                temp = shadowImage32;
                photo = shadowImage32;
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image, temp);
                // The four copies change only once overlay mode has been turned on.
                if (checkoverlay == true) {
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image1, temp);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image2, temp);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image3, temp);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image4, temp);

                }
            }
        });
        overlay = view.findViewById(R.id.overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like checkshadow, checkoverlay stays true once set, so later filters and shadows
                // keep updating the four copies.
                checkoverlay = true;
                overlaylayout.setOnTouchListener(new MultiTouchListener());
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), backgroundimage, blur(getActivity(), photo1, 15));
                RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(50, 50, 50, 50);
                image.setLayoutParams(lp);
                image1.setVisibility(View.VISIBLE);
                image2.setVisibility(View.VISIBLE);
                image3.setVisibility(View.VISIBLE);
                image4.setVisibility(View.VISIBLE);
                // The copies show photo as it is now, already filtered or shadowed if those were
                // applied.
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image1, photo);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image2, photo);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image3, photo);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image4, photo);
            }
        });
        backgroundclick = view.findViewById(R.id.background);
        backgroundclick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each panel button shows its own panel and hides the rest, but leaves the three
                // toggle flags as they were.
                layouteffectlayout.setVisibility(View.GONE);
                texteffectlayout.setVisibility(View.GONE);
                backgroundhorizontal.setVisibility(View.VISIBLE);
                framehorizontal.setVisibility(View.GONE);
                filterhorizontal.setVisibility(View.GONE);
            }
        });
        frame = view.findViewById(R.id.framer);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layouteffectlayout.setVisibility(View.GONE);
                texteffectlayout.setVisibility(View.GONE);
                framehorizontal.setVisibility(View.VISIBLE);
                backgroundhorizontal.setVisibility(View.GONE);
                filterhorizontal.setVisibility(View.GONE);

            }
        });
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handled by the activity as a back press; nothing is saved.
                getActivity().onBackPressed();
            }
        });

        correct.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The copy is made before the cache is turned off, since turning it off releases
                // the cached bitmap.
                relativemain.setDrawingCacheEnabled(true);
                photo1 = Bitmap.createBitmap(relativemain.getDrawingCache());
                relativemain.setDrawingCacheEnabled(false);

                // The path returned by saveBitmap goes both to updateGallery and, under "filenew",
                // to the fragment that replaces this one.
                if (photo1 != null) {
                    String path = imageUtility.saveBitmap(photo1, "Images");
                    imageUtility.updateGallery(getActivity(), path);
                    Bundle bundle = new Bundle();
                    bundle.putString("filenew", path);
                    ((BaseActivity) getActivity()).replaceFragment(ImageFramgent.class.getName(), NextActivity.class.getName(), bundle);
                }
            }
        });


        parentlayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false, so touches on the parent are not consumed here.
                return false;
            }
        });
        stickerclick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes every panel and resets all three toggle flags, so each panel opens on its
                // next click. Request code 200 is the one onActivityResult handles.
                layouteffectlayout.setVisibility(View.GONE);
                framehorizontal.setVisibility(View.GONE);
                backgroundhorizontal.setVisibility(View.GONE);
                filterhorizontal.setVisibility(View.GONE);
                texteffectlayout.setVisibility(View.GONE);
                layouteffectlayout.setVisibility(View.GONE);
                layouteffect = true;
                texteffect = true;
                filtercheck = true;
                Intent intent = new Intent(getActivity(), StickerLayout.class);
                startActivityForResult(intent, 200);
            }
        });

        textclick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                framehorizontal.setVisibility(View.GONE);
                backgroundhorizontal.setVisibility(View.GONE);
                filterhorizontal.setVisibility(View.GONE);
                layouteffectlayout.setVisibility(View.GONE);
                filtercheck = true;
                layouteffect = true;
                // true means the panel is hidden, so the tap opens it. The other two flags are
                // reset because their panels were just hidden.
                if (texteffect == true) {
                    texteffectlayout.setVisibility(View.VISIBLE);
                    texteffect = false;
                } else {
                    texteffectlayout.setVisibility(View.GONE);
                    texteffect = true;
                }
            }
        });



        borderclick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                framehorizontal.setVisibility(View.GONE);
                texteffectlayout.setVisibility(View.GONE);
                backgroundhorizontal.setVisibility(View.GONE);
                filterhorizontal.setVisibility(View.GONE);
                filtercheck = true;
                texteffect = true;
                // Same toggle as the text panel, for the bars that set the text block's colour,
                // margin, rotation and transparency.
                if (layouteffect == true) {
                    layouteffectlayout.setVisibility(View.VISIBLE);
                    layouteffect = false;
                } else {
                    layouteffectlayout.setVisibility(View.GONE);
                    layouteffect = true;
                }
            }
        });

        filterclick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                framehorizontal.setVisibility(View.GONE);
                backgroundhorizontal.setVisibility(View.GONE);

                texteffectlayout.setVisibility(View.GONE);
                layouteffectlayout.setVisibility(View.GONE);
                layouteffect = true;
                texteffect = true;
                // Same toggle for the filter strip; the background and frame strips are hidden
                // without any flag.
                if (filtercheck == true) {
                    filterhorizontal.setVisibility(View.VISIBLE);
                    filtercheck = false;
                } else {
                    filterhorizontal.setVisibility(View.GONE);
                    filtercheck = true;
                }
            }

        });

        // background[i] shows the drawable background1[i], and onClick maps its id back to that
        // index.
        background[0] = view.findViewById(R.id.background1);
        background[1] = view.findViewById(R.id.background2);
        background[2] = view.findViewById(R.id.background3);
        background[3] = view.findViewById(R.id.background4);
        background[4] = view.findViewById(R.id.background5);
        background[5] = view.findViewById(R.id.background6);
        background[6] = view.findViewById(R.id.background7);
        background[7] = view.findViewById(R.id.background8);
        background[8] = view.findViewById(R.id.background9);
        background[9] = view.findViewById(R.id.background10);
        background[10] = view.findViewById(R.id.background11);
        background[11] = view.findViewById(R.id.background12);
        background[12] = view.findViewById(R.id.background13);
        background[13] = view.findViewById(R.id.background14);
        background[14] = view.findViewById(R.id.background15);
        background[15] = view.findViewById(R.id.background16);
        background[16] = view.findViewById(R.id.background17);
        background[17] = view.findViewById(R.id.background18);
        background[18] = view.findViewById(R.id.background19);
        background[19] = view.findViewById(R.id.background20);
        background[20] = view.findViewById(R.id.background21);
        background[21] = view.findViewById(R.id.background22);
        background[22] = view.findViewById(R.id.background23);
        background[23] = view.findViewById(R.id.background24);
        background[24] = view.findViewById(R.id.background25);
        // All 25 share this fragment's onClick, as do the 11 frames below.
        background[0].setOnClickListener(this);
        background[1].setOnClickListener(this);
        background[2].setOnClickListener(this);
        background[3].setOnClickListener(this);
        background[4].setOnClickListener(this);
        background[5].setOnClickListener(this);
        background[6].setOnClickListener(this);
        background[7].setOnClickListener(this);
        background[8].setOnClickListener(this);
        background[9].setOnClickListener(this);
        background[10].setOnClickListener(this);
        background[11].setOnClickListener(this);
        background[12].setOnClickListener(this);
        background[13].setOnClickListener(this);
        background[14].setOnClickListener(this);
        background[15].setOnClickListener(this);
        background[16].setOnClickListener(this);
        background[17].setOnClickListener(this);
        background[18].setOnClickListener(this);
        background[19].setOnClickListener(this);
        background[20].setOnClickListener(this);
        background[21].setOnClickListener(this);
        background[22].setOnClickListener(this);
        background[23].setOnClickListener(this);
        background[24].setOnClickListener(this);
        frameset[0] = view.findViewById(R.id.frame1);
        frameset[1] = view.findViewById(R.id.frame2);
        frameset[2] = view.findViewById(R.id.frame3);
        frameset[3] = view.findViewById(R.id.frame4);
        frameset[4] = view.findViewById(R.id.frame5);
        frameset[5] = view.findViewById(R.id.frame6);
        frameset[6] = view.findViewById(R.id.frame7);
        frameset[7] = view.findViewById(R.id.frame8);
        frameset[8] = view.findViewById(R.id.frame9);
        frameset[9] = view.findViewById(R.id.frame10);
        frameset[10] = view.findViewById(R.id.frame11);
        frameset[0].setOnClickListener(this);
        frameset[1].setOnClickListener(this);
        frameset[2].setOnClickListener(this);
        frameset[3].setOnClickListener(this);
        frameset[4].setOnClickListener(this);
        frameset[5].setOnClickListener(this);
        frameset[6].setOnClickListener(this);
        frameset[7].setOnClickListener(this);
        frameset[8].setOnClickListener(this);
        frameset[9].setOnClickListener(this);
        frameset[10].setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super is called only for those. Request 200
        // comes from the sticker button. The sticker index comes from the static positionsticker,
        // not from data.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 200:
                    // positionsticker must be 0..39 to index mThumbIds.
                    addStickerView(positionsticker);
                    break;

            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Adds the sticker mThumbIds[pos] over frameLayout, appends it to mViews and makes it the one
     * being edited. Its listener keeps mViews and frameLayout in step on delete and passes edit
     * mode between stickers.
     */
    private void addStickerView(int pos) {

        final StickerView stickerView = new StickerView(getActivity());
        stickerView.setImageResource(mThumbIds[pos]);
        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick() {
                mViews.remove(stickerView);
                // Removed from both places, so mViews never keeps a sticker that is no longer in
                // the layout.
                frameLayout.removeView(stickerView);
            }

            @Override
            public void onEdit(StickerView stickerView) {
                // mCurrentView is already set here, since setCurrentEdit ran when the first
                // sticker was added.
                mCurrentView.setInEdit(false);
                mCurrentView = stickerView;
                mCurrentView.setInEdit(true);
            }

            @Override
            public void onTop(StickerView stickerView) {
                int position = mViews.indexOf(stickerView);
                // A sticker that is already last needs no change. Example: [a, b, c] with onTop(a)
                // becomes [b, c, a].
                if (position == mViews.size() - 1) {
                    return;
                }
                View stickerTemp = mViews.remove(position);
                mViews.add(mViews.size(), stickerTemp);
            }
        });
        // MATCH_PARENT gives each sticker view the full size of frameLayout; stickers overlap in
        // the order they were added.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(stickerView, lp);
        mViews.add(stickerView);
        setCurrentEdit(stickerView);
    }

    /**
     * Only one sticker is in edit mode at a time: the previous one is switched off before the new
     * one is switched on.
     */
    private void setCurrentEdit(StickerView stickerView) {
        if (mCurrentView != null) {
            mCurrentView.setInEdit(false);
        }
        mCurrentView = stickerView;
        stickerView.setInEdit(true);
    }

    /**
     * Fits the bitmap to the screen while keeping its aspect ratio. A bitmap wider than the screen
     * is fitted to the width. Otherwise one that would be taller than height - 80 at the screen
     * width is fitted to that height. Otherwise it is scaled up to the screen width. Needs width
     * and height from the display metrics first, and a non-null bitmap. The int casts truncate.
     */
    public Bitmap resize(Bitmap bitmap) {
        float wd = bitmap.getWidth();
        float he = bitmap.getHeight();
        float wr = width;
        float hr = height - 80;
        float rat1 = wd / he;
        float rat2 = he / wd;
        // Examples for a 1080x1920 screen, where hr is 1840. A 2000x1500 bitmap becomes 1080x810.
        // A 600x1200 bitmap would be 2160 tall at width 1080, so it becomes 920x1840, and 600x900
        // becomes 1080x1620. The first branch does not check hr, so 2000x4000 becomes 1080x2160.
        if (wd > wr) {
            wd = wr;
            he = wd * rat2;
        } else if (wr * rat2 > hr) {
            he = hr;
            wd = he * rat1;
        } else {
            wd = wr;
            he = wd * rat2;
        }
        // Filtering is off, so pixels are picked rather than blended when scaling up or down.
        return Bitmap.createScaledBitmap(bitmap, (int) wd, (int) he, false);
    }

    @SuppressLint("NewApi")
    private void textstyle() {
        // Each file must be in the app's assets; createFromAsset throws when one is missing.
        style1 = new Typeface[10];
        style1[0] = Typeface.createFromAsset(getActivity().getAssets(), "ITCEDSCR.TTF");
        style1[1] = Typeface.createFromAsset(getActivity().getAssets(), "ITCKRIST.TTF");
        style1[2] = Typeface.createFromAsset(getActivity().getAssets(), "JOKERMAN.TTF");
        style1[3] = Typeface.createFromAsset(getActivity().getAssets(), "LATINWD.TTF");
        style1[4] = Typeface.createFromAsset(getActivity().getAssets(), "MAGNETOB.TTF");
        style1[5] = Typeface.createFromAsset(getActivity().getAssets(), "MATURASC.TTF");
        style1[6] = Typeface.createFromAsset(getActivity().getAssets(), "RAVIE.TTF");
        style1[7] = Typeface.createFromAsset(getActivity().getAssets(), "SCRIPTBL.TTF");
        style1[8] = Typeface.createFromAsset(getActivity().getAssets(), "SNAP.TTF");
        style1[9] = Typeface.createFromAsset(getActivity().getAssets(), "VINERITC.TTF");
        text.setTypeface(style1[0]);
        text.setTextSize(25);
        // Setting progress fires the listeners that texteffectseekbars attached.
        // seekbartransparency's max is 10, so 240 is clamped to 10 and its listener sets alpha
        // 1.0; the next line then sets 0.90.
        seekbartextsize.setProgress(25);
        seekbartransparency.setProgress(240);
        text.setAlpha(0.90f);
        textlayout.setAlpha(1.0f);
    }

    private void texteffectseekbars() {
        seekbarcolor = view.findViewById(R.id.seekbarcolor);
        seekbarstyle = view.findViewById(R.id.seekbartextstyle);
        seekbartextsize = view.findViewById(R.id.seekbartextsize);
        seekbartransparency = view.findViewById(R.id.seekbartexttransparency);
        // Ranges: transparency 0 to 10 maps to alpha 0.0 to 1.0 in steps of 0.1, style 0 to 9
        // indexes style1, and size 0 to 50 is the text size in sp.
        seekbartransparency.setMax(10);
        seekbarstyle.setMax(9);
        seekbartextsize.setMax(50);


        // With no positions given, the eight stops are spread evenly over 1050 pixels: black,
        // blue, green, cyan, red, magenta, yellow, white. The seven stretches between them match
        // the seven 256-step bands the listener maps progress to. CLAMP repeats the end colour
        // past 1050 pixels.
        LinearGradient gradient = new LinearGradient(0.f, 0.f, 1050.f, 0.0f,
                new int[]{0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
                        0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF},
                null, Shader.TileMode.CLAMP);

        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setShader(gradient);
        seekbarcolor.setProgressDrawable(shape);

        // 1791 is 7 × 256 − 1, the last value of the seventh band, so the bar starts at white.
        seekbarcolor.setMax(1791);
        seekbarcolor.setProgress(1791);
        seekbarcolor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user recolour the text, so setting progress in code leaves the
                // colour alone.
                if (fromUser) {
                    int r = 0, g = 0, b = 0;
                    // Example: progress 300 falls in the second band, 300 % 256 = 44, giving g =
                    // 44 and b = 211, a colour between the blue and green stops.
                    if (progress < 256) {
                        b = progress % 256;
                    } else if (progress < 512) {
                        g = progress % 256;
                        b = 255 - (progress % 256);
                    } else if (progress < 768) {
                        g = 255;
                        b = progress % 256;
                    } else if (progress < 1024) {
                        // Cyan to red: red rises while green and blue fall, so 900 gives 132, 123,
                        // 123.
                        r = progress % 256;
                        g = 255 - (progress % 256);
                        b = 255 - (progress % 256);
                    } else if (progress < 1280) {
                        r = 255;
                        g = 0;
                        b = progress % 256;
                    } else if (progress < 1536) {
                        r = 255;
                        g = progress % 256;
                        b = 255 - (progress % 256);
                    } else if (progress < 1792) {
                        // Yellow to white: at 1791, 1791 % 256 = 255, which gives white.
                        r = 255;
                        g = 255;
                        b = progress % 256;
                    }

                    // Alpha is always 255 here; transparency is handled separately with setAlpha
                    // on the view.
                    text.setTextColor(Color.argb(255, r, g, b));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekbarstyle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for changes made in code; the max of 9 keeps progress inside style1.
                text.setTypeface(style1[progress]);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekbartextsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // setTextSize takes sp, so the bar's 0 to 50 is 0 to 50 sp; textstyle starts it at
                // 25.
                text.setTextSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekbartransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 7 gives alpha 0.7.
                text.setAlpha(progress / 10f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    private void layouteffectseekbars() {
        layoutcolor = view.findViewById(R.id.layoutcolor);
        layoutmargin = view.findViewById(R.id.layoutmargin);
        layoutrotation = view.findViewById(R.id.layoutrotation);
        layouttransparency = view.findViewById(R.id.layouttransparency);
        // The bar gives the alpha byte 0 to 255 and starts fully opaque. Rotation runs from 0 to
        // 360 degrees and margin from 0 to 400 pixels.
        layouttransparency.setMax(255);
        layouttransparency.setProgress(255);
        layoutrotation.setMax(360);
        layoutmargin.setMax(400);


        // The same eight-stop gradient as the text colour bar.
        LinearGradient gradient = new LinearGradient(0.f, 0.f, 1050.f, 0.0f,
                new int[]{0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
                        0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF},
                null, Shader.TileMode.CLAMP);
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setShader(gradient);
        layoutcolor.setProgressDrawable(shape);
        // Same band mapping as the text colour bar. With no progress set, it starts at 0, the
        // black end.
        layoutcolor.setMax(1791);
        layoutcolor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    int r = 0, g = 0, b = 0;
                    if (progress < 256) {
                        b = progress % 256;
                    } else if (progress < 512) {
                        g = progress % 256;
                        b = 255 - (progress % 256);
                    } else if (progress < 768) {
                        g = 255;
                        b = progress % 256;
                    } else if (progress < 1024) {
                        r = progress % 256;
                        g = 255 - (progress % 256);
                        b = 255 - (progress % 256);
                    } else if (progress < 1280) {
                        r = 255;
                        g = 0;
                        b = progress % 256;
                    } else if (progress < 1536) {
                        r = 255;
                        g = progress % 256;
                        b = 255 - (progress % 256);
                    } else if (progress < 1792) {
                        r = 255;
                        g = 255;
                        b = progress % 256;
                    }
                    // Stored in the fields so the transparency bar can reapply the same colour
                    // with a new alpha.
                    r1 = r;
                    g1 = g;
                    b1 = b;

                    // Example: with alpha1 still 255 and progress 300, the block turns argb(255,
                    // 0, 44, 211).
                    textlayout.setBackgroundColor(Color.argb(alpha1, r1, g1, b1));

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        layoutmargin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The cast needs textlayout's parent to be a RelativeLayout. Left and right
                // margins are both set to progress pixels, and top and bottom stay 0.
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) textlayout.getLayoutParams();
                layout.setMargins(progress, 0, progress, 0);
                textlayout.setLayoutParams(layout);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        layoutrotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Degrees about the view's pivot, which is its centre unless set elsewhere.
                textlayout.setRotation(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        layouttransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: with the colour still black, progress 128 gives argb(128, 0, 0, 0),
                // about half-transparent black.
                alpha1 = progress;
                textlayout.setBackgroundColor(Color.argb(alpha1, r1, g1, b1));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void filtercheck() {
        // Indices line up with the click handlers below: layoutfilter[k] for k from 1 to 10
        // applies table k - 1.
        layoutfilter = new RelativeLayout[11];
        layoutfilter[0] = view.findViewById(R.id.layoutfilter0);
        layoutfilter[1] = view.findViewById(R.id.layoutfilter1);
        layoutfilter[2] = view.findViewById(R.id.layoutfilter2);
        layoutfilter[3] = view.findViewById(R.id.layoutfilter3);
        layoutfilter[4] = view.findViewById(R.id.layoutfilter4);
        layoutfilter[5] = view.findViewById(R.id.layoutfilter5);
        layoutfilter[6] = view.findViewById(R.id.layoutfilter6);
        layoutfilter[7] = view.findViewById(R.id.layoutfilter7);
        layoutfilter[8] = view.findViewById(R.id.layoutfilter8);
        layoutfilter[9] = view.findViewById(R.id.layoutfilter9);
        layoutfilter[10] = view.findViewById(R.id.layoutfilter10);


        layoutfilter[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[0].setBackgroundColor(getResources().getColor(R.color.yellow));
                // photo goes back to photo1, so the main image loses any filter and shadow.
                photo = photo1;
                image.setImageBitmap(photo);
                if (checkoverlay == true) {
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image1, photo);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image2, photo);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image3, photo);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image4, photo);
                }
                // In shadow mode the shadow is rebuilt from photo1 but shown only on the four
                // copies, which are updated whether or not overlay mode is on. image keeps the
                // plain photo.
                if (checkshadow == true) {
                    BlurMaskFilter blurFilter = new BlurMaskFilter(6f, BlurMaskFilter.Blur.OUTER);
                    final Paint shadowPaint = new Paint();
                    shadowPaint.setMaskFilter(blurFilter);

                    int[] offsetXY = new int[2];
                    Bitmap shadowImage = photo.extractAlpha(shadowPaint, offsetXY);
                    Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!shadowImage32.isPremultiplied()) {
                            shadowImage32.setPremultiplied(true);
                        }
                    }
                    Canvas c = new Canvas(shadowImage32);
                    c.drawBitmap(photo, -offsetXY[0], -offsetXY[1], null);
                    temp = shadowImage32;
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image1, temp);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image2, temp);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image3, temp);
                    SquareNoCrop.ImageViewAnimatedChange(getActivity(), image4, temp);
                }
            }
        });

        layoutfilter[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[1].setBackgroundColor(getResources().getColor(R.color.yellow));
                // mFilter 0 selects the first table in mLut3D.
                mFilter = 0;
                // execute uses the default serial executor, so each task runs only after the one
                // before it finishes.
                new Background().execute();
            }
        });

        layoutfilter[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[2].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 1;

                new Background().execute();
            }
        });
        layoutfilter[3].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[3].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 2;
                new Background().execute();
            }
        });
        layoutfilter[4].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[4].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 3;
                new Background().execute();
            }
        });
        layoutfilter[5].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[5].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 4;
                new Background().execute();
            }
        });
        layoutfilter[6].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[6].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 5;
                new Background().execute();
            }
        });
        layoutfilter[7].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[7].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 6;
                new Background().execute();
            }
        });
        layoutfilter[8].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[8].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 7;
                new Background().execute();
            }
        });
        layoutfilter[9].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removecolor();
                layoutfilter[9].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 8;
                new Background().execute();
            }
        });
        layoutfilter[10].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                removecolor();
                layoutfilter[10].setBackgroundColor(getResources().getColor(R.color.yellow));
                mFilter = 9;
                new Background().execute();

            }
        });

        // The unfiltered option starts highlighted, because photo starts unfiltered.
        layoutfilter[0].setBackgroundColor(getResources().getColor(R.color.yellow));
    }


    /**
     * Clears all eleven highlights, so only the one the caller sets next stays yellow.
     */
    public void removecolor() {
        layoutfilter[0].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[1].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[2].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[3].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[4].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[5].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[6].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[7].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[8].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[9].setBackgroundColor(getResources().getColor(R.color.transparent));
        layoutfilter[10].setBackgroundColor(getResources().getColor(R.color.transparent));

    }

    /**
     * Scans every pixel with getPixel for the smallest box that holds all pixels with alpha above
     * 0, and returns that region. Example: in a 5x5 bitmap with visible pixels only at (1, 2) and
     * (3, 4), the result is the 3x3 region starting at (1, 2).
     */
    public Bitmap CropBitmapTransparency(Bitmap sourceBitmap) {
        // The bounds start past opposite edges, so the first visible pixel sets all four; when
        // none is found, max stays below min.
        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        int maxX = -1, maxY = -1;
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                // Shifting right by 24 and masking with 255 takes the alpha byte from the ARGB
                // int.
                int alpha = (sourceBitmap.getPixel(x, y) >> 24) & 255;
                if (alpha > 0)   // pixel is not 100% transparent
                {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
            }
        }
        if ((maxX < minX) || (maxY < minY))
            return null; // Bitmap is entirely transparent

        // The + 1 turns inclusive bounds into sizes: columns 1 to 3 are 3 pixels.
        return Bitmap.createBitmap(sourceBitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

    /**
     * Snapshots relativemain on the UI thread, where views must be read, then crops and writes a
     * JPEG off that thread and closes the dialog at the end. Its own photo1 field hides the
     * fragment's photo1.
     */
    private class asyncsave extends AsyncTask<Void, Void, Void> {
        Bitmap photo1;
        File file;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage("Processing please wait...");
            progress.show();
            // The user cannot dismiss the dialog; onPostExecute dismisses it.
            progress.setCancelable(false);
            relativemain.setDrawingCacheEnabled(true);
            photo1 = Bitmap.createBitmap(relativemain.getDrawingCache());
            relativemain.setDrawingCacheEnabled(false);

        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fully transparent snapshot makes photo1 null here. The compress call below then
            // throws inside the try, and no image data is written.
            photo1 = CropBitmapTransparency(photo1);
            String root = Environment.getExternalStorageDirectory()
                    .toString();
            // The folder Snap_Upload at the root of external storage, made when it is missing.
            File newDir = new File(root + "/Snap_Upload");

            if (!newDir.exists()) {
                newDir.mkdirs();
            }
            // The current time in milliseconds keeps names distinct for saves made at least a
            // millisecond apart.
            String fotoname = "Image" + System.currentTimeMillis() + ".jpg";
            file = new File(newDir, fotoname);

            try {
                FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 90 keeps no alpha channel, so transparent areas lose their
                // transparency in the file.
                photo1.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();

            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Checked so that a dialog already closed is not dismissed again.
            if (progress.isShowing())
                progress.dismiss();
        }
    }

    /**
     * Applies the colour lookup table mLut3D[mFilter] to photo1 off the UI thread, then shows the
     * result. ScriptIntrinsic3DLUT needs API 18, hence the target level. Results travel through
     * fields rather than the task's return value; each task keeps its own output, as a task queued
     * behind it replaces mOutputBitmap before this one's result is shown.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    class Background extends AsyncTask<Void, Void, Void> {
        Bitmap output;

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {
            // Created once on mRs and reused by every later run.
            if (mScriptlut == null) {
                mScriptlut = ScriptIntrinsic3DLUT.create(mRs, Element.U8_4(mRs));
            }

            // Always the unfiltered base, so choosing one filter after another replaces the first
            // rather than stacking on it.
            mBitmap = photo1;

            // Same size and configuration as the input, so the two allocations match cell for
            // cell.
            mOutputBitmap = Bitmap.createBitmap(mBitmap.getWidth(),
                    mBitmap.getHeight(),
                    mBitmap.getConfig());
            mAllocIn = Allocation.createFromBitmap(mRs, mBitmap);
            mAllocOut = Allocation.createFromBitmap(mRs, mOutputBitmap);

            // Decoded from resources again on every run; nothing is cached.
            mLutBitmap = BitmapFactory.decodeResource(getResources(), mLut3D[mFilter]);
            int w = mLutBitmap.getWidth();
            int h = mLutBitmap.getHeight();
            // The cube size on each axis is the number of tiles, so a 1024x32 table gives 32 on
            // each axis.
            int redDim = w / h;
            int greenDim = redDim;
            int blueDim = redDim;

            // Get the pixel data from the lut bitmap.
            int[] pixels = new int[w * h];
            int[] lut = new int[w * h];
            mLutBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            // The fill order puts blue fastest, then green, then red: entry i = (r * greenDim + g)
            // * blueDim + b. With 32 levels, r = 1, g = 2, b = 3 lands at 1091.
            int i = 0;
            for (int r = 0; r < redDim; r++) {
                for (int g = 0; g < greenDim; g++) {
                    // p is the pixel in column r of row g within the first tile, and adding b * h
                    // moves b tiles right. With a 1024x32 table, r = 5, g = 2, b = 3 reads 3 * 32
                    // + 5 + 2 * 1024 = 2149, which is row 2, column 101.
                    int p = r + g * w;
                    for (int b = 0; b < blueDim; b++) {
                        lut[i++] = pixels[b * h + p];
                    }
                }
            }

            // Each cell is four 8-bit channels, so one int of lut fills one cell.
            Type.Builder tb = new Type.Builder(mRs, Element.U8_4(mRs));
            tb.setX(redDim).setY(greenDim).setZ(blueDim);
            Type t = tb.create();
            mAllocCube = Allocation.createTyped(mRs, t);
            // Copies the int array into the cube cells without checking element types. lut has w *
            // h ints, which equals the cube's cell count when w is h times h.
            mAllocCube.copyFromUnchecked(lut);

            mScriptlut.setLUT(mAllocCube);
            // Maps each input pixel's colour through the cube into the output allocation; copyTo
            // then fills mOutputBitmap.
            mScriptlut.forEach(mAllocIn, mAllocOut);
            mAllocOut.copyTo(mOutputBitmap);
            output = mOutputBitmap;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // photo becomes the filtered result, and image shows it without a shadow.
            photo = output;
            image.setImageBitmap(photo);
            if (checkoverlay) {
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image1, photo);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image2, photo);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image3, photo);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image4, photo);
            }
            // Shadow mode rebuilds temp from the filtered photo and shows it only on the four
            // copies, which are updated whether or not overlay mode is on. photo itself stays
            // unshadowed.
            if (checkshadow) {
                BlurMaskFilter blurFilter = new BlurMaskFilter(6f, BlurMaskFilter.Blur.OUTER);
                final Paint shadowPaint = new Paint();
                shadowPaint.setMaskFilter(blurFilter);

                int[] offsetXY = new int[2];
                Bitmap shadowImage = photo.extractAlpha(shadowPaint, offsetXY);
                Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (!shadowImage32.isPremultiplied()) {
                        shadowImage32.setPremultiplied(true);
                    }
                }
                Canvas c = new Canvas(shadowImage32);
                c.drawBitmap(photo, -offsetXY[0], -offsetXY[1], null);
                temp = shadowImage32;
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image1, temp);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image2, temp);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image3, temp);
                SquareNoCrop.ImageViewAnimatedChange(getActivity(), image4, temp);
            }
        }


    }
}
