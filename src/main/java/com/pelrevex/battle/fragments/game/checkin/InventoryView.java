/*
 * A LinearLayout that shows one inventory entry, putting its amount in the child with id item and
 * loading its image URL into the child with id picture. The display is redrawn whenever a non-null
 * model is set, and again once inflation finishes if a model is already held.
 */
package com.pelrevex.battle.fragments.game.checkin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.R;
import com.pelrevex.battle.model.BInventoryModel;

public class InventoryView extends LinearLayout
{
    BInventoryModel inventory;

    public InventoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setInventory(BInventoryModel inv)
    {
        inventory = inv;
        if (null != this.inventory)
        {
            updateDisplay();
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        if (null != this.inventory)
        {
            updateDisplay();
        }
    }

    protected void updateDisplay()
    {
        TextView amount = (TextView) findViewById(R.id.item);
        // Concatenating with "" turns the number into text, because an int passed straight to
        // setText would be read as a string resource id.
        amount.setText("" + inventory.amount);

        ImageView picture = (ImageView) findViewById(R.id.picture);
        UrlImageViewHelper.setUrlDrawable(picture, inventory.image, R.drawable.loading);
    }
}
