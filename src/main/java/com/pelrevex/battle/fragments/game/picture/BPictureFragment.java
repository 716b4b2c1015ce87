/*
 * Displays a single picture in an overlay container of BGameActivity and closes the overlay when
 * the user taps it. The picture comes either from a URL or from a drawable resource.
 */
package com.pelrevex.battle.fragments.game.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.network.BNetwork;

public class BPictureFragment extends BFragment {

    private ImageView picture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.f_avatar, container, false);
        v.setClickable(true);

        picture = (ImageView) v.findViewById(R.id.result);
        // Tapping anywhere on the root asks the host to hide the overlay; the cast assumes the
        // fragment is attached to a BGameActivity.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BGameActivity)getActivity()).hideImageOverlay();
            }
        });

        BTracking.trackScreen(getScreenName());

        return v;
    }

    @Override
    protected String getScreenName() {
        return "Picture";
    }

    @Override
    public int getContainerId() {
        return R.id.picture_overlay_fragment;
    }

    /**
     * Both setImage overloads need onCreateView to have run first, because picture is assigned
     * there. The URL is resolved through BNetwork.buildImageUrl, and R.drawable.avatar is shown as
     * the placeholder.
     */
    public void setImage(String pictureUrl) {
        UrlImageViewHelper.setUrlDrawable(picture, BNetwork.buildImageUrl(pictureUrl), R.drawable.avatar);
    }

    public void setImage(int drawableId) {
        // Decodes the resource into a full bitmap on the calling thread before showing it.
        Bitmap bmp = BitmapFactory.decodeResource(BApplication.sharedApplication.getResources(), drawableId);
        picture.setImageBitmap(bmp);
    }
}
