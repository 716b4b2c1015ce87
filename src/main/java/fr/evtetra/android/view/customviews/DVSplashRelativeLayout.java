package fr.evtetra.android.view.customviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fr.evtetra.android.tools.DVThreading;
import fr.evtetra.android.view.DVViewHelper;

import java.util.TimerTask;

public class DVSplashRelativeLayout extends RelativeLayout {	
	private DVThreading.DVTimer splashTimer = new DVThreading.DVTimer("splashTimer");
	private View splashScreen = null;
	private SplashDelayer splashDelayer = null;
	public SplashDelegate delegate = null;
	
	public interface SplashDelegate {
		public void onSplashRemoved();
	}
	
	/**
	 * The timer and a removal request meet here: whichever comes second removes the splash, the
	 * first only sets its flag.
	 */
	public class SplashDelayer extends TimerTask {
		private boolean removeSplashAtTheEnd;
		private boolean timerExpired = false;
		
		public SplashDelayer(boolean removeSplashWhenExecuting) {
			removeSplashAtTheEnd = removeSplashWhenExecuting;
		}
		
		@Override
		public synchronized void run() {
			if (removeSplashAtTheEnd) {
				// The timer runs off the UI thread, so removal is posted to the view.
				removeOnUIThread();
			}
			timerExpired = true;
		}
		
		/**
		 * Synchronized with run so a request cannot slip between the flag check and timerExpired
		 * being set.
		 */
		public synchronized void removeSplashIfFinishedOrWhenFinished() {
			// Already set to remove at the end, so the timer will handle it.
			if (!removeSplashAtTheEnd) {
				if (timerExpired) {
					removeSplashScreen();
				}
				else {
					removeSplashAtTheEnd = true;
				}
			}
		}
		
		private void removeOnUIThread() {
			DVSplashRelativeLayout.this.post(
				new Runnable() {
	                @Override
	                public void run() {
	                	removeSplashScreen();
	                }
	            });
		}
	}
	
	public DVSplashRelativeLayout(Context context) {
		super(context);
	}
	
	public DVSplashRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DVSplashRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The layout is gone with its screen: so is its timer's thread.
		splashTimer.cancel();
		super.onDetachedFromWindow();
	}
	
	public final static DVSplashRelativeLayout getSplashLayout(Activity activity) {
		return DVViewHelper.getFirstViewOfTypeDepthFirst(DVSplashRelativeLayout.class, activity);
	}
	
	/**
	 * @param layoutResID
	 * @param minTime in milliseconds
	 * @param autoremove
	 */
	public void showSplashScreen(int layoutResID, long minTime, boolean autoremove) {
		LayoutInflater inflater = ((Activity)this.getContext()).getLayoutInflater();
		// Inflated without a parent; its layout params are replaced with match-parent ones in
		// showSplashScreen.
		View view = inflater.inflate(layoutResID, null);
		
		showSplashScreen(view, minTime, autoremove);
	}
	
	/**
	 * @param drawableResID
	 * @param minTime in milliseconds
	 * @param autoremove
	 */
	public void showSplashScreenDrawable(int drawableResID, long minTime, boolean autoremove) {
		ImageView view = new ImageView(this.getContext());
		
		view.setImageResource(drawableResID);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		showSplashScreen(view, minTime, autoremove);
	}
	
	/**
	 * @param view
	 * @param minTime in milliseconds
	 * @param autoremove Whether the timer should auto-remove the splash after being displayed during minTime, or only remove it once {@link #removeSplashScreen(boolean)} is called
	 */
	public void showSplashScreen(View view, long minTime, boolean autoremove) {
		// A splash still shown gives way to the new one.
		if (splashScreen != null) {
			removeView(splashScreen);
		}
		splashScreen = view;
		splashScreen.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		addView(splashScreen);
		bringChildToFront(splashScreen);
		
		// Cancel the earlier delayer so its timer cannot remove this new splash.
		if (splashDelayer != null) {
			splashDelayer.cancel();
		}
			
		splashDelayer = new SplashDelayer(autoremove);
		splashTimer.schedule(splashDelayer, minTime);
	}
	
	/**
	 * @param force Whether to remove the splash right now or not
	 * If true, instantly removes the splash screen.
	 * If false, will remove the splash screen when the timer is done (only if the splash screen was set to not auto-remove)
	 */
	public void removeSplashScreen(boolean force) {
		// Does nothing when no splash was ever shown, or once it is removed.
		if (splashDelayer != null && splashScreen != null) {
			if (force) {
				// Cancel first so the pending timer does not remove a second time.
				splashDelayer.cancel();
				removeSplashScreen();
			}
			else {
				splashDelayer.removeSplashIfFinishedOrWhenFinished();
			}
		}
	}
	
	private void removeSplashScreen() {
		removeView(splashScreen);
		postInvalidate();
		splashScreen = null;
		
		if (delegate != null) {
			delegate.onSplashRemoved();
		}
	}
}
