/*
 * Compound check-in button: an image with a title and an optional subtitle, filled from the
 * checkin_btn attributes in the XML once the inflated layout is ready.
 */
package com.pelrevex.battle.commonviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelrevex.battle.R;

/**
 * Check-in button inflated from v_checkin_btn.
 */
public class BCheckinBtn extends DVAttributedView  {

    ImageView image;
    BTextView titleTv;
    BTextView subtitleTv;


    public BCheckinBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BCheckinBtn(Context context) {
        super(context);
    }

    @Override
    protected int[][] getStylableAttributesGroups() {
        return new int[][] {
                R.styleable.checkin_btn
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.v_checkin_btn;
    }

    /**
     * Runs from the base class's onFinishInflate while the styled attributes are still held;
     * getAttrRef returns 0 for any attribute left unset in the XML.
     */
    protected void onFinishInflate(boolean attributed) {
        titleTv = (BTextView) findViewById(R.id.title);
        subtitleTv = (BTextView) findViewById(R.id.subtitle);
        image = (ImageView) findViewById(R.id.image);

        setImage(getAttrRef(R.styleable.checkin_btn, R.styleable.checkin_btn_image));
        setTitle(getAttrRef(R.styleable.checkin_btn, R.styleable.checkin_btn_title));
        setSubtitle(getAttrRef(R.styleable.checkin_btn, R.styleable.checkin_btn_subtitle));
    }

    /**
     * A resource ID of 0 means "not set", so the image from the layout is kept.
     */
    public void setImage(int resId) {
        if(resId > 0) image.setImageResource(resId);
    }

    public void setTitle(int stringResId) {
        if(stringResId > 0) titleTv.setText(stringResId);
    }
    public void setSubtitle(int stringResId) {
        // No subtitle hides the view entirely (GONE) rather than showing empty text, so it takes
        // no room in the layout.
        if(stringResId <= 0) subtitleTv.setVisibility(View.GONE);
        else {
            subtitleTv.setText(stringResId);
            subtitleTv.setVisibility(View.VISIBLE);
        }
    }
    /**
     * A null or empty string also hides the subtitle, matching the resource-ID overload.
     */
    public void setSubtitle(String str) {
        if(TextUtils.isEmpty(str)) subtitleTv.setVisibility(View.GONE);
        else {
            subtitleTv.setText(str);
            subtitleTv.setVisibility(View.VISIBLE);
        }
    }
}
