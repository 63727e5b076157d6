/*
 * Fills a four-column grid with mipmap images, each found at runtime by a name built from its
 * position. A tap stores the chosen position in a static field rather than in a result Intent, so
 * the RESULT_OK it sends carries no data.
 */
package com.ElbeRel.SquareInstaPicPhotoEditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Grid of the forty stickers. A tap stores the sticker's index in NextActivity.positionsticker
 * and returns RESULT_OK; leaving without a tap returns RESULT_CANCELED.
 */
public class StickerLayout extends Activity {
    /**
     * Number of mipmap resources bigsticker1 to bigsticker40 the grid shows. Grid positions
     * therefore run from 0 to 39.
     */
    static final int STICKERS = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return STICKERS;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell can be cast safely, because this adapter only ever creates
                // ImageViews.
                ImageView sticker = convertView == null ? new ImageView(StickerLayout.this) : (ImageView) convertView;
                // Resource names are 1-based, so position 0 shows bigsticker1 and position 39
                // shows bigsticker40.
                sticker.setImageResource(getResources().getIdentifier("bigsticker" + (position + 1), "mipmap", getPackageName()));
                return sticker;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored value is the 0-based grid position, one less than the number in the
                // resource name.
                NextActivity.positionsticker = position;
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(grid);
    }
}
