/*
 * Shows a modal, borderless progress dialog over a TalrifenUpdatorActivity while updates are
 * checked or applied. The constructor prepares a transparent, untitled window and sets a default
 * message. createWaitDialog then builds the views in code for the chosen mode, places the window
 * according to the resource manager's dialog-position setting and shows it. setCount rewrites the
 * message with progress figures and only works once createWaitDialog has created the text view.
 * The user cannot close the dialog, so the code that opens it must also dismiss it.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrifen.util.AndroidDisplayUtils;
import com.talrifen.util.ResourceUtils;

public class LoadingDialog extends Dialog {
    private TalrifenUpdatorActivity mTalrifenActivity = null;
    private Context mContext;
    /**
     * Selects the layout in createWaitDialog: 0 builds a centered spinner and 1 builds a
     * horizontal bar; any other value builds nothing.
     */
    protected int mMode = 0;
    private String mUpdateTxt;
    protected TextView mTextView;
    protected ProgressBar mProgressBar;

    protected int maxCount = 0;
    protected int curCount = 1;

    public LoadingDialog(Context context) {
        super(context);

        mContext = context;

        // requestFeature must run before any content is set, so it has to happen here in the
        // constructor and not in createWaitDialog.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent decor view and the cleared dim flag leave only the small frame panel
        // visible over the activity.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The context must be a TalrifenUpdatorActivity, or this cast throws ClassCastException.
        mTalrifenActivity = (TalrifenUpdatorActivity)mContext;

        ResourceUtils resourceUtils = ResourceUtils.getInstance();
        setUpdateTxt(resourceUtils.getStringFromResourceName("BeingUpdated"));
        // Touching outside does nothing, and onBackPressed is empty, so only code can close the
        // dialog.
        this.setCanceledOnTouchOutside(false);
    }

    @SuppressLint("NewApi")
    public void createWaitDialog(int mode) {
        mMode = mode;

        // Hides any dialog already on screen before its content is replaced; show at the end of
        // the method makes it visible again.
        this.dismiss();

        if (mMode == 0) {
            LinearLayout rootLayout = new LinearLayout(mContext);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setGravity(Gravity.CENTER);

            ResourceUtils resourceUtils = ResourceUtils.getInstance();
            // Mode 0 always replaces the message with the check-for-updates string, so a later
            // setCount in this mode builds on that text.
            setUpdateTxt(resourceUtils.getStringFromResourceName("checkforupdates"));

            mTextView = new TextView(mContext);
            mTextView.setText(getUpdateTxt());
            mTextView.setTextColor(Color.WHITE);
            mTextView.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT );

            mProgressBar = new ProgressBar(mContext);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setBackgroundColor(Color.TRANSPARENT);

            // The spinner is a fixed 50x50 dp square set 17 dp below the message.
            LinearLayout.LayoutParams pBParam = new LinearLayout.LayoutParams(
                    AndroidDisplayUtils.dipToPixel(mContext, 50),
                    AndroidDisplayUtils.dipToPixel(mContext, 50) );
            pBParam.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext, 17), 0, 0);

            LinearLayout frameLayout = new LinearLayout(mContext);
            frameLayout.setOrientation(LinearLayout.VERTICAL);
            frameLayout.setGravity(Gravity.CENTER);

            // An empty message gets a fully transparent frame; otherwise 0x88000000 gives an ARGB
            // black backing at about 53 percent opacity. setBackground exists only from API 16
            // (Jelly Bean), so older devices use setBackgroundDrawable, and the NewApi lint
            // suppression covers this.
            if (mTextView.getText().toString().equalsIgnoreCase("")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    frameLayout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                else
                    frameLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
            } else {
                frameLayout.setBackgroundColor(0x88000000);
            }

            LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(
                    AndroidDisplayUtils.dipToPixel(mContext, 150),
                    AndroidDisplayUtils.dipToPixel(mContext, 100) );

            frameLayout.addView(mTextView, textParam);
            frameLayout.addView(mProgressBar, pBParam);
            rootLayout.addView(frameLayout, frameParam);
            setContentView(rootLayout);
        } else if (mMode == 1) {
            LinearLayout rootLayout = new LinearLayout(mContext);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            mTextView = new TextView(mContext);
            // Mode 1 keeps the current message, either the constructor's default or whatever
            // setUpdateTxt stored.
            mTextView.setText(getUpdateTxt());
            mTextView.setTextColor(Color.WHITE);
            mTextView.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT );

            // The horizontal style makes the bar fill the frame's width instead of showing a
            // spinner.
            mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);

            mProgressBar.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams pBParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT );
            pBParam.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext, 20), 0, 0);

            LinearLayout frameLayout = new LinearLayout(mContext);
            frameLayout.setOrientation(LinearLayout.VERTICAL);
            frameLayout.setGravity(Gravity.CENTER);

            if (mTextView.getText().toString().equalsIgnoreCase("")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    frameLayout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                else
                    frameLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
            } else {
                frameLayout.setBackgroundColor(0x88000000);
            }
            // The 20 dp side padding stops the full-width bar from touching the edges of the
            // 150x100 dp frame.
            frameLayout.setPadding(AndroidDisplayUtils.dipToPixel(mContext, 20), 0,
                    AndroidDisplayUtils.dipToPixel(mContext, 20), 0);

            LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(
                    AndroidDisplayUtils.dipToPixel(mContext, 150),
                    AndroidDisplayUtils.dipToPixel(mContext, 100) );

            frameLayout.addView(mTextView, textParam);
            frameLayout.addView(mProgressBar, pBParam);
            rootLayout.addView(frameLayout, frameParam);
            setContentView(rootLayout);
        }

        TalrifenResourceManager resMgr = TalrifenResourceManager.getInstance();
        // Without a resource manager, the window keeps its default placement and is still shown.
        if (resMgr != null) {
            int dialogPos = resMgr.getConfig().getApplicationConfig().getDialogPosition();
            if (dialogPos == 0) {
                getWindow().setGravity(Gravity.CENTER);
                WindowManager.LayoutParams params = this.getWindow().getAttributes();
                // Position 0 lifts the dialog a third of the screen height above center; for
                // example, a 1920-pixel-tall display gives y = -640.
                params.y = - (getContext().getResources().getDisplayMetrics().heightPixels / 3);
            } else if (dialogPos == 2) {
                getWindow().setGravity(Gravity.CENTER);
                WindowManager.LayoutParams params = this.getWindow().getAttributes();
                // Position 2 lowers the dialog a quarter of the screen height; the same 1920-pixel
                // display gives y = 480. Any other value leaves the dialog centered.
                params.y = getContext().getResources().getDisplayMetrics().heightPixels / 4;
            } else {
                getWindow().setGravity(Gravity.CENTER);
            }
        }
        this.show();
    }

    public void setMode(int mode){
        mMode = mode;
    }

    public int getMode(){
        return mMode;
    }

    public Dialog getDialog() {
        return this;
    }

    /**
     * Stores the text only; the visible TextView changes on the next createWaitDialog in mode 1 or
     * on setCount.
     */
    public void setUpdateTxt(String str){
        mUpdateTxt = str;
    }

    public String getUpdateTxt(){
        return  mUpdateTxt;
    }

    public void setCount(int cur, int max, int percent) {
        // Throws NullPointerException if createWaitDialog has not yet created mTextView. For
        // example, the text "Updating" with cur 3, max 10 and percent 30 gives "Updating", then a
        // line break, then "30%..(3/10)".
        mTextView.setText(mUpdateTxt + "\r\n"+ percent + "%.." + "(" + cur + "/" + max + ")");
    }

    @Override
    public void onBackPressed() {

    }
}
