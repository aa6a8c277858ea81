package com.obrerio.nyum.adapters;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;

/**
 * Builds a new SimpleDraweeView for every cell, sized from the reference image's layout params,
 * and widens each cell to its image's aspect ratio once the image loads.
 */
public class GridAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> images;
    private SimpleDraweeView referenceImage;

    public GridAdapter(Context context, SimpleDraweeView referenceImage, ArrayList<String> images) {
        mContext = context;
        this.referenceImage = referenceImage;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SimpleDraweeView sdv = new SimpleDraweeView(mContext);    //Create SimpleDraweeView
        // A copy of the reference image's params, so the width written for this cell's image
        // stays with this cell.
        sdv.setLayoutParams(new ViewGroup.LayoutParams(referenceImage.getLayoutParams()));          //Set its layout params to a copy of the reference image's params
        sdv.setVisibility(View.VISIBLE);                                //Make it visible!

        ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            // Runs after the image is decoded. For example, height 300 with a 1200x800 image gives
            // a width of 300 * 1.5 = 450.
            @Override
            public void onFinalImageSet(
                    String id,
                    ImageInfo imageInfo,
                    Animatable anim) {
                // Keep the height and scale the width to the image's aspect ratio
                sdv.getLayoutParams().width = (int) (sdv.getLayoutParams().height * ((float) imageInfo.getWidth() / imageInfo.getHeight()));
                // Lays this cell out again so the new width is used. Rebuilding the grid instead
                // would make new cells that load their images and get here again, without end.
                sdv.requestLayout();
            }
        };

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(Uri.parse(images.get(position)))    //Set the image url as uri for the draweeView
                .build();

        sdv.setController(controller);

        return sdv; //Return the view

    }
}
