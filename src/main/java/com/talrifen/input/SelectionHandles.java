/*
 * Draws three draggable text-selection handle images (a center caret handle and left and right
 * selection handles) and reports their drags to a linked view. The constructor loads the
 * platform's own handle drawables by name, picking the resource names by SDK level, and hides all
 * three handles. Callers pass caret coordinates to updateMiddleMarker or updateSelectionHandle,
 * and each one posts a layout change to the UI thread that sets the handle's top-left margins.
 * Touch listeners convert raw touch coordinates into the view's space and pass positions to the
 * linked view with a handle index. setupHandlesEvent must run before any handle is shown or
 * positioned, because each positioning runnable reads the linked view's renderer scroll.
 */
package com.talrifen.input;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;

public class SelectionHandles {

	private static final String LOG_TAG = "SelectionHandles";

	private Context context;

	// center handler at caret
	private ImageView selectionHandleCenter; // handler image
	/**
	 * Reused for every center move; if it is null, the runnable takes the params back from the
	 * image view.
	 */
	FrameLayout.LayoutParams middleLayoutParam;
	/**
	 * Margins last applied, in view coordinates after scroll; a drag start reads the Y value as
	 * its base.
	 */
	private int prevMiddleMarkerPosX;
	private int prevMiddleMarkerPosY;
	/**
	 * Caret coordinates last applied, before the handle offset; reshowing the handle and
	 * isChangedMarkerPos both use them.
	 */
	private int lastCenterCaretX;
	private int lastCenterCaretY;
	/**
	 * Gates updateMiddleMarker; parentEvent clears it on touch down and sets it on touch up.
	 */
	private boolean isEnabledSelectionHandleCenter;

	// left & right handle at selected text
	private ImageView selectionHandleLeft;
	private ImageView selectionHandleRight;
	FrameLayout.LayoutParams leftLayoutParam;
	FrameLayout.LayoutParams rightLayoutParam;
	private int prevLeftHandlePosX;
	private int prevLeftHandlePosY;
	private int prevRightHandlePosX;
	private int prevRightHandlePosY;
	private int lastLeftCaretX;
	private int lastLeftCaretY;
	private int lastRightCaretX;
	private int lastRightCaretY;
	/**
	 * Gates updateSelectionHandle for both the left and right handles together.
	 */
	private boolean isEnabledSelectionHandleLeftRight;

	// attributes
	private int selectionHandleWidth;
	private int selectionHandleHeight;

	/**
	 * Drag state shared by all three touch listeners, so only one drag at a time stays consistent.
	 */
	private int baseCenterPosY;
	private int firstTouchedPosY;
	private int baseSelectionPosY;
	/**
	 * Step for vertical snapping; it must be positive while isMultiline is true, because the snap
	 * divides by it.
	 */
	private int caretHeight;
	private int correctX;
	private int correctY;
	private boolean isMultiline;

	private TalrifenView linkedView;

	public SelectionHandles(Context context) {

		int selectionHandleLeftResID;
		int selectionHandleRightResID;
		int selectionHandleCenterResID;

		int sdk = Build.VERSION.SDK_INT;

		// The drawables are looked up at run time in the platform's own resources; below N the
		// older names are used, and from N on the _mtrl_alpha ones.
		if (sdk < Build.VERSION_CODES.N) {
			selectionHandleLeftResID = Resources.getSystem().getIdentifier("text_select_handle_left", "drawable",
					"android");

			selectionHandleRightResID = Resources.getSystem().getIdentifier("text_select_handle_right", "drawable",
					"android");
			selectionHandleCenterResID = Resources.getSystem().getIdentifier("text_select_handle_middle", "drawable",
					"android");
		} else {
			selectionHandleLeftResID = Resources.getSystem().getIdentifier("text_select_handle_left_mtrl_alpha",
					"drawable", "android");

			selectionHandleRightResID = Resources.getSystem().getIdentifier("text_select_handle_right_mtrl_alpha",
					"drawable", "android");
			selectionHandleCenterResID = Resources.getSystem().getIdentifier("text_select_handle_middle_mtrl_alpha",
					"drawable", "android");
		}

		this.context = context;

		// Center marker image
		middleLayoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		middleLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;

		// Left image handle
		leftLayoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;

		// Right image handle
		rightLayoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;

		// Center marker image setting
		selectionHandleCenter = new ImageView(context);
		selectionHandleCenter.setImageResource(selectionHandleCenterResID);
		selectionHandleCenter.setLayoutParams(middleLayoutParam);
		selectionHandleCenter.setScaleType(ScaleType.MATRIX);
		// The intrinsic size is read right after setImageResource, so it depends on the drawable
		// being found.
		selectionHandleWidth = selectionHandleCenter.getDrawable().getIntrinsicWidth();
		selectionHandleHeight = selectionHandleCenter.getDrawable().getIntrinsicHeight();
		Log.d(LOG_TAG, "selectionHandleHeight=" + selectionHandleHeight);

		// The hide is posted to the UI thread, so it can happen after the constructor returns.
		setVisibilitySelectionHandleCenter(false);

		// Left image handle setting
		selectionHandleLeft = new ImageView(context);
		selectionHandleLeft.setImageResource(selectionHandleLeftResID);
		selectionHandleLeft.setLayoutParams(leftLayoutParam);
		selectionHandleLeft.setScaleType(ScaleType.MATRIX);

		setVisibilitySelectionHandleLeft(false);

		// Right image handle setting
		selectionHandleRight = new ImageView(context);
		selectionHandleRight.setImageResource(selectionHandleRightResID);
		selectionHandleRight.setLayoutParams(rightLayoutParam);
		selectionHandleRight.setScaleType(ScaleType.MATRIX);

		setVisibilitySelectionHandleRight(false);

		// The blue tint is applied only where the _mtrl_alpha drawables were chosen.
		if (sdk >= Build.VERSION_CODES.N) {
			ColorStateList selectHandleImageColor = ColorStateList.valueOf(Color.BLUE);
			selectionHandleLeft.setImageTintList(selectHandleImageColor);
			selectionHandleRight.setImageTintList(selectHandleImageColor);
			selectionHandleCenter.setImageTintList(selectHandleImageColor);
		}
	}

	private void setPosSelectionHandleCenter(final int caretPosX, final int caretPosY) {

		// Layout changes run on the UI thread later. The prev* and lastCenterCaret* fields change
		// only when the runnable runs, so isChangedMarkerPos compares against the last applied
		// position.
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (middleLayoutParam == null) {
					middleLayoutParam = (FrameLayout.LayoutParams) selectionHandleCenter.getLayoutParams();
				}
				int scrollY = linkedView.getRenderer().getScrollY();
				// Centers the handle horizontally on the caret: width 40 and caret x 100 give a
				// left margin of 80. The top margin subtracts the renderer scroll to turn content
				// Y into view Y: caret 500 and scroll 200 give 300.
				middleLayoutParam.leftMargin = caretPosX - (selectionHandleWidth / 2);
				middleLayoutParam.topMargin = caretPosY - scrollY;
				selectionHandleCenter.setLayoutParams(middleLayoutParam);

				prevMiddleMarkerPosX = caretPosX - (selectionHandleWidth / 2);
				prevMiddleMarkerPosY = caretPosY - scrollY;
				lastCenterCaretX = caretPosX;
				lastCenterCaretY = caretPosY;

				if (selectionHandleCenter.getVisibility() != View.VISIBLE) {
					selectionHandleCenter.setVisibility(View.VISIBLE);
				}
				// Keeps the handle above sibling views that are added later.
				selectionHandleCenter.bringToFront();
			}
		});
	}

	private void setPosSelectionHandleLeft(final int caretPosX, final int caretPosY) {

		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (leftLayoutParam == null) {
					leftLayoutParam = (FrameLayout.LayoutParams) selectionHandleLeft.getLayoutParams();
				}
				int scrollY = linkedView.getRenderer().getScrollY();
				// The left handle's tip sits three quarters across its width, and integer division
				// runs first: width 42 gives 42/4 = 10, times 3 = 30, so caret x 100 gives margin
				// 70.
				leftLayoutParam.leftMargin = caretPosX - (selectionHandleWidth / 4 * 3);
				leftLayoutParam.topMargin = caretPosY - scrollY;
				selectionHandleLeft.setLayoutParams(leftLayoutParam);

				prevLeftHandlePosX = caretPosX - (selectionHandleWidth / 4 * 3);
				prevLeftHandlePosY = caretPosY - scrollY;
				lastLeftCaretX = caretPosX;
				lastLeftCaretY = caretPosY;

				if (selectionHandleLeft.getVisibility() != View.VISIBLE) {
					selectionHandleLeft.setVisibility(View.VISIBLE);
				}

				selectionHandleLeft.bringToFront();
			}
		});
	}

	private void setPosSelectionHandleRight(final int caretPosX, final int caretPosY) {

		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (rightLayoutParam == null) {
					rightLayoutParam = (FrameLayout.LayoutParams) selectionHandleRight.getLayoutParams();
				}
				int scrollY = linkedView.getRenderer().getScrollY();
				// The right handle's tip sits a quarter across: width 42 gives margin caret x
				// minus 10.
				rightLayoutParam.leftMargin = caretPosX - (selectionHandleWidth / 4);
				rightLayoutParam.topMargin = caretPosY - scrollY;
				selectionHandleRight.setLayoutParams(rightLayoutParam);

				prevRightHandlePosX = caretPosX - (selectionHandleWidth / 4);
				prevRightHandlePosY = caretPosY - scrollY;
				lastRightCaretX = caretPosX;
				lastRightCaretY = caretPosY;

				if (selectionHandleRight.getVisibility() != View.VISIBLE) {
					selectionHandleRight.setVisibility(View.VISIBLE);
				}

				selectionHandleRight.bringToFront();
			}
		});
	}

	public int getCaretHeight() {
		return caretHeight;
	}

	public ImageView getSelectionHandleCenter() {
		return selectionHandleCenter;
	}

	public int getSelectionHandleHeight() {
		return selectionHandleHeight;
	}

	/**
	 * @return the selectionHandleLeft
	 */
	public ImageView getSelectionHandleLeft() {
		return selectionHandleLeft;
	}

	/**
	 * @return the selectionHandleRight
	 */
	public ImageView getSelectionHandleRight() {
		return selectionHandleRight;
	}

	/**
	 * Compares only with the center caret last applied by the UI runnable, so a call made before a
	 * posted move has run still compares with the older position.
	 */
	public boolean isChangedMarkerPos(int caretPosX, int caretPosY) {
		if (lastCenterCaretX != caretPosX || lastCenterCaretY != caretPosY) {
			return true;
		}

		return false;
	}

	public boolean isEnabledCenterHandle() {
		return isEnabledSelectionHandleCenter;
	}

	public boolean isEnabledSelectionHandle() {
		return isEnabledSelectionHandleLeftRight;
	}

	/**
	 * Touch down anywhere on the parent disables and hides the center handle. Touch up only
	 * re-enables it; the next updateMiddleMarker call shows it again.
	 */
	public void parentEvent(MotionEvent event) {

		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isEnabledSelectionHandleCenter = false;
			this.setVisibilitySelectionHandleCenter(false);
			break;

		case MotionEvent.ACTION_UP:
			isEnabledSelectionHandleCenter = true;
			break;
		}

	}

	public void setEnableSelectionHandleCenter(boolean enabled) {
		isEnabledSelectionHandleCenter = enabled;
	}

	public void setEnableSelectionHandleLeftRight(boolean enabled) {
		isEnabledSelectionHandleLeftRight = enabled;
	}

	/**
	 * True reshows the handle at the last applied caret coordinates, which are 0,0 before any
	 * update; false hides it with GONE, posted to the UI thread.
	 */
	public void setVisibilitySelectionHandleCenter(boolean hasFocus) {

		if (hasFocus) {
			this.setPosSelectionHandleCenter(lastCenterCaretX, lastCenterCaretY);
		} else {
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectionHandleCenter.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Same pattern as the center version, using the left handle's last caret coordinates.
	 */
	public void setVisibilitySelectionHandleLeft(boolean hasFocus) {

		if (hasFocus) {
			this.setPosSelectionHandleLeft(lastLeftCaretX, lastLeftCaretY);
		} else {
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectionHandleLeft.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Same pattern as the center version, using the right handle's last caret coordinates.
	 */
	public void setVisibilitySelectionHandleRight(boolean hasFocus) {

		if (hasFocus) {
			this.setPosSelectionHandleRight(lastRightCaretX, lastRightCaretY);
		} else {
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectionHandleRight.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Stores the view that the positioning runnables read scroll from, and installs listeners that
	 * return true, so every touch on a handle is consumed.
	 */
	public void setupHandlesEvent(TalrifenView linkedView) {

		this.linkedView = linkedView;

		selectionHandleCenter.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Ends any pending composition before the caret starts moving.
					KeypadManager.getInstance().forceFinishIfComposing();

					linkedView.selectionHandleCenterDragging(true);
					// The drag base is the handle's applied top margin, not the touch point, so
					// small finger offsets do not shift the caret line.
					baseCenterPosY = prevMiddleMarkerPosY;
					// Raw screen Y is multiplied by the element scale factor so it is comparable
					// with the margins.
					firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY());
					break;
				case MotionEvent.ACTION_MOVE:
					int centerHandlePosX = (int) (event.getRawX() * TalrifenElementUtils.getScaleX());
					int centerHandlePosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY());

					int addPosY = 0;

					// snap vertical movement to whole caret lines
					if (isMultiline) {
						if (centerHandlePosY - firstTouchedPosY > caretHeight) {
							addPosY = ((int) Math.floor((centerHandlePosY - firstTouchedPosY) / caretHeight))
									* caretHeight;
						} else if (firstTouchedPosY - centerHandlePosY > caretHeight) {
							addPosY = -((int) Math.floor((firstTouchedPosY - centerHandlePosY) / caretHeight))
									* caretHeight;
						}
					}

					correctX = centerHandlePosX;
					// Reports a point half a line above the snapped top: base 300, add 60 and
					// height 30 give 345. X is the raw touch X with no offset.
					correctY = baseCenterPosY + addPosY - (caretHeight / 2);

					// The last argument tells the linked view which handle moved: 0 center, 1
					// left, 2 right.
					linkedView.selectionHandleMovedPos(correctX, correctY, 0);
					break;
				// Any action other than down or move, including up and cancel, ends center
				// dragging.
				default:
					linkedView.selectionHandleCenterDragging(false);
					break;
				}
				return true;
			}
		});

		selectionHandleLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Left and right share baseSelectionPosY and firstTouchedPosY with the center
					// listener; each down resets them.
					baseSelectionPosY = prevLeftHandlePosY;
					firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY());
					break;
				case MotionEvent.ACTION_MOVE:
					int leftHandlePosX = (int) (event.getRawX() * TalrifenElementUtils.getScaleX());
					int leftHandlePosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY());

					int addPosY = 0;

					// snap vertical movement to whole caret lines
					if (isMultiline) {
						if (leftHandlePosY - firstTouchedPosY > caretHeight) {
							addPosY = ((int) Math.floor((leftHandlePosY - firstTouchedPosY) / caretHeight))
									* caretHeight;
						} else if (firstTouchedPosY - leftHandlePosY > caretHeight) {
							addPosY = -((int) Math.floor((firstTouchedPosY - leftHandlePosY) / caretHeight))
									* caretHeight;
						}
					}

					// Shifts the touch X right by a quarter of the handle width before reporting.
					correctX = leftHandlePosX + selectionHandleWidth / 4;
					correctY = baseSelectionPosY + addPosY - (caretHeight / 2);

					linkedView.selectionHandleMovedPos(correctX, correctY, 1);
					break;
				case MotionEvent.ACTION_UP:
					// On release, shows the clipboard menu, passing the password flag from the
					// view's clipboard context menu.
					linkedView.showClipboard(true, linkedView.getClipboardContextMenu().isPassword());
					break;
				}
				return true;
			}

		});

		selectionHandleRight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					baseSelectionPosY = prevRightHandlePosY;
					firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY());
					break;
				case MotionEvent.ACTION_MOVE:
					int rightHandlePosX = (int) (event.getRawX() * TalrifenElementUtils.getScaleX());
					int rightHandlePosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY());

					int addPosY = 0;

					// snap vertical movement to whole caret lines
					if (isMultiline) {
						if (rightHandlePosY - firstTouchedPosY > caretHeight) {
							addPosY = ((int) Math.floor((rightHandlePosY - firstTouchedPosY) / caretHeight))
									* caretHeight;
						} else if (firstTouchedPosY - rightHandlePosY > caretHeight) {
							addPosY = -((int) Math.floor((firstTouchedPosY - rightHandlePosY) / caretHeight))
									* caretHeight;
						}
					}

					// Shifts the touch X left by a quarter of the handle width, mirroring the left
					// handle.
					correctX = rightHandlePosX - selectionHandleWidth / 4;
					correctY = baseSelectionPosY + addPosY - (caretHeight / 2);

					linkedView.selectionHandleMovedPos(correctX, correctY, 2);
					break;
				case MotionEvent.ACTION_UP:
					linkedView.showClipboard(true, linkedView.getClipboardContextMenu().isPassword());
					break;
				}
				return true;
			}
		});
	}

	/**
	 * caretHeight and isMultiline are stored only while the center handle is enabled, so drags
	 * keep the older values otherwise.
	 */
	public void updateMiddleMarker(int caretPosX, int caretPosY, int caretHeight, boolean isMultiline) {
		if (isEnabledSelectionHandleCenter) {
			this.caretHeight = caretHeight;
			this.isMultiline = isMultiline;
			setPosSelectionHandleCenter(caretPosX, caretPosY);
		}
	}

	public void updateSelectionHandle(int leftHandlePosX, int leftHandlePosY, int rightHandlePosX, int rightHandlePosY,
			int caretHeight, boolean isMultiline) {

		// Entering selection always hides the center handle, even when the left and right handles
		// are disabled.
		if (getSelectionHandleCenter().getVisibility() == View.VISIBLE) {
			setVisibilitySelectionHandleCenter(false);
		}

		if (isEnabledSelectionHandleLeftRight) {
			this.caretHeight = caretHeight;
			this.isMultiline = isMultiline;
			// The left and right moves are posted as separate runnables, so each handle updates on
			// its own UI pass.
			setPosSelectionHandleLeft(leftHandlePosX, leftHandlePosY);
			setPosSelectionHandleRight(rightHandlePosX, rightHandlePosY);
		}
	}
}
