/*
 * Two-button confirmation dialog whose title, message and button texts are set with chained
 * setters before it is shown; onCreateView copies them into the popup_okno layout. Either button
 * dismisses the dialog, then, when a listener is set, calls onOk or onCancel with this dialog.
 */
package com.pelrevex.battle.popup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.battle.R;
import com.pelrevex.battle.commonviews.BButton;
import com.pelrevex.battle.components.BNoTitleDialog;

public class BYesNoDialog extends BNoTitleDialog {

	public BYesNoDialog() {}
	
	private String title	= null;
	private String text		= null;
	private String yes		= null;
	private String no		= null;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate (R.layout.popup_okno, container);
		
		{
			TextView tv = (TextView)view.findViewById (R.id.title);
			// A null or empty title hides the title view instead of leaving a blank line.
			if (!TextUtils.isEmpty(title)) {
				tv.setText(title);
			} else {
				tv.setVisibility (View.GONE);
			}
		}
		
		{
			TextView tv = (TextView)view.findViewById (R.id.description);
			tv.setText (text);
		}
		
		{
			BButton btn = (BButton)view.findViewById (R.id.ok);
			btn.setText (yes);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
			    public void onClick(View arg0) {
					// The dismissal happens whether or not a listener is set.
					BYesNoDialog.this.dismiss();
					
					if(listener!=null) {
						listener.onOk(BYesNoDialog.this);
					}
				}
			});
		}
		
		{
			BButton btn = (BButton)view.findViewById (R.id.no);
			btn.setText (no);
			btn.setOnClickListener(new View.OnClickListener() {
					@Override
				    public void onClick(View arg0) {
						BYesNoDialog.this.dismiss();
						
						if (listener!=null) {
							listener.onCancel(BYesNoDialog.this);
						}
				    }
			   });
		}
		
		return view;
	}
	
	
	/**
	 * Setters return this for chaining and must run before the view is created, since onCreateView
	 * reads the fields only there.
	 */
	public BYesNoDialog setTitle (String title) {
		this.title = title;
		return this;
	}
	
	public BYesNoDialog setMessage (String message) {
		this.text = message;
		return this;
	}
	
	public BYesNoDialog setPositiveButton (String positive) {
		this.yes = positive;
		return this;
	}
	
	public BYesNoDialog setNegativeButton (String negative) {
		this.no = negative;
		return this;
	}
}
