package com.cyvorio.mobileserver.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvorio.mobileserver.ProcessOrganizerApplication;

import java.util.ArrayList;

/**
 * A horizontal strip of thumbnails. itemList holds the path of every file added, in order.
 */
public class MBHorizontalImageLayout extends LinearLayout {

    private static final int THUMBNAIL_SIZE = 100;

    public ArrayList<String> itemList = new ArrayList<String>();

    public MBHorizontalImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds a file whose thumbnail is not at hand, such as one restored after recreation.
     */
    public void add(String path) {
        Bitmap thumbnail = null;
        try {
            thumbnail = ProcessOrganizerApplication.getThumbnail(THUMBNAIL_SIZE, path.replaceFirst("^file://", ""));
        } catch (Exception ex) {
            // a video or an unreadable file keeps the plain tile
        }
        add(path, thumbnail);
    }

    public void add(String path, Bitmap thumbnail) {
        itemList.add(path);
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.DKGRAY);
        imageView.setImageBitmap(thumbnail);
        addView(imageView);
    }
}
