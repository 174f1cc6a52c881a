/*
 * Shows a popup menu on a PopupWindow whose content is inflated from the clipboard_view layout,
 * with one clipboard_item row per action added to the tracks group. Each row click reports its
 * position and action id to the click listener. Unless the item is sticky, the click then records
 * that an action was taken and posts a dismissal. show() measures the content, centers it
 * horizontally and places it above the anchor, or lower when there is no room above. The owner's
 * dismiss listener fires only when the popup closes without an action.
 */
package com.talrifen.clipboard;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	private final String ID_DEFTYPE = "id";
	private final String ANIM_DEFTYPE = "anim";
	
	private ImageView mArrowDown;
	private ImageView mArrowUp;
	private LayoutInflater inflater;
	private ViewGroup mTrack;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;
	
	/**
	 * Kept in insertion order, so an item's index equals the pos its row reports.
	 */
	private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();
	
	/**
	 * Set by a non-sticky item click and cleared by show(), so onDismiss can tell a dismissal
	 * after an action from a plain one.
	 */
	private boolean mDidAction;
	
	/**
	 * Counts the rows added; it is used both as each item's pos and as its insert index.
	 */
	private int mChildPos;
	private int mAnimStyle;
	
	private boolean mAnimateTrack;
	private Animation mTrackAnim;
	
	public static final int ANIM_GROW_FROM_LEFT  = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;
	
	
    public interface OnActionItemClickListener{
    	public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }
    
    public interface OnDismissListener{
    	public abstract void onDismiss();
    }
	
	/**
	 * The root layout is set here because addActionItem inserts rows into the mTrack that
	 * setRootViewId finds.
	 */
	public QuickAction(Context context) {
		super(context);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int resId = mContext.getResources().getIdentifier("clipboard_view", "layout", mContext.getPackageName());
		setRootViewId( resId );
		
		mAnimStyle  = ANIM_AUTO;
		mAnimateTrack = false;
		mChildPos	= 0;
	}
		
	/**
	 * A zero drawable id leaves the item with no icon.
	 */
	public void addActionItem(int actionId, int drawableId) {
		Drawable icon = null;
		
		if (drawableId != 0) {
			icon = mContext.getResources().getDrawable(drawableId);
		}
		
		addActionItem( new ActionItem(actionId, icon) );
	}
	
	/**
	 * Zero ids leave the title or the icon null; a null title hides the row's text view.
	 */
	public void addActionItem(int actionId, int textId, int drawableId) {
		String title = null;
		Drawable icon = null;
		
		if (textId != 0) {
			title = mContext.getString(textId);
		}
		
		if (drawableId != 0) {
			icon = mContext.getResources().getDrawable(drawableId);
		}
		
		addActionItem( new ActionItem(actionId, title, icon) );
	}
	
	public void addActionItem(ActionItem item) {
		mActionItemList.add(item);
		
		String title   = item.getTitle();
		
		int resId = mContext.getResources().getIdentifier("clipboard_item", "layout", mContext.getPackageName());
		View container = (View) inflater.inflate(resId, null);
		
		TextView text  = (TextView) container.findViewById( mContext.getResources().getIdentifier( "tv_title", "id", mContext.getPackageName() ) );
		
		if (title != null) {
			text.setText(title);			
			text.setSelected(true);
		} else {
			text.setVisibility(View.GONE);
		}
		
		// pos and actionId are captured per row, so each listener reports its own item.
		final int pos =  mChildPos;
		final int actionId = item.getActionId();
		
		container.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				
				if (!getActionItem(pos).isSticky()) {  						
					mDidAction = true;
						
					// The dismissal is posted rather than run inline, so it happens after the
					// click handling and the listener call finish.
					v.post(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
				}
			}
		});
		
		container.setFocusable(true);
		container.setClickable(true);
		
		// Rows are inserted after one leading child of the tracks group, so the group must already
		// hold a child before the first add. Example: the third item (mChildPos 2) goes to index
		// 3.
		mTrack.addView(container, mChildPos+1);
		
		mChildPos++;
	}
	
	public ActionItem getActionItem(int index) {
		return mActionItemList.get(index);
	}
	
	/**
	 * Returns the height of one text row, not of the whole popup. It measures a freshly inflated
	 * title with an at-most width taken from its parent's measured width minus padding, and an
	 * unspecified height.
	 */
	public int getHeight() {
		int nHeight = 0;
		
		int resId = mContext.getResources().getIdentifier("clipboard_item", "layout", mContext.getPackageName());
		TextView tv = (TextView) inflater.inflate(resId, null).findViewById(mContext.getResources().getIdentifier("tv_title", "id", mContext.getPackageName()));
		View parent = (View)tv.getParent();
		int parentWidth = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		int childWidth  = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
		
		tv.measure( childWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) );
		nHeight = tv.getMeasuredHeight();
		
		return nHeight;
	}
	
	
	public void mAnimateTrack( boolean animateTrack ) {
		mAnimateTrack = animateTrack;
	}

	/**
	 * Passes the dismissal on only when no item action was taken since show().
	 */
	@Override
	public void onDismiss() {
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}
	
	// set listener	
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}
	
	/**
	 * Routes the window's dismissal through this class's onDismiss, which filters before calling
	 * the supplied listener.
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		setOnDismissListener(this);
		mDismissListener = listener;
	}
	
	/**
	 * Inflates the root, finds the tracks group that receives the rows, and sets the root as the
	 * popup content at full width and wrap height.
	 */
	public void setRootViewId(int id) {
		mRootView	 = (ViewGroup) inflater.inflate(id, null);
		
		int resId = mContext.getResources().getIdentifier( "tracks", "id", mContext.getPackageName() );
		mTrack		 = (ViewGroup) mRootView.findViewById( resId );
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
			mRootView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
		else
			mRootView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
		
		setContentView(mRootView);
	}
	
	/**
	 * Resetting mDidAction here makes the dismiss filter reflect only this showing.
	 */
	public void show (View anchor) {
		preShow();
		
		
		int xPos, yPos;
		
		mDidAction = false;
		
		if(anchor instanceof TalrifenView) {
			TalrifenView nxView = (TalrifenView) anchor;
			 
		    long elementHandle = TalrifenElementUtils.getFocusedElementHandle(nxView.getHandle());

		    Rect anchorRect = null;
		    Rect tempR = null;
		    if( elementHandle != 0 ) {		    	
		    	int scrollY = nxView.getRenderer().getScrollY();
		    	anchorRect = TalrifenElementUtils.getRect(elementHandle);
		    	tempR = new Rect( anchorRect.left, anchorRect.top - scrollY, anchorRect.right, anchorRect.bottom - scrollY);
		    }	    
		}					
		
		// The anchor's screen bounds come from its on-screen location plus its size.
		int[] location = new int[2];

		anchor.getLocationOnScreen(location);		
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
				+ anchor.getHeight());
		
		// Auto size the contentView		
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		
		int rootWidth  = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();
		
		int screenWidth  = mWindowManager.getDefaultDisplay().getWidth();
		
		int windowHeight = rootHeight;
		Log.d( "Clipboard", "height: " + windowHeight );
		
		// center horizontally on screen
		xPos = (screenWidth-rootWidth)/2;		
		
		int dyTop		= anchorRect.top;
		
		yPos = dyTop - windowHeight;
		
		// not enough room above the anchor
		if (windowHeight > dyTop) {
			// Example: anchor top 100 and popup height 150 leave no room above. With anchor height
			// 800 and bottom 900 the popup goes at 450. When the height is not less than the
			// bottom, as for an anchor at the screen top, it goes at the bottom.
			yPos = (anchor.getHeight() < anchorRect.bottom) ? anchorRect.bottom / 2 : anchorRect.bottom;
		}
		
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		
		// The track is animated only when animation is enabled and an animation has been set.
		if (mAnimateTrack && mTrackAnim != null) {
			mTrack.startAnimation(mTrackAnim);
		}
	}
}
