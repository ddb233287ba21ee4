/*
 * Lets the user draw colored annotation paths over the last captured screenshot and hands those
 * paths back to the caller as an activity result. A caller builds the launch intent with
 * getIntent, optionally passing existing paths and a Configuration orientation, and reads the
 * edited paths with getResult. onCreate picks a light or dark theme, locks the orientation, then
 * sets up the action bar, image, drawing view and color group in an order that depends on each
 * earlier step. Whether there are unsaved changes is held only in the save button's visibility,
 * which drawing, clearing, state saving and the back-press dialog all set or read.
 */
package com.jalvibex.library.activity;

import app.dialog.ConfirmListener;
import app.dialog.ConfirmationDialog;
import app.inspect.ColoredPath;
import app.support.AppLogger;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.view.DrawingView;
import com.sherlock.aspectratio.AspectRatioImageView;

import java.util.ArrayList;

public class EditScreenshotActivity extends Activity {
    private static final String sLogTag = EditScreenshotActivity.class.getSimpleName();

    /**
     * The result key is written by handleSaveButtonClick and read by getResult, so the two must
     * stay in step; the colored-paths extra and state key share one string.
     */
    private static final String
        ACTIVITY_RESULT = "jalvibex:result",
        EXTRA_COLORED_PATHS = "jalvibex:coloredPaths",
        EXTRA_SCREEN_ORIENTATION = "jalvibex:screenOrientation",
        STATE_COLORED_PATHS = "jalvibex:coloredPaths",
        STATE_HAS_CHANGES = "jalvibex:hasChanges";

    private View
        mCancelButton,
        mClearView;

    private AspectRatioImageView mImageView;

    /**
     * mStartedWithPaths is true only when the launch intent carried a non-empty path list; the
     * clear button uses it to decide whether clearing counts as a change.
     */
    private boolean
        mIsDarkModeEnabled,
        mStartedWithPaths;

    private DrawingView mDrawingView;
    private RadioGroup mLabelColorsGroup;
    /**
     * Maps each color radio button id to its color resource id, filled in initializeLabelColors
     * and read by the checked-change listener.
     */
    private SparseIntArray mLabelControlIdToColorIdMap;
    private TextView mSaveButton;

    /**
     * Both extras are optional: a null argument leaves that extra out, so the activity keeps its
     * default orientation or starts with no paths.
     */
    public static Intent getIntent(Context context, ArrayList<ColoredPath> coloredPaths, Integer screenOrientation) {
        Intent intent = new Intent(context, EditScreenshotActivity.class);

        if (coloredPaths != null) {
            intent.putExtra(EXTRA_COLORED_PATHS, coloredPaths);
        }

        if (screenOrientation != null) {
            intent.putExtra(EXTRA_SCREEN_ORIENTATION, screenOrientation);
        }

        return intent;
    }

    /**
     * Returns null when data is null or lacks the result extra, which is what a cancel produces,
     * because the cancel path finishes without calling setResult.
     */
    public static ArrayList<ColoredPath> getResult(Intent data) {
        if (data != null && data.hasExtra(ACTIVITY_RESULT)) {
            return data.getParcelableArrayListExtra(ACTIVITY_RESULT);
        }

        return null;
    }

    /**
     * Must run after initializeActionBar and initializeViews, since it styles the buttons those
     * methods create and look up; a null text or background color leaves the layout's own color in
     * place.
     */
    private void applyStyle() {
        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        SendBundleActivity.setViewClickedBackgroundColor(mSaveButton, this, appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked,
                appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

        SendBundleActivity.setViewClickedBackgroundColor(mCancelButton, this, appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked,
                appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

        if(appearance.ReportActionBarTextColor != null) {
            mSaveButton.setTextColor(appearance.ReportActionBarTextColor);
        }

        if (appearance.ReportBackgroundColor != null) {
            findViewById(R.id.bottomPanel).setBackgroundColor(appearance.ReportBackgroundColor);
        }
    }

    /**
     * Installs the custom action bar layout whose positive and negative buttons initializeViews
     * later finds through getCustomView, so this has to run first.
     */
    private void initializeActionBar() {
        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_edit_screenshot_action_bar);

        ColorDrawable backgroundColorDrawable;

        // A null appearance color falls back to the theme's jalvibexActionBarBackgroundColor
        // attribute.
        if (appearance.ReportActionBarColor == null) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.jalvibexActionBarBackgroundColor, typedValue, true);

            backgroundColorDrawable = new ColorDrawable(typedValue.data);
        } else {
            backgroundColorDrawable = new ColorDrawable(appearance.ReportActionBarColor);
        }

        actionBar.setBackgroundDrawable(backgroundColorDrawable);
    }

    /**
     * Saved state wins over the intent extras, so edits made before a rotation or recreate are not
     * replaced by the original paths; the save button's visibility is restored from the saved flag
     * because it encodes whether there are changes.
     */
    private void initializeViews(Bundle savedInstanceState) {
        mImageView = (AspectRatioImageView)findViewById(R.id.image);
        Bitmap bitmap = JalvibexCore.getInstance().getScreenshot();

        // The zero-size check keeps the ratio from dividing by zero; a 1080x1920 bitmap, for
        // example, gives a width/height ratio of 0.5625.
        if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
            mImageView.setImageBitmap(bitmap);
            mImageView.setWidthHeightRatio((float) bitmap.getWidth() / bitmap.getHeight());
        } else {
            AppLogger.logWarning(sLogTag, "Last frame is not valid in EditScreenshotActivity");
        }

        mClearView = findViewById(R.id.clear);
        mClearView.setOnClickListener(mClearButtonClickListener);

        mSaveButton = (TextView)getActionBar().getCustomView().findViewById(R.id.positiveButton);
        // The button starts hidden because nothing has changed yet; a finished stroke or a clear
        // of initial paths makes it visible.
        mSaveButton.setVisibility(View.INVISIBLE);
        mSaveButton.setText(R.string.jalvibex_done);
        mSaveButton.setOnClickListener(mSaveButtonClickListener);

        mCancelButton = getActionBar().getCustomView().findViewById(R.id.negativeButton);
        mCancelButton.setOnClickListener(mCancelButtonClickListener);

        mDrawingView = (DrawingView)findViewById(R.id.drawingView);
        mDrawingView.setListener(mDrawingViewListener);

        ViewGroup imageContainer = (ViewGroup)findViewById(R.id.imageContainer);
        mDrawingView.setTouchContainer(imageContainer);

        if (savedInstanceState != null) {
            ArrayList<ColoredPath> paths = savedInstanceState.getParcelableArrayList(STATE_COLORED_PATHS);
            mDrawingView.setPaths(paths);
            if (savedInstanceState.getBoolean(STATE_HAS_CHANGES)) {
                mSaveButton.setVisibility(View.VISIBLE);
            }
        } else if (getIntent() != null && getIntent().hasExtra(EXTRA_COLORED_PATHS)) {
            ArrayList<ColoredPath> paths = getIntent().getParcelableArrayListExtra(EXTRA_COLORED_PATHS);
            mDrawingView.setPaths(paths);
        }
    }

    /**
     * The listener is attached before blue is checked, and the paint color is then set to blue
     * explicitly, so drawing always starts in blue.
     */
    private void initializeLabelColors() {
        mLabelControlIdToColorIdMap = new SparseIntArray();
        mLabelControlIdToColorIdMap.put(R.id.blue, R.color.jalvibex_screenshot_label_blue_color);
        mLabelControlIdToColorIdMap.put(R.id.red, R.color.jalvibex_screenshot_label_red_color);
        mLabelControlIdToColorIdMap.put(R.id.yellow, R.color.jalvibex_screenshot_label_yellow_color);
        mLabelControlIdToColorIdMap.put(R.id.green, R.color.jalvibex_screenshot_label_green_color);

        mLabelColorsGroup = (RadioGroup)findViewById(R.id.colorsGroup);
        mLabelColorsGroup.setOnCheckedChangeListener(mLabelColorCheckedChangeListener);

        ((RadioButton)mLabelColorsGroup.findViewById(R.id.blue)).setChecked(true);
        int blueColorResId = mLabelControlIdToColorIdMap.get(R.id.blue);
        int blueColor = getResources().getColor(blueColorResId);

        mDrawingView.setPaintColor(blueColor);
    }

    /**
     * An empty path list counts as starting without paths, so clearing it is not treated as a
     * change.
     */
    private void initializeStartedWithPath(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_COLORED_PATHS)) {
            ArrayList<ColoredPath> paths = getIntent().getParcelableArrayListExtra(EXTRA_COLORED_PATHS);

            mStartedWithPaths = (paths != null && !paths.isEmpty());
        } else {
            mStartedWithPaths = false;
        }
    }

    /**
     * The intent carries a Configuration orientation constant, which is converted to an
     * ActivityInfo constant because setRequestedOrientation takes those.
     */
    private void setOrientationIfNecessary(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_SCREEN_ORIENTATION)) {
            int requestedScreenOrientation = intent.getIntExtra(EXTRA_SCREEN_ORIENTATION, Configuration.ORIENTATION_UNDEFINED);
            requestedScreenOrientation = convertScreenOrientationFromConfigurationToActivityInfo(requestedScreenOrientation);
            setRequestedOrientation(requestedScreenOrientation);
        }
    }

    /**
     * Returns whatever paths the drawing view holds, including any that came in with the intent,
     * with RESULT_OK.
     */
    private void handleSaveButtonClick() {
        Intent intent = new Intent();
        intent.putExtra(ACTIVITY_RESULT, mDrawingView.getPaths());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
     */
    private void handleCancelButtonClick() {
        finish();
    }

    /**
     * The save button's visibility is the only record of unsaved changes.
     */
    private boolean haveChanges() {
        return mSaveButton.getVisibility() == View.VISIBLE;
    }

    /**
     * A rotation of 180 or 270 on a device whose natural orientation matches the request means the
     * screen is upside down, so the reverse variant is chosen. For example, a portrait-natural
     * phone at rotation 180 asked for portrait gets REVERSE_PORTRAIT, while at rotation 90 it gets
     * PORTRAIT; a landscape request on that phone always gets LANDSCAPE. Undefined or any other
     * value falls through to LANDSCAPE.
     */
    private static int convertScreenOrientationFromConfigurationToActivityInfo(int screenOrientation) {
        // rotation in degrees
        int displayRotation = JalvibexCore.getInstance().getDeviceInfoProvider().getDisplayRotation(JalvibexCore.getInstance().getContext());
        int deviceNaturalOrientation = JalvibexCore.getInstance().getDeviceInfoProvider().getNaturalOrientation(JalvibexCore.getInstance().getContext());

        switch (screenOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                if (displayRotation != 0 && displayRotation != 90 && deviceNaturalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }

            case Configuration.ORIENTATION_PORTRAIT: {
                if (displayRotation != 0 && displayRotation != 90 && deviceNaturalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }

            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Masking uiMode isolates the night bits, which can be YES, NO or undefined.
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Recreating makes onCreate pick the matching theme again; paths and the change flag
        // survive through onSaveInstanceState. An undefined night mode does not trigger a
        // recreate.
        if (nightMode == Configuration.UI_MODE_NIGHT_YES || nightMode == Configuration.UI_MODE_NIGHT_NO) {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Anything other than an explicit night-yes, including undefined, gets the light theme.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (nightMode != Configuration.UI_MODE_NIGHT_YES) {
            // The theme is set before setContentView so the inflated views use it.
            setTheme(R.style.JalvibexActivityLightTheme);
            mIsDarkModeEnabled = false;
        } else {
            setTheme(R.style.JalvibexActivityDarkTheme);
            mIsDarkModeEnabled = true;
        }

        // The orientation is requested before the layout is set; initializeLabelColors comes after
        // initializeViews because it needs mDrawingView, and applyStyle comes last because it
        // needs the buttons.
        setOrientationIfNecessary(getIntent());
        setContentView(R.layout.jalvibex_activity_edit_screenshot);
        initializeActionBar();
        initializeViews(savedInstanceState);
        initializeStartedWithPath(getIntent());
        initializeLabelColors();

        applyStyle();
    }

    /**
     * Stores the current paths and the change flag so initializeViews can restore both after a
     * rotation or recreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<ColoredPath> paths = mDrawingView.getPaths();

        outState.putParcelableArrayList(STATE_COLORED_PATHS, paths);
        outState.putBoolean(STATE_HAS_CHANGES, haveChanges());
    }

    /**
     * With unsaved changes a confirmation dialog opens, where the positive choice saves and
     * returns the paths and the negative choice discards them by cancelling; without changes the
     * default back behavior finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (haveChanges()) {
            // The dark-mode flag set in onCreate lets the dialog match the activity's theme.
            ConfirmationDialog confirmDialog = new ConfirmationDialog(this, mIsDarkModeEnabled);

            confirmDialog.setTitleText(getString(R.string.jalvibex_remove_screenshot_changes_title));

            confirmDialog.setDescription(getString(R.string.jalvibex_remove_screenshot_changes_description));
            confirmDialog.setNegativeText(getString(R.string.jalvibex_remove_screenshot_changes_remove));
            confirmDialog.setPositiveText(getString(R.string.jalvibex_remove_screenshot_changes_save));
            confirmDialog.setListener(new ConfirmListener() {
                @Override
                public void onPositiveButtonClick() {
                    handleSaveButtonClick();
                }

                @Override
                public void onNegativeButtonClick() {
                    handleCancelButtonClick();
                }
            });

            confirmDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private final RadioGroup.OnCheckedChangeListener mLabelColorCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Looks up the color resource for the newly checked button and switches the paint
            // color, so only strokes drawn after the change use it.
            int colorResourceId = mLabelControlIdToColorIdMap.get(checkedId);
            int color = getResources().getColor(colorResourceId);

            mDrawingView.setPaintColor(color);
        }
    };

    /**
     * Clearing plays the clear animation and removes all paths. If the activity opened with paths,
     * clearing them differs from the starting state, so the save button is shown; if it opened
     * empty, clearing returns to the start, so the button is hidden again.
     */
    private final View.OnClickListener mClearButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(EditScreenshotActivity.this, R.anim.jalvibex_clear_screenshot);
            mClearView.startAnimation(animation);
            mDrawingView.clearPaths();
            if (mStartedWithPaths) {
                mSaveButton.setVisibility(View.VISIBLE);
            } else {
                mSaveButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    private final View.OnClickListener mSaveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleSaveButtonClick();
        }
    };

    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleCancelButtonClick();
        }
    };

    /**
     * Each finished stroke marks the drawing as changed by showing the save button.
     */
    private final DrawingView.PathListener mDrawingViewListener = new DrawingView.PathListener() {
        @Override
        public void onPathFinished() {
            mSaveButton.setVisibility(View.VISIBLE);
        }
    };
}
