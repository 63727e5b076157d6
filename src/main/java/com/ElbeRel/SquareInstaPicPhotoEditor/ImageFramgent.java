package com.ElbeRel.SquareInstaPicPhotoEditor;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the picture just saved, whose path comes in the arguments under "filenew".
 */
public class ImageFramgent extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView saved = new ImageView(getActivity());
        saved.setImageBitmap(BitmapFactory.decodeFile(getArguments().getString("filenew")));
        return saved;
    }
}
