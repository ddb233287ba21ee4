/*
 * Shows a bug-report form where the user enters a summary, description, email and optional labels,
 * picks one of five severities, and can annotate or remove a captured screenshot. onCreate picks a
 * light or dark theme, builds the action bar and views, applies configured colours and hints,
 * loads the screenshot, and prefills fields from an optional SendBundleInfo extra. Text watchers
 * re-run validation on required fields, which shows or hides the send button. Sending or
 * cancelling reports the outcome through JalvibexInternalAdapter.onSendBundleActivityResult and
 * finishes. Strokes from EditScreenshotActivity are kept in mPaths, redrawn onto a mutable copy of
 * the screenshot, and saved across recreation.
 */
package com.jalvibex.library.send;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexConfig;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.R;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.view.DrawingView;

import app.dialog.ConfirmListener;
import app.dialog.ConfirmationDialog;
import app.dialog.InfoDialog;
import app.inspect.ColoredPath;
import graphics.PaintSession;
import lifecycle.LifecycleEventDispatcher;
import app.support.AppLogger;
import app.support.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendBundleActivity extends Activity {
    private static final String sLogTag = SendBundleActivity.class.getSimpleName();
    private static final boolean sIsVerbose = false;
    /**
     * Intent extra keys, read back by getSendBundleInfoExtra and getSourceExtra;
     * STATE_COLORED_PATHS keys the stroke list in the saved instance state.
     */
    private static final String EXTRA_REPORT_SOURCE = "jalvibex:reportSource";
    private static final String EXTRA_SEND_BUNDLE_INFO = "jalvibex:sendBundleInfo";
    private static final String STATE_COLORED_PATHS = "jalvibex:coloredPaths";
    /**
     * Matches the result delivered to onActivityResult after the screenshot editor started by
     * mEditScreenshotClickListener returns.
     */
    private static final int EDIT_SCREENSHOT_REQUEST_CODE = 252;
    /**
     * Starts true and is recomputed by validateInputs on each watched text change; the send
     * button's enabled state, its visibility and its click handler all follow it.
     */
    private boolean areInputsValid = true;
    private TextView mSummaryView, mDescriptionView, mEmailView, mLabelsView;
    private TextView mVersionView;
    private ImageView mScreenshotView;
    private View mScreenshotContainer, mIssueTypesPanel;
    private TextView mEditScreenshotView;
    private View mRemoveScreenshotView;
    protected TextView mPositiveButton;
    protected View mNegativeButton;
    private List<View> mSeverityViews;
    private boolean mIsDarkModeEnabled;
    /**
     * Strokes returned by the screenshot editor, in drawing order; it is replaced on each
     * successful edit and stored in onSaveInstanceState so the annotations survive recreation.
     */
    private final ArrayList<ColoredPath> mPaths = new ArrayList<ColoredPath>();
    /**
     * mInitialBitmap stays unmodified so annotations can be redrawn from scratch; mAnnotatedBitmap
     * is its mutable copy, shown in mScreenshotView and drawn on through mCanvas with mPaint.
     */
    private Bitmap mInitialBitmap, mAnnotatedBitmap;
    private Paint mPaint;
    private Canvas mCanvas;

    /**
     * Get the start intent for SendBundleActivity. The optional SendBundleInfo is used
     * for populating default form values.
     *
     * @param context
     * @param sendBundleInfo Prefilled values for the manual bug reporting form
     * @param source Specifies the way this issue was initiated
     * @return intent that starts SendBundleActivity
     */
    public static Intent getIntent(Context context, SendBundleInfo sendBundleInfo, CreateIssueRequest.Source source) {
        // A null sendBundleInfo or source adds no extra, so the matching reader returns null and
        // the form falls back to defaults.
        final Intent intent = new Intent(context, SendBundleActivity.class);

        if (sendBundleInfo != null) {
            intent.putExtra(EXTRA_SEND_BUNDLE_INFO, sendBundleInfo);
        }
        if (source != null) {
            intent.putExtra(EXTRA_REPORT_SOURCE, source);
        }
        return intent;
    }

    private void applyPlaceholdersContent() {
        final JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        // A placeholder replaces the layout's hint only when it is non-null and non-empty; an
        // empty string leaves the layout hint in place.
        if (!StringUtils.isNullOrEmpty(appearance.ReportSummaryPlaceholder)) {
            mSummaryView.setHint(appearance.ReportSummaryPlaceholder);
        }
        if (!StringUtils.isNullOrEmpty(appearance.ReportDescriptionPlaceholder)) {
            mDescriptionView.setHint(appearance.ReportDescriptionPlaceholder);
        }
        if (!StringUtils.isNullOrEmpty(appearance.ReportLabelsPlaceholder)) {
            mLabelsView.setHint(appearance.ReportLabelsPlaceholder);
        }
        if (!StringUtils.isNullOrEmpty(appearance.ReportEmailPlaceholder)) {
            mEmailView.setHint(appearance.ReportEmailPlaceholder);
        }
    }

    private void applyStyle() {
        final JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        // Each appearance colour is optional; a null value keeps the colour that the layout or
        // theme already gives.
        if (appearance.ReportBackgroundColor != null) {
            findViewById(R.id.scrollView)
                            .setBackgroundColor(appearance.ReportBackgroundColor);
        }

        final Integer reportVersionColor = appearance.ReportVersionColor;
        if (reportVersionColor != null) {
            mVersionView.setTextColor(reportVersionColor);
        }

        final Integer reportTextColor = appearance.ReportTextColor;
        if (reportTextColor != null) {
            mSummaryView.setTextColor(reportTextColor);
            mDescriptionView.setTextColor(appearance.ReportTextColor);
            mEmailView.setTextColor(appearance.ReportTextColor);
        }

        final Integer reportEditTextBackgroundColor = appearance.ReportEditTextBackgroundColor;
        if (reportEditTextBackgroundColor != null) {
            mSummaryView.setBackgroundColor(reportEditTextBackgroundColor);
            mDescriptionView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
            mEmailView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
        }

        final Integer reportHintColor = appearance.ReportHintColor;
        if (reportHintColor != null) {
            mSummaryView.setHintTextColor(reportHintColor);
            mDescriptionView.setHintTextColor(appearance.ReportHintColor);
            mEmailView.setHintTextColor(appearance.ReportHintColor);
        }

        // Both action bar buttons get the same pressed and normal backgrounds, so they match the
        // action bar colour set in initializeActionBar.
        setViewClickedBackgroundColor(
                mPositiveButton, this,
                appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked,
                appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);
        setViewClickedBackgroundColor(
                mNegativeButton, this,
                appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked,
                appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

        final Integer reportActionBarTextColor = appearance.ReportActionBarTextColor;
        if (reportActionBarTextColor != null) {
            mPositiveButton.setTextColor(reportActionBarTextColor);
        }
    }

    public static void setViewClickedBackgroundColor(
            final View view, final Context context,
            final Integer clickedColor, final int defaultClickedDrawable,
            final Integer normalColor, final int defaultNormalDrawable) {

        // A null colour falls back to the given drawable resource; a non-null colour becomes a
        // plain rectangle filled with that colour.
        final Drawable clickedDrawable;
        if (clickedColor == null) {
            clickedDrawable = context.getDrawable(defaultClickedDrawable);
        } else {
            final ShapeDrawable background = new ShapeDrawable(new RectShape());
            background.getPaint().setColor(clickedColor);
            clickedDrawable = background;
        }

        final Drawable normalDrawable;
        if (normalColor == null) {
            normalDrawable = context.getDrawable(defaultNormalDrawable);
        } else {
            final ShapeDrawable background = new ShapeDrawable(new RectShape());
            background.getPaint().setColor(normalColor);
            normalDrawable = background;
        }

        final StateListDrawable stateListDrawable = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first entry that
        // matches, and a pressed view is also enabled; in the other order the clicked drawable
        // would never show. A disabled view matches neither entry.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, clickedDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);

        view.setBackground(stateListDrawable);
    }

    /**
     * Reduces the text size of the edit screenshot label on screens narrower than 360dp.
     */
    private void applySettingsForSmallScreen() {
        // Density converts the decor view's pixel width into dp inside the listener below.
        final float density = JalvibexCore.getInstance().getDeviceInfoProvider().getDensity(JalvibexCore.getInstance().getContext());

        // Set layout listener to change text size if only we sure about it (through layout listener we can get real device width, not just depending on ratio)
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Early layout passes can report zero size; skipping them stops the label being
                // shrunk on a size that is not real.
                int width = v.getWidth();
                if (right == 0 || bottom == 0 || width == 0)
                    return;

                // For example, 720 px at density 2.25 is 320 dp, below 360, so the label drops to
                // 13.5; 1080 px at density 3 is exactly 360 dp and keeps its size. The listener
                // stays attached, but it only ever shrinks the text and never restores it.
                if(v.getWidth() / density < 360)
                    mEditScreenshotView.setTextSize(13.5f);
            }
        });
    }

    private void initializeActionBar() {
        final JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        final ActionBar actionBar = getActionBar();
        // The custom view holds the positive and negative buttons that initializeViews looks up,
        // so this must run first.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_edit_screenshot_action_bar);

        final ColorDrawable backgroundDrawable;
        // Without a configured colour, the background comes from the theme attribute; resolving
        // with references followed leaves the final colour value in data.
        if (appearance.ReportActionBarColor == null) {
            final TypedValue colorRes = new TypedValue();
            getTheme().resolveAttribute(R.attr.jalvibexActionBarBackgroundColor, colorRes, true);
            final int backgroundColor = colorRes.data;
            backgroundDrawable = new ColorDrawable(backgroundColor);
        } else {
            backgroundDrawable = new ColorDrawable(appearance.ReportActionBarColor);
        }
        actionBar.setBackgroundDrawable(backgroundDrawable);
    }

    private void showRemoveBugDialog() {
        final ConfirmationDialog dialog = new ConfirmationDialog(this, mIsDarkModeEnabled);
        dialog.setTitleText(getString(R.string.jalvibex_delete_bug_title));
        dialog.setDescription(getString(R.string.jalvibex_delete_bug_description));
        dialog.setNegativeText(getString(R.string.jalvibex_delete_bug_decline));
        dialog.setPositiveText(getString(R.string.jalvibex_delete_bug_accept));
        dialog.setListener(new ConfirmListener() {
            @Override
            public void onPositiveButtonClick() {
                // Confirming reports a cancelled result with no bundle before the activity closes;
                // declining leaves the form as it is.
                JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
                finish();
            }

            @Override
            public void onNegativeButtonClick() { }
        });
        dialog.show();
    }

    private SendBundleInfo getSendBundleInfo() {
        // Builds the report from the current field contents; the no-video reason comes from the
        // core instance.
        SendBundleInfo info = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason());
        info.Summary = ViewUtils.getText(mSummaryView);
        info.Description = ViewUtils.getText(mDescriptionView);

        // The "" default means an empty labels field leaves Labels at whatever SendBundleInfo's
        // constructor set.
        final String labelsText = ViewUtils.getText(mLabelsView, "");
        if (!labelsText.equals("")) {
            // Commas split the text and spaces around them are trimmed; for example "ui ,
            // crash,login" becomes [ui, crash, login]. Trailing empty entries are dropped by
            // String.split.
            info.Labels = new ArrayList<String>(Arrays.asList(labelsText.split("\\s*,\\s*")));
        }

        final String email = ViewUtils.getText(mEmailView);
        // The entered email becomes the stored user email whenever it differs, so the next form's
        // email field is prefilled with it by updateViews.
        if (!ObjectUtils.equals(email, JalvibexCore.getInstance().getUserEmail())) {
            JalvibexCore.getInstance().setUserEmail(email);
        }
        info.Email = email;

        // If no severity group is checked, this falls back to the configured default.
        info. Severity = getCheckedSeverity();
        info.screenshotAttrs = getScreenshotAttrs();
        // The report source is read again from the launching intent each time; it is null when
        // getIntent was given no source.
        info.IssueSource = getSourceExtra(getIntent());

        return info;
    }

    private ScreenshotAttrs getScreenshotAttrs() {
        // A null annotated bitmap means no usable screenshot was loaded or it was removed, so the
        // report carries no screenshot.
        if (mAnnotatedBitmap == null) {
            return null;
        }

        // The paint-mode flag is true only when the editor returned at least one stroke.
        boolean isUsePaintMode = !CollectionUtils.isEmptyList(mPaths);

        return new ScreenshotAttrs(mAnnotatedBitmap, isUsePaintMode);
    }

    private void validateInputs() {
        // Each required field is checked even after an earlier one fails, so every empty required
        // field shows its own error at once.
        boolean isValid = true;
        final JalvibexConfig config = JalvibexCore.getInstance().getConfig();

        if (config.getReportSummaryRequired()) {
            boolean summaryNotEmpty = mSummaryView.getText().length() > 0;
            isValid = isValid && summaryNotEmpty;

            if (!summaryNotEmpty) {
                mSummaryView.setError(getString(R.string.jalvibex_report_summary_is_required));
            } else {
                mSummaryView.setError(null);
            }

        }

        if (config.getReportDescriptionRequired()) {
            boolean descriptionNotEmpty = mDescriptionView.getText().length() > 0;
            isValid = isValid && descriptionNotEmpty;

            if (!descriptionNotEmpty) {
                mDescriptionView.setError(getString(R.string.jalvibex_report_description_is_required));
            } else {
                mDescriptionView.setError(null);
            }
        }

        if (config.getReportEmailRequired()) {
            boolean emailNotEmpty = mEmailView.getText().length() > 0;
            isValid = isValid && emailNotEmpty;


            if (!emailNotEmpty) {
                mEmailView.setError(getString(R.string.jalvibex_report_email_is_required));
            } else {
                mEmailView.setError(null);
            }
        }

        // Labels count only when the field is both enabled and required, the same condition that
        // shows it and attaches its watcher in initializeViews.
        if (config.getReportLabelsEnabled() && config.getReportLabelsRequired()) {
            boolean labelsNotEmpty = mLabelsView.getText().length() > 0;
            isValid = isValid && labelsNotEmpty;


            if (!labelsNotEmpty) {
                mLabelsView.setError(getString(R.string.jalvibex_report_labels_is_required));
            } else {
                mLabelsView.setError(null);
            }
        }

        this.areInputsValid = isValid;

        updateElementsAfterValidation();
    }

    private void updateElementsAfterValidation() {
        mPositiveButton.setEnabled(areInputsValid);
        // An invalid form makes the send button invisible as well as disabled; INVISIBLE keeps its
        // space so the action bar layout does not shift.
        mPositiveButton.setVisibility(areInputsValid ? View.VISIBLE : View.INVISIBLE);
    }

    private void attachTextExistenceValidator(TextView tv) {
        tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Validation runs after every edit of a required field, so errors appear and clear as
            // the user types.
            @Override
            public void afterTextChanged(final Editable s) {
                validateInputs();
            }
        });

    }

    private void initializeViews() {
        final JalvibexConfig config = JalvibexCore.getInstance().getConfig();

        mSummaryView = (TextView) findViewById(R.id.summary);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mEmailView = (TextView) findViewById(R.id.email);
        mLabelsView = (TextView) findViewById(R.id.labels);

        // Watchers are attached only to required fields; optional fields never trigger validation.
        if (config.getReportSummaryRequired()) {
            attachTextExistenceValidator(mSummaryView);
        }

        if (config.getReportDescriptionRequired()) {
            attachTextExistenceValidator(mDescriptionView);
        }

        if (config.getReportEmailRequired()) {
            attachTextExistenceValidator(mEmailView);
        }

        // GONE removes the labels field from the layout when labels are disabled.
        mLabelsView.setVisibility(config.getReportLabelsEnabled() ? View.VISIBLE : View.GONE);
        if (config.getReportLabelsEnabled() && config.getReportLabelsRequired()) {
            attachTextExistenceValidator(mLabelsView);
        }

        mPositiveButton = (TextView) getActionBar().getCustomView().findViewById(R.id.positiveButton);
        mPositiveButton.setText(R.string.jalvibex_send);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);
        mNegativeButton = getActionBar().getCustomView().findViewById(R.id.negativeButton);
        mNegativeButton.setOnClickListener(negativeButtonClickListener);

        mVersionView = (TextView) findViewById(R.id.version);
        // The version text is "v" followed by the library's version string resource.
        mVersionView.setText(StringUtils.formatWithDefaultLocale("v{0}", getString(R.string.jalvibex_version)));

        initializeSeverityViews();

        mEditScreenshotView = (TextView) findViewById(R.id.editScreenshot);
        mEditScreenshotView.setOnClickListener(mEditScreenshotClickListener);

        mRemoveScreenshotView = findViewById(R.id.removeScreenshot);
        mRemoveScreenshotView.setOnClickListener(mRemoveScreenshotClickListener);

        mScreenshotContainer = findViewById(R.id.screenshotContainer);
        mScreenshotView = (ImageView) findViewById(R.id.screenshot);

        mIssueTypesPanel = findViewById(R.id.issueTypesPanel);
        // Hiding the panel only hides the choice; a severity is still checked by updateViews and
        // sent with the report.
        if (!JalvibexCore.getInstance().getConfig().getShowReportPrioritySelector()){
            mIssueTypesPanel.setVisibility(View.GONE);
        }

        // validate inputs initially to update the state of the send button
        validateInputs();
    }

    private void loadScreenshot() {
        mInitialBitmap = JalvibexCore.getInstance().getScreenshot();
        // A null, recycled or empty bitmap hides the screenshot area; the description then gets a
        // minimum of 2 lines on a tablet and 3 otherwise to fill the space.
        if (mInitialBitmap == null || mInitialBitmap.isRecycled() || mInitialBitmap.getWidth() <= 0 || mInitialBitmap.getHeight() <= 0) {
            hideScreenshotView();

            boolean isInTablet = JalvibexCore.getInstance().getDeviceInfoProvider().isTablet(this);
            mDescriptionView.setMinLines(isInTablet ? 2 : 3);
        } else {
            // The copy is mutable so mCanvas can draw strokes on it while mInitialBitmap stays
            // clean for redraws.
            mAnnotatedBitmap = mInitialBitmap.copy(Bitmap.Config.ARGB_8888, true);
            mCanvas = new Canvas(mAnnotatedBitmap);
            mScreenshotView.setImageBitmap(mAnnotatedBitmap);

            // mPaint and mCanvas are created only in this branch, so updateCanvasByPaths relies on
            // its mInitialBitmap null check to avoid using them unset.
            mPaint = DrawingView.createPaint(this);
        }

        // A bitmap of zero width or height is logged here after the branch above has already
        // hidden the screenshot area.
        if (mInitialBitmap != null) {
            if (mInitialBitmap.getWidth() == 0 || mInitialBitmap.getHeight() == 0) {
                AppLogger.logWarning(sLogTag, StringUtils.formatWithDefaultLocale("loadScreenshot(): mInitialBitmap has size ({0};{1})", mInitialBitmap.getWidth(), mInitialBitmap.getHeight()));
            }
        }
    }

    private void hideScreenshotView() {
        mScreenshotContainer.setVisibility(View.GONE);
        mRemoveScreenshotView.setVisibility(View.GONE);

        // The right padding is reset to the normal padding and the other three sides keep their
        // current values.
        int defaultPadding = Math.round(getResources().getDimension(R.dimen.jalvibex_padding_normal));
        mDescriptionView.setPadding(
                mDescriptionView.getPaddingLeft(),
                mDescriptionView.getPaddingTop(),
                defaultPadding,
                mDescriptionView.getPaddingBottom()
        );
    }

    private final View.OnClickListener mEditScreenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final JalvibexCore core = JalvibexCore.getInstance();
            // The editor gets the current strokes and the stored screenshot orientation, so it
            // opens with the existing annotations.
            final int screenOrientation = core.getPreferences().getScreenshotOrientation();
            final Intent intent = EditScreenshotActivity.getIntent(SendBundleActivity.this, mPaths, screenOrientation);
            startActivityForResult(intent, EDIT_SCREENSHOT_REQUEST_CODE);
        }
    };

    private final View.OnClickListener mRemoveScreenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ConfirmationDialog dialog = new ConfirmationDialog(SendBundleActivity.this, mIsDarkModeEnabled);
            dialog.setListener(mRemoveScreenshotDialogClickListener);
            dialog.setTitleText(getString(R.string.jalvibex_delete_screenshot_title));
            dialog.setDescription(getString(R.string.jalvibex_delete_screenshot_description));
            dialog.setNegativeText(getString(R.string.jalvibex_delete_screenshot_decline));
            dialog.setPositiveText(getString(R.string.jalvibex_delete_screenshot_accept));
            dialog.show();
        }
    };

    private final ConfirmListener mRemoveScreenshotDialogClickListener = new ConfirmListener() {
        @Override
        public void onPositiveButtonClick() {
            try {
                // Clears the stored screenshot flag, then recycles both bitmaps and sets them to
                // null, so getScreenshotAttrs returns null and updateCanvasByPaths returns early
                // from then on.
                JalvibexCore.getInstance().getPreferences().setHaveScreenshot(false);

                if (mInitialBitmap != null) {
                    mInitialBitmap.recycle();
                    mInitialBitmap = null;
                }

                if (mAnnotatedBitmap != null) {
                    mAnnotatedBitmap.recycle();
                    mAnnotatedBitmap = null;
                }

                hideScreenshotView();
            } catch (Exception ex) {
                AppLogger.logError(sLogTag, "onPositiveButtonClick() method failed", ex);
            }
        }

        @Override
        public void onNegativeButtonClick() {

        }
    };

    private final View.OnClickListener mLevelGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each severity group view carries its SeverityItem as its tag, set in
            // initializeSeverityViews.
            SeverityItem seItem = (SeverityItem) view.getTag();
            updateSeverityViews(seItem.severity);
        }
    };

    private void updateCanvasByPaths(List<ColoredPath> paths) {
        if (mInitialBitmap == null) {
            return;
        }

        // The session wraps mPaint and is restored after drawing, so the stroke width and colour
        // set below are undone afterwards.
        PaintSession paintSession = new PaintSession(mPaint);
        // The clean screenshot is drawn first so that earlier strokes are wiped and the list is
        // redrawn from scratch, not added on top.
        mCanvas.drawBitmap(mInitialBitmap, 0, 0, mPaint);

        final int baseStrokeWidth = DrawingView.getStrokeWidth(this);
        int i = 0;
        for (ColoredPath coloredPath : paths) {

            // The stroke width is set only from the first path's normalize factor scaled to the
            // bitmap width, and that width is used for every path.
            if (i == 0) {
                mPaint.setStrokeWidth(baseStrokeWidth * coloredPath.path.normalize(mInitialBitmap.getWidth()));
            }

            mPaint.setColor(coloredPath.color);

            ViewUtils.drawPath(coloredPath.path, mInitialBitmap.getWidth(), mCanvas, mPaint);
            ++i;
        }

        paintSession.restore();
        // The view shows mAnnotatedBitmap directly, so invalidating it is enough to show the new
        // strokes.
        mScreenshotView.invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_SCREENSHOT_REQUEST_CODE) {
            // Only RESULT_OK replaces the strokes; a cancelled edit keeps the previous
            // annotations.
            if (resultCode == RESULT_OK) {
                final ArrayList<ColoredPath> paths = EditScreenshotActivity.getResult(data);
                mPaths.clear();
                mPaths.addAll(paths);
                updateCanvasByPaths(mPaths);
            }
            // The edit request is consumed here and is not passed on to the superclass.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private SendBundleInfo getSendBundleInfoExtra(final Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_SEND_BUNDLE_INFO)) {
            return (SendBundleInfo) intent.getSerializableExtra(EXTRA_SEND_BUNDLE_INFO);
        }

        return null;
    }

    private CreateIssueRequest.Source getSourceExtra(final Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_REPORT_SOURCE)) {
            return (CreateIssueRequest.Source) intent.getSerializableExtra(EXTRA_REPORT_SOURCE);
        }

        return null;
    }

    private IssueSeverity getCheckedSeverity() {
        // Returns the first group marked checked; updateSeverityViews marks only groups equal to
        // the given severity, so at most one is checked.
        for (View severityView : mSeverityViews) {
            SeverityItem seItem = (SeverityItem) severityView.getTag();
            if (seItem.checked) {
                return seItem.severity;
            }
        }

        // Reached when no group was checked, for example when the severity passed to
        // updateSeverityViews is not one of the five shown levels.
        AppLogger.logWarning(sLogTag, "Didn't find selected severity in getCheckedSeverity() method.");
        JalvibexConfig configuration = JalvibexCore.getInstance().getConfig();
        return configuration.getDefaultBugPriority();
    }

    private void updateViews(SendBundleInfo sendBundleInfo) {
        JalvibexConfig configuration = JalvibexCore.getInstance().getConfig();
        final IssueSeverity defaultSeverity = configuration.getDefaultBugPriority();

        // The email field is always prefilled from the stored user email, even when no bundle info
        // is given.
        mEmailView.setText(JalvibexCore.getInstance().getUserEmail());

        // Without prefill data only the default severity is chosen; the text fields stay as the
        // layout leaves them.
        if (sendBundleInfo == null) {
            updateSeverityViews(defaultSeverity);
            return;
        }

        mSummaryView.setText(sendBundleInfo.Summary);
        mDescriptionView.setText(sendBundleInfo.Description);

        if (sendBundleInfo.Labels != null) {
            mLabelsView.setText(TextUtils.join(", ", sendBundleInfo.Labels));
        }

        // A prefill without a severity uses the configured default.
        IssueSeverity severity = sendBundleInfo.Severity != null ? sendBundleInfo.Severity : defaultSeverity;
        updateSeverityViews(severity);
    }

    private void initializeSeverityViews() {
        mSeverityViews = new ArrayList<View>();

        // The five groups map in order to VeryLow, Medium, High, Critical and Blocker; these are
        // the only severities the user can choose.
        View severityView = findViewById(R.id.lowLevelGroup);
        severityView.setTag(new SeverityItem(severityView, IssueSeverity.VeryLow));
        mSeverityViews.add(severityView);

        severityView = findViewById(R.id.middleLevelGroup);
        severityView.setTag(new SeverityItem(severityView, IssueSeverity.Medium));
        mSeverityViews.add(severityView);

        severityView = findViewById(R.id.highLevelGroup);
        severityView.setTag(new SeverityItem(severityView, IssueSeverity.High));
        mSeverityViews.add(severityView);

        severityView = findViewById(R.id.criticalLevelGroup);
        severityView.setTag(new SeverityItem(severityView, IssueSeverity.Critical));
        mSeverityViews.add(severityView);

        severityView = findViewById(R.id.blockerLevelGroup);
        severityView.setTag(new SeverityItem(severityView, IssueSeverity.Blocker));
        mSeverityViews.add(severityView);

        for (View view : mSeverityViews) {
            view.setOnClickListener(mLevelGroupClickListener);
        }
    }

    private void updateSeverityViews(IssueSeverity severity) {
        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = this.getTheme();
        // The same TypedValue is reused, so each colour is copied out of data before the next
        // attribute is resolved.
        theme.resolveAttribute(R.attr.jalvibexSendBundleIssueCheckedColor, typedValue, true);
        final int checkedColor = typedValue.data;
        theme.resolveAttribute(R.attr.jalvibexSendBundleIssueUncheckedColor, typedValue, true);
        final int uncheckedColor = typedValue.data;

        for (View view : mSeverityViews) {
            SeverityItem seItem = (SeverityItem) view.getTag();
            // The matching group gets the active label colour and a fully opaque icon; the others
            // get the report text colour and an icon alpha of 51, about 20% of 255.
            if (seItem.severity == severity) {
                seItem.label.setTextColor(appearance.ReportSeverityLabelActiveColor == null ? checkedColor : appearance.ReportSeverityLabelActiveColor);
                ViewUtils.setImageViewAlpha(seItem.icon, 255);

                seItem.checked = true;
            } else {
                seItem.label.setTextColor(appearance.ReportTextColor == null ? uncheckedColor : appearance.ReportTextColor);
                ViewUtils.setImageViewAlpha(seItem.icon, 51);

                seItem.checked = false;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int nightModeFlags = newConfig.uiMode  & Configuration.UI_MODE_NIGHT_MASK;
        // Recreating on a day or night change runs onCreate again, which picks the matching theme;
        // an undefined night mode leaves the activity as it is.
        if ((nightModeFlags == Configuration.UI_MODE_NIGHT_YES) || (nightModeFlags == Configuration.UI_MODE_NIGHT_NO)) {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the adapter refuses the start or the SDK is disabled, super.onCreate is still
        // called, as an Activity requires, before finishing without building any UI.
        if(!JalvibexInternalAdapter.onSendBundleActivityStarted(this) || JalvibexCore.getInstance().isSdkDisabled())
        {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the layout and the attributes resolved
        // later use it; mIsDarkModeEnabled is passed to the confirmation dialogs.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            setTheme(R.style.JalvibexActivityLightTheme);

            mIsDarkModeEnabled = false;
        } else {
            setTheme(R.style.JalvibexActivityDarkTheme);

            mIsDarkModeEnabled = true;
        }

        setContentView(R.layout.jalvibex_activity_send_bundle);

        // Order matters: the action bar's custom view must exist before initializeViews finds its
        // buttons, and the views must exist before styling, screenshot loading and prefill.
        initializeActionBar();
        initializeViews();
        applyStyle();
        applyPlaceholdersContent();

        loadScreenshot();
        updateViews(getSendBundleInfoExtra(getIntent()));

        DeviceInfoProvider devInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
        // The soft keyboard opens at start unless the device type is 2 or the device is a tablet.
        if (devInfo.getDeviceType(this) != 2 &&
                !devInfo.isTablet(this) ) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // On recreation the saved strokes are redrawn over the freshly loaded screenshot, which is
        // why this runs after loadScreenshot; the initial screenshot is stored only on first
        // creation.
        if (savedInstanceState != null) {
            final ArrayList<ColoredPath> paths = savedInstanceState.getParcelableArrayList(STATE_COLORED_PATHS);
            mPaths.clear();
            mPaths.addAll(paths);
            updateCanvasByPaths(mPaths);

        } else if (mInitialBitmap != null) {
            JalvibexCore.getInstance().getResourceStore().saveInitialScreenshot(mInitialBitmap);
        }

        applySettingsForSmallScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JalvibexCore jalvibex = JalvibexCore.getInstance();

        // When an SDK update is required, an info dialog is shown; closing it either way cancels
        // the report.
        if (jalvibex.isSdkUpdateRequired()) {
            InfoDialog dialog = new InfoDialog(this);
            dialog.setDescription(R.string.jalvibex_report_wait_for_update);
            dialog.setListener(mUnsupportedSdkInfoListener);
            dialog.show();
        }

        // This event is sent on every resume, not only the first.
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportShown);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_COLORED_PATHS, mPaths);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the form directly; it asks for confirmation to discard the report.
        showRemoveBugDialog();
    }

    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRemoveBugDialog();
        }
    };

    private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeats the validation state as a guard against a click while inputs are invalid.
            if (!areInputsValid) {
                return;
            }

            if (mAnnotatedBitmap != null) {
                // The annotated screenshot is stored before the result is reported, so it is
                // already saved when the adapter handles the bundle.
                JalvibexCore.getInstance().getResourceStore().saveAnnotatedScreenshot(mAnnotatedBitmap);
            }

            JalvibexInternalAdapter.onSendBundleActivityResult(true, getSendBundleInfo());
            finish();
        }
    };

    private final ConfirmListener  mUnsupportedSdkInfoListener = new ConfirmListener() {
        @Override
        public void onPositiveButtonClick() {
            JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
            finish();
        }

        @Override
        public void onNegativeButtonClick() {
            JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
            finish();
        }
    };

    /**
     * UI state for one severity group: its level, label and icon found inside the group by their
     * ids, and whether it is currently selected.
     */
    private class SeverityItem {
        IssueSeverity severity;
        TextView label;
        ImageView icon;
        boolean checked;

        public SeverityItem(View parent, IssueSeverity severity) {
            this.severity = severity;
            this.label = (TextView) parent.findViewById(R.id.text);
            this.icon = (ImageView) parent.findViewById(R.id.image);
        }
    }
}
