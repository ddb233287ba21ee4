/*
 * Runs the feedback conversation screen. onCreate starts the shared feedback model (onDestroy
 * stops it), picks a dark or light theme from the night-mode bits, and styles the custom action
 * bar and container from the appearance settings. When no reporter email is stored and none has
 * been requested, a RequestEmailFragment goes into the email container and onto the back stack;
 * back presses reach that fragment first, and it slides itself away. ContentFragment feeds
 * MessagesAdapter from the model: a status row at position 0, then received messages, then unsent
 * ones. Scrolling marks visible developer messages read and asks for older pages near the top.
 */
package com.jalvibex.library.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import android.animation.AnimatorListenerAdapter;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.R;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import app.dialog.ConfirmListener;
import app.dialog.InfoDialog;

import feedback.FeedbackMessageUtils;
import feedback.FeedbackModel;
import feedback.FeedbackState;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import lifecycle.LifecycleEventDispatcher;

import app.support.AppLogger;
import app.support.CollectionUtils;

public class FeedbackActivity extends Activity {

    /**
     * Tag passed to AppLogger when RequestEmailFragment cannot pop itself off the back stack.
     */
    private static final String sLogTag = FeedbackActivity.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * Assigned in onCreate just before showEmailFragmentIfNeeded, which reads the stored email and
     * the requested flag from it.
     */
    private JalvibexPreferences mPreferences;

    /**
     * Both views live in the custom action bar view and are looked up in initializeActionBar;
     * RequestEmailFragment hides and restores the subtitle separately.
     */
    private TextView mActionBarTitle;
    private TextView mActionBarSubtitle;

    /**
     * Set in onCreate: true only when the night bits are UI_MODE_NIGHT_YES, false for NO,
     * UNDEFINED or any other value.
     */
    private boolean mIsDarkModeEnabled;

    /**
     * The custom action bar's back button behaves like the system back key. If the email fragment
     * is showing, it only starts that fragment's dismissal and the activity stays open; otherwise
     * the close is reported and the activity finishes.
     */
    private final View.OnClickListener mActionBarBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(!notifyEmailFragmentOnBackPressed()) {
                JalvibexInternalAdapter.onFeedbackActivityClosed();
                finish();
            }
        }
    };

    /**
     * The email container starts out visible, so once the email fragment's entry is popped and the
     * back stack is empty, the container is set to GONE and stops taking layout space.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {

            if (getFragmentManager().getBackStackEntryCount() == 0) {
                findViewById(R.id.requestEmailContainer).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns true only when a fragment occupies the email container and has been told about the
     * back press, which makes the callers skip their own handling. The cast holds because
     * addFragment, the only code that fills this container here, is called only with
     * RequestEmailFragment.
     */
    private boolean notifyEmailFragmentOnBackPressed() {
        RequestEmailFragment emailFragment =
                (RequestEmailFragment) getFragmentManager().findFragmentById(R.id.requestEmailContainer);

        if (emailFragment != null) {
            emailFragment.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Changes the root container only when a background color is configured; with a null color the
     * layout or theme background stays.
     */
    private void applyStyle() {

        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        if (appearance.FeedbackBackgroundColor != null) {
            findViewById(R.id.container).setBackgroundColor(appearance.FeedbackBackgroundColor);
        }
    }

    /**
     * Called from onCreate after setTheme and setContentView, so resolving the theme attribute
     * below uses the dark or light theme just chosen.
     */
    private void initializeActionBar() {

        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_feedback_action_bar);

        Drawable actionBarBackgroundDrawable;

        // With no configured color, the color comes from the theme attribute. resolveAttribute
        // with resolveRefs set to true follows any reference, so typedValue.data holds the final
        // ARGB value.
        if(appearance.FeedbackActionBarColor == null) {
            TypedValue typedValue = new TypedValue();
            getTheme()
                    .resolveAttribute(R.attr.jalvibexActionBarBackgroundColor, typedValue, true);
            actionBarBackgroundDrawable = new ColorDrawable(typedValue.data);
        } else {
            actionBarBackgroundDrawable = new ColorDrawable(appearance.FeedbackActionBarColor);
        }

        actionBar.setBackgroundDrawable(actionBarBackgroundDrawable);

        // The custom view's negativeButton serves as the back button and gets the same listener as
        // a back press.
        View actionBarBackButton = actionBar.getCustomView().findViewById(R.id.negativeButton);
        actionBarBackButton.setOnClickListener(mActionBarBackButtonClickListener);

        mActionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.title);
        mActionBarSubtitle = (TextView) actionBar.getCustomView().findViewById(R.id.subtitle);

        // On a normal-size screen the title shrinks to 17sp. Small negative top margins pull the title
        // and subtitle up.
        if(JalvibexCore.getInstance().getDeviceInfoProvider().getScreenSize(this) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            mActionBarTitle.setTextSize(17f);
            setTopMargin(mActionBarTitle, -1);
            setTopMargin(mActionBarSubtitle, -2);
        }
        // One title color is applied to both the title and the subtitle.
        if(appearance.FeedbackTitleTextColor != null) {
            mActionBarTitle.setTextColor(appearance.FeedbackTitleTextColor);
            mActionBarSubtitle.setTextColor(appearance.FeedbackTitleTextColor);
        }

        SendBundleActivity.setViewClickedBackgroundColor(actionBarBackButton, this,
                appearance.FeedbackActionBarButtonBackgroundClickedColor,
                R.drawable.jalvibex_action_bar_background_clicked,
                appearance.FeedbackActionBarColor,
                R.drawable.jalvibex_action_bar_background_normal);
    }

    /**
     * The margin is given in dips and converted to pixels with dipsToPixels. Views whose layout
     * params carry no margins are left unchanged. setLayoutParams is called again so the view
     * requests a new layout with the new margin.
     */
    private void setTopMargin(View v, int topMargin){
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            marginLayoutParams.topMargin = ViewUtils.dipsToPixels(this, topMargin);
            v.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * Both conditions must hold for the fragment to appear: the stored email is null or empty, and
     * the requested flag is false. A stored email of "" with the flag false adds the fragment;
     * once Continue or Skip sets the flag, a later launch hides the container. The lookup by
     * container keeps a second copy from being added when the FragmentManager has already restored
     * one after recreation.
     */
    private void showEmailFragmentIfNeeded() {

        if (StringUtils.isNullOrEmpty(mPreferences.getReporterEmail()) && !mPreferences.isEmailForFeedbackRequested()) {
            if (getFragmentManager().findFragmentById(R.id.requestEmailContainer) == null) {
                addFragment(new RequestEmailFragment(), true);
            }
        } else {
            findViewById(R.id.requestEmailContainer).setVisibility(View.GONE);
        }
    }

    /**
     * replace swaps out anything already in the email container. The back stack entry is named
     * after the fragment class, so a back press or popBackStack removes the fragment.
     * commitAllowingStateLoss lets the commit proceed even after state has been saved, at the cost
     * of the transaction possibly not being restored.
     */
    private void addFragment(Fragment fragment, boolean addToBackStack) {

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction()
                .replace(R.id.requestEmailContainer, fragment, getName(fragment.getClass()));
        if(addToBackStack) {
            transaction.addToBackStack(getName(fragment.getClass()));
        }

        transaction.commitAllowingStateLoss();
    }

    private static String getName(Class<?> cls) {
        return cls.getSimpleName();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Masking keeps only the night-mode bits of uiMode. Only the two explicit values recreate
        // the activity, so onCreate chooses the theme again; UI_MODE_NIGHT_UNDEFINED falls through
        // without a recreate.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                recreate(); // recreate to apply the theme for the new night mode
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started before any fragment view registers its listener, and paired with stop in
        // onDestroy; a recreate therefore stops and restarts the model.
        JalvibexCore.getInstance().getFeedbackModel().start();

        // Masking with UI_MODE_NIGHT_MASK strips the type bits, so only the NIGHT_YES, NIGHT_NO
        // and NIGHT_UNDEFINED values can match below.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                // dark mode is enabled
                setTheme(R.style.JalvibexActivityDarkTheme);
                mIsDarkModeEnabled = true;
                break;
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                // dark mode is disabled
                setTheme(R.style.JalvibexActivityLightTheme);
                mIsDarkModeEnabled = false;
                break;
        }

        // Must follow setTheme so the views inflate with the chosen theme, and must come before
        // initializeActionBar and applyStyle, which look up views in this layout.
        setContentView(R.layout.jalvibex_activity_feedback);

        initializeActionBar();
        applyStyle();

        mPreferences = JalvibexCore.getInstance().getPreferences();

        // mPreferences must be assigned before this call, because the decision reads the reporter
        // email and the requested flag from it.
        showEmailFragmentIfNeeded();

        // From here on, popping the email fragment's entry hides its container.
        getFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The warning toast appears on every resume while the network is reported unreachable, but
        // the screen stays open.
        if (JalvibexCore.getInstance().getNetworkStatus() == NetworkStatus.NotReachable) {
            Toast.makeText(this, R.string.jalvibex_feedback_network_unavailable_toast, Toast.LENGTH_SHORT).show();
        }

        // Formats are refreshed on each resume, so a change to the device's date or 12/24-hour
        // settings shows up on the next bind; formatTimestamp also creates them on demand if they
        // are still null.
        MessageItemHolder.initFormats(this);

        // While the SDK needs an update, the dialog's listener closes the screen whichever button
        // is pressed.
        if(JalvibexCore.getInstance().isSdkUpdateRequired()) {
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.setDescription(R.string.jalvibex_feedback_wait_for_update);
            infoDialog.setListener(mUnsupportedSdkInfoListener);
            infoDialog.show();
        }

        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterFeedbackShown);
    }

    /**
     * Both buttons report the close and then finish the activity.
     */
    private final ConfirmListener mUnsupportedSdkInfoListener = new ConfirmListener() {
        @Override
        public void onPositiveButtonClick() {
            JalvibexInternalAdapter.onFeedbackActivityClosed();
            finish();
        }

        @Override
        public void onNegativeButtonClick() {
            JalvibexInternalAdapter.onFeedbackActivityClosed();
            finish();
        }
    };

    /**
     * The email fragment gets the back press first. needToReportClosed must be read before
     * super.onBackPressed: with an empty back stack, super finishes the activity and the close is
     * reported; with entries, super pops one and the activity stays open, so nothing is reported.
     */
    @Override
    public void onBackPressed() {
        if (notifyEmailFragmentOnBackPressed()) {
            return;
        }
        boolean needToReportClosed = getFragmentManager().getBackStackEntryCount() == 0;
        super.onBackPressed();
        if (needToReportClosed) {
            JalvibexInternalAdapter.onFeedbackActivityClosed();
        }
    }

    /**
     * The model is stopped before the framework tears down the activity, matching the start in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        JalvibexCore.getInstance().getFeedbackModel().stop();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // If a dismissal animation is still pending, the fragment pops itself at once, before the
        // state is saved, so a fragment already half removed is not saved and restored.
        RequestEmailFragment emailFragment =
                (RequestEmailFragment) getFragmentManager().findFragmentById(R.id.requestEmailContainer);
        if (emailFragment != null) {
            emailFragment.removeItselfImmediatelyIfNecessary();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Positions run in this order: 0 is the loading or error row, then every received message,
     * then every initial (not yet confirmed) message. With 2 received and 1 initial, getCount is
     * 4, and position 3 maps to index 3 - 1 - 2 = 0 of initialMessages.
     */
    static class MessagesAdapter extends BaseAdapter {

        /**
         * Loaded older pages are inserted near the front and live messages are appended, so older
         * messages sit at lower positions.
         */
        private final ArrayList<ReceivedMessage> receivedMessages = new ArrayList<>();
        private final ArrayList<InitialMessage> initialMessages = new ArrayList<>();

        private MessagesAdapter() {}

        /**
         * Returns null for positions 0 and 1: position 0 is the status row, and position 1 is the
         * first message, which has nothing before it. Otherwise, a received message whose
         * versionChangedFrom is set yields a line naming the old version and the version in its
         * environment; initial messages always yield null.
         */
        private String getVersionChangedText(int position) {

            if(position <= 1) {
                return null;
            }

            Message message = getMessage(position);
            if(message instanceof ReceivedMessage) {
                if(((ReceivedMessage) message).versionChangedFrom != null) {
                    return JalvibexCore.getInstance().getContext().getString(
                            R.string.jalvibex_feedback_app_version_changed,
                            ((ReceivedMessage) message).versionChangedFrom,
                            ((ReceivedMessage) message).environment.app.version);
                }
            }

            return null;
        }

        /**
         * Handed to each LoadingItemHolder when its row is first created, so it must be set before
         * the first getView; holders that already exist keep the listener they were given.
         */
        private View.OnClickListener retryListener;

        public void setRetryListener(View.OnClickListener listener) {
            retryListener = listener;
        }

        void addInitialMessage(InitialMessage message) {
            initialMessages.add(message);
            notifyDataSetChanged();
        }

        void addInitialMessages(List<InitialMessage> messages) {
            initialMessages.addAll(messages);
            notifyDataSetChanged();
        }

        /**
         * Skips any message whose id is already present, comparing with MESSAGE_ID_EQUALS. A
         * previous page is inserted as one block at the front, but after a synthetic first message
         * if there is one. Example: with [S(synthetic), A, B] and a page [X, A], only X is new and
         * goes in at index 1, giving [S, X, A, B]. Live messages are appended one at a time, so
         * each add is visible to the duplicate check for the next one in the same batch.
         */
        void addReceivedMessages(List<ReceivedMessage> messages, boolean previousPage) {

            if(previousPage) {
                ArrayList<ReceivedMessage> messagesToInsert = new ArrayList<>();
                for (ReceivedMessage message : messages) {
                    int index = CollectionUtils.indexOf(receivedMessages, message, FeedbackMessageUtils.MESSAGE_ID_EQUALS);
                    if (index < 0) {
                        messagesToInsert.add(message);
                    }
                }
                int startIndex = receivedMessages.size() >= 1 && receivedMessages.get(0).isSynthetic ? 1 : 0;
                receivedMessages.addAll(startIndex, messagesToInsert);
            } else {
                for (ReceivedMessage message : messages) {
                    int index = CollectionUtils.indexOf(receivedMessages, message, FeedbackMessageUtils.MESSAGE_ID_EQUALS);
                    if (index < 0) {
                        receivedMessages.add(message);
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Swaps an unsent message for its confirmed copy. The initial message is removed by id.
         * The received copy is appended only if the same id is not already there, which avoids a
         * duplicate when the model has already delivered it through onMessagesAdded.
         */
        void replaceMessage(InitialMessage oldMessage, ReceivedMessage newMessage) {
            int index = CollectionUtils.indexOf(initialMessages, oldMessage, FeedbackMessageUtils.MESSAGE_ID_EQUALS);
            if(index >= 0) {
                initialMessages.remove(index);
            }
            index = CollectionUtils.indexOf(receivedMessages, newMessage, FeedbackMessageUtils.MESSAGE_ID_EQUALS);
            if(index < 0) {
                receivedMessages.add(newMessage);
            }
            notifyDataSetChanged();
        }

        /**
         * No row is clickable or selectable, including the status row.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * The extra 1 is the status row at position 0, so the count is never below 1, even with no
         * messages.
         */
        @Override
        public int getCount() {
            return 1 + receivedMessages.size() + initialMessages.size();
        }

        /**
         * Position 0 returns null. Other positions are shifted down by one and then split between
         * the two lists. A position at or past getCount makes the list access throw, so callers
         * check the count first.
         */
        @Override
        public Object getItem(int position) {

            if(position == 0) {
                return null;
            }

            position -=1;

            if(position < receivedMessages.size()) {
                return receivedMessages.get(position);
            }
            return initialMessages.get(position - receivedMessages.size());
        }

        public Message getMessage(int position) {
            return (Message) getItem(position);
        }

        /**
         * The id is just the position, so ids change whenever messages are inserted ahead of a
         * row.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Type 1 is the status row and type 0 a message row. With getViewTypeCount at 2, the
         * ListView only hands back a recycled view of the same type, so the tag casts in getView
         * hold.
         */
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // item is null for position 0 and is used only in the message branch.
            Message item = getMessage(position);

            View view = convertView;
            Context ctx;
            // On API 30 (R) and later, inflation uses the core's display context; on older
            // versions it uses the core's plain context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ctx = JalvibexCore.getInstance().getDisplayContext();
            } else {
                ctx = JalvibexCore.getInstance().getContext();
            }
            int itemViewType = getItemViewType(position);

            switch (itemViewType) {

                case 0: {
                    if (view == null) {
                        // Inflating with a null parent ignores the layout params of the XML root,
                        // and the ListView supplies its own. The holder stored in the tag lets a
                        // recycled row skip the view lookups.
                        view = LayoutInflater.from(ctx).inflate(R.layout.jalvibex_feedback_message, null);
                        view.setTag(new MessageItemHolder(view));
                    }
                    MessageItemHolder holder = (MessageItemHolder) view.getTag();
                    holder.bind(item, getVersionChangedText(position));
                    break;
                }
                case 1: {
                    if (view == null) {
                        view = LayoutInflater.from(ctx).inflate(R.layout.jalvibex_feedback_loading_item, null);
                        view.setTag(new LoadingItemHolder(view, retryListener));
                    }
                    LoadingItemHolder holder = (LoadingItemHolder) view.getTag();
                    // The status row always shows the model's current state, so a
                    // notifyDataSetChanged after a state change is enough to update it.
                    holder.bindState(JalvibexCore.getInstance().getFeedbackModel().getState());
                    break;
                }
            }
            return view;
        }
    }

    /**
     * Looks up the status row's parts once, wires the retry button and applies appearance colors;
     * bindState then switches between the loading and error parts.
     */
    private static class LoadingItemHolder {

        private View loadingContainer;
        private View errorContainer;
        private View retryButton;
        private TextView errorInfoText;

        private View.OnClickListener retryListener;

        LoadingItemHolder(View convertView, View.OnClickListener listener) {

            retryListener = listener;

            loadingContainer = convertView.findViewById(R.id.loadingContainer);
            errorContainer = convertView.findViewById(R.id.errorContainer);
            retryButton = convertView.findViewById(R.id.retry);
            errorInfoText = (TextView) convertView.findViewById(R.id.errorInfo);

            retryButton.setOnClickListener(retryListener);

            applyColors(convertView);
        }

        private void applyColors(View convertView) {
            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

            if (appearance.FeedbackBottomDelimiterColor != null) {
                convertView.findViewById(R.id.delimiter).setBackgroundColor(appearance.FeedbackBottomDelimiterColor);
            }

            if (appearance.FeedbackLoadingBarBackgroundColor != null) {
                convertView.setBackgroundColor(appearance.FeedbackLoadingBarBackgroundColor);
            }

            if (appearance.FeedbackLoadingTextColor != null) {
                ((TextView) convertView.findViewById(R.id.loadingLabel)).setTextColor(appearance.FeedbackLoadingTextColor);
            }

            if (appearance.FeedbackErrorTextColor != null) {
                errorInfoText.setTextColor(appearance.FeedbackErrorTextColor);
            }
        }

        /**
         * With an error, the loading part is hidden and the error part shown. Only
         * ErrorType.General shows the retry button and the general text; any other error shows the
         * network text with no retry. Without an error, the loading indicator shows only while
         * hasMore is true, so after the last page the row stays visible with both parts hidden.
         */
        void bindState(FeedbackState state) {
            if(state.error != null) {
                loadingContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
                retryButton.setVisibility(state.error == FeedbackState.ErrorType.General ? View.VISIBLE : View.GONE);
                errorInfoText.setText(state.error == FeedbackState.ErrorType.General ? R.string.jalvibex_feedback_general_error_info : R.string.jalvibex_feedback_network_error_info);
            } else {
                errorContainer.setVisibility(View.GONE);
                loadingContainer.setVisibility(state.hasMore ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Binds one message row. All rows share the static formats, calendars and bubble drawables, so
     * the state below is process-wide rather than per row.
     */
    private static class MessageItemHolder {

        /**
         * Reused on every formatTimestamp call to avoid allocating a Calendar per row.
         * todayDayOfYear is cached and recomputed at most once an hour, using lastCalendarUpdate.
         */
        private static Calendar todayCalendar;
        private static Calendar messageCalendar;
        private static long lastCalendarUpdate;
        private static int todayDayOfYear;

        private static DateFormat dateFormat;
        private static DateFormat timeFormat;

        static void initFormats(Context ctx) {
            dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
            timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        }

        /**
         * Created and tinted on first use, then reused for every row, so only the color given on
         * the first call counts; later calls with another color get the cached drawable unchanged.
         */
        private static Drawable incomingBubbleDrawable;
        private static Drawable outgoingBubbleDrawable;

        private static Drawable getIncomingBubbleDrawable(Context context, int color) {

            if(incomingBubbleDrawable == null) {
                incomingBubbleDrawable = context.getDrawable(R.drawable.jalvibex_feedback_developer_message_background);
                float[] colorTransform = colorMatrix(color);
                incomingBubbleDrawable.setColorFilter(new ColorMatrixColorFilter(colorTransform));
            }
            return incomingBubbleDrawable;
        }

        private static Drawable getOutgoingBubbleDrawable(Context context, int color) {

            if(outgoingBubbleDrawable == null) {
                outgoingBubbleDrawable = context.getDrawable(R.drawable.jalvibex_feedback_client_message_background);
                float[] colorTransform = colorMatrix(color);
                outgoingBubbleDrawable.setColorFilter(new ColorMatrixColorFilter(colorTransform));
            }
            return outgoingBubbleDrawable;
        }

        // replaces the RGB channels with the given color, keeping the alpha channel
        private static float[] colorMatrix(int color) {

            // Shift binds tighter than &, so each line shifts first and then masks. For 0xFF3366CC
            // this gives red 0x33 = 51, green 0x66 = 102 and blue 0xCC = 204. In the matrix these
            // become the constant offsets of the first three rows, and ColorMatrix offsets use the
            // 0 to 255 scale.
            int red = color >> 16 & 0xFF;
            int green = color >> 8 & 0xFF;
            int blue = color & 0xFF;

            return new float[] {0, 0, 0, 0, red,
                    0, 0, 0, 0, green,
                    0, 0, 0, 0, blue,
                    0, 0, 0, 1, 0};
        }

        private TextView dateView;
        private TextView textView;
        private View textContainer;
        private ImageView sentIcon;
        private TextView versionChangedView;

        /**
         * Produces "<date> at <time>". The date part is the localized "today" when the message's
         * day-of-year equals the cached one, "yesterday" when it is exactly one less, and the
         * device date format otherwise. Example: with today on day 100, a message on day 99 reads
         * as yesterday and one on day 97 uses dateFormat. The formats are created here if
         * initFormats has not run yet.
         */
        private static String formatTimestamp(long timestamp) {

            Context applicationContext = JalvibexCore.getInstance().getContext();
            if(dateFormat == null) {
                dateFormat = android.text.format.DateFormat.getDateFormat(applicationContext);
            }

            if(timeFormat == null) {
                timeFormat = android.text.format.DateFormat.getTimeFormat(applicationContext);
            }

            if(messageCalendar == null) {
                messageCalendar = Calendar.getInstance();
            }

            messageCalendar.setTimeInMillis(timestamp);

            long now = System.currentTimeMillis();
            // 60*60*1000 is 3,600,000 ms, one hour. The first call creates todayCalendar at the
            // current time; later calls move it to now only once the hour has passed.
            if(todayCalendar == null || now - lastCalendarUpdate > 60*60*1000) {
                if(todayCalendar == null) {
                    todayCalendar = Calendar.getInstance();
                } else {
                    todayCalendar.setTimeInMillis(now);
                }
                lastCalendarUpdate = now;
                todayDayOfYear = todayCalendar.get(Calendar.DAY_OF_YEAR);
            }

            int dayOfYear = messageCalendar.get(Calendar.DAY_OF_YEAR);

            String date;
            Date ts = new Date(timestamp);
            if(dayOfYear == todayDayOfYear) {
                date = applicationContext.getString(R.string.jalvibex_today);
            } else if(dayOfYear == (todayDayOfYear - 1)) {
                date = applicationContext.getString(R.string.jalvibex_yesterday);
            } else {
                date = dateFormat.format(ts);
            }

            String time = timeFormat.format(ts);

            return StringUtils.formatWithDefaultLocale("{0} at {1}", date, time);
        }

        /**
         * Appearance colors for the date and version-changed views are applied once, when the row
         * is created; recycled rows keep them, so a change in appearance only reaches newly
         * inflated rows.
         */
        MessageItemHolder(View convertView) {

            textView = (TextView) convertView.findViewById(R.id.text);
            versionChangedView = (TextView) convertView.findViewById(R.id.versionChangedInfo);
            dateView = (TextView) convertView.findViewById(R.id.date);
            textContainer = convertView.findViewById(R.id.textContainer);
            sentIcon = (ImageView) convertView.findViewById(R.id.sentIcon);

            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
            if (appearance.FeedbackDateTextColor != null) {
                dateView.setTextColor(appearance.FeedbackDateTextColor);
            }

            if (appearance.FeedbackVersionChangedTextColor != null) {
                versionChangedView.setTextColor(appearance.FeedbackVersionChangedTextColor);
            }

            if (appearance.FeedbackVersionChangedBackgroundColor != null) {
                versionChangedView.setBackgroundColor(appearance.FeedbackVersionChangedBackgroundColor);
            }
        }

        /**
         * Developer messages get the incoming bubble and sit on the left; all other types get the
         * outgoing bubble on the right. A bubble color falls back to the drawable resource and a
         * text color to white. A timestamp of 0 hides the date. Non-developer messages show a sent
         * icon when they are ReceivedMessage and a not-sent icon when they are still an initial
         * message.
         */
        void bind(Message message, String versionChangedInfo) {

            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

            if(message.getType() == MessageType.Developer) {
                if (appearance.FeedbackIncomingBubbleColor != null) {
                    textContainer.setBackground(getIncomingBubbleDrawable(textView.getContext(), appearance.FeedbackIncomingBubbleColor));
                } else {
                    textContainer.setBackgroundResource(R.drawable.jalvibex_feedback_developer_message_background);
                }

                textView.setTextColor(appearance.FeedbackIncomingTextColor == null ? Color.WHITE : appearance.FeedbackIncomingTextColor);
            } else {
                if (appearance.FeedbackOutgoingBubbleColor != null) {
                    textContainer.setBackground(getOutgoingBubbleDrawable(textView.getContext(), appearance.FeedbackOutgoingBubbleColor));
                } else {
                    textContainer.setBackgroundResource(R.drawable.jalvibex_feedback_client_message_background);
                }
                textView.setTextColor(appearance.FeedbackOutgoingTextColor == null ? Color.WHITE : appearance.FeedbackOutgoingTextColor);
            }

            textView.setText(message.getText());

            // The cast requires textContainer's parent in the row layout to be a LinearLayout; the
            // gravity change takes effect through setLayoutParams.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textContainer.getLayoutParams();
            layoutParams.gravity = message.getType() == MessageType.Developer ? Gravity.LEFT : Gravity.RIGHT;
            textContainer.setLayoutParams(layoutParams);

            if(message.getTimestamp() != 0) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(formatTimestamp(message.getTimestamp()));
            } else {
                dateView.setVisibility(View.GONE);
            }

            boolean hasVersionChangedInfo = versionChangedInfo != null;
            versionChangedView.setVisibility(hasVersionChangedInfo ? View.VISIBLE : View.GONE);
            if(hasVersionChangedInfo) {
                versionChangedView.setText(versionChangedInfo);
            }

            if(message.getType() == MessageType.Developer) {
                sentIcon.setVisibility(View.GONE);
            } else {
                sentIcon.setVisibility(View.VISIBLE);
                Resources resources = JalvibexCore.getInstance().getContext().getResources();
                sentIcon.setImageDrawable(message instanceof ReceivedMessage ?
                        resources.getDrawable(R.drawable.jalvibex_feedback_icon_message_sent, null) :
                        resources.getDrawable(R.drawable.jalvibex_feedback_icon_message_not_sent, null));
            }
        }
    }

    /**
     * Shows the message list and the input bar. The adapter is created in onViewCreated and kept
     * in sync by FeedbackModelListener; scrolling drives read marking and loading of older pages.
     */
    public static class ContentFragment extends Fragment {

        /**
         * An older page is requested once the first visible position drops below
         * VISIBLE_ITEMS_THRESHOLD + 1, that is 6.
         */
        private static final int VISIBLE_ITEMS_THRESHOLD = 5;

        private EditText mInputMessageEdit;
        private View mSendButton;

        /**
         * Package-private so FeedbackModelListener can reach the adapter and refresh it.
         */
        ListView mListView;
        MessagesAdapter mMessagesAdapter;

        /**
         * Each color is applied only when configured; null values keep the layout's styling.
         */
        private void applyStyle(View view) {
            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
            if (appearance.FeedbackInputTextColor != null) {
                mInputMessageEdit.setTextColor(appearance.FeedbackInputTextColor);
            }

            if (appearance.FeedbackInputTextHintColor != null) {
                mInputMessageEdit.setHintTextColor(appearance.FeedbackInputTextHintColor);
            }

            if (appearance.FeedbackBottomDelimiterColor != null) {
                view.findViewById(R.id.delimiter).setBackgroundColor(appearance.FeedbackBottomDelimiterColor);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.jalvibex_fragment_feedback_messages, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mInputMessageEdit = (EditText) view.findViewById(R.id.inputEdit);
            mSendButton = view.findViewById(R.id.sendButton);
            mSendButton.setOnClickListener(mSendButtonClickListener);

            mListView = (ListView) view.findViewById(R.id.list);
            mListView.setOnScrollListener(mListScrollListener);

            // The adapter is filled with the model's pending initial messages before the listener
            // is registered, so that messages already queued for sending show up.
            mMessagesAdapter = new MessagesAdapter();
            mMessagesAdapter.setRetryListener(mRetryButtonClickListener);

            mListView.setAdapter(mMessagesAdapter);

            FeedbackModel feedbackModel = JalvibexCore.getInstance().getFeedbackModel();
            mMessagesAdapter.addInitialMessages(feedbackModel.getInitialMessages());
            feedbackModel.addListener(mModelListener, true);

            applyStyle(view);
        }

        /**
         * Unregisters on destroy so the model stops calling into a fragment that is gone.
         */
        @Override
        public void onDestroy() {
            JalvibexCore.getInstance().getFeedbackModel().removeListener(mModelListener);
            super.onDestroy();
        }

        /**
         * -1 means no visible window has been recorded yet; resetMarkMessagesAsReadState sets them
         * back to -1 so that every visible row is checked again.
         */
        private int mPreviousFirstVisibleItem = -1;
        private int mPreviousVisibleItemCount = -1;
        /**
         * Reused buffer for each read-marking pass; it is cleared at the start of the next pass.
         */
        private final ArrayList<ReceivedMessage> mMessagesToMarkRead = new ArrayList<>();

        /**
         * Ignores null or blank input: "   " trims to empty and sends nothing. Otherwise it builds
         * an initial message with the raw text and the current time, hands it to the model and
         * clears the field; the model's onInitialMessageAdded callback then adds the row.
         */
        private final View.OnClickListener mSendButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String text = ViewUtils.getText(mInputMessageEdit);
                if(text == null || text.trim().isEmpty()) {
                    return;
                }

                InitialMessage initialMessage = new InitialMessage();

                initialMessage.text = text;
                initialMessage.created_on = System.currentTimeMillis();

                JalvibexCore.getInstance().getFeedbackModel().sendMessage(initialMessage);
                mInputMessageEdit.setText(null);
            }
        };

        /**
         * After asking the model to retry, the data refresh makes the status row rebind to the
         * model's new state.
         */
        private final View.OnClickListener mRetryButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JalvibexCore.getInstance().getFeedbackModel().retry();
                mMessagesAdapter.notifyDataSetChanged();
            }
        };

        /**
         * The listener keeps a reference to this fragment and reaches the adapter through it.
         */
        private FeedbackModel.Listener mModelListener = new FeedbackModelListener(this);

        /**
         * Returns early when the window is unchanged, or when neither the first nor the last
         * visible row is a received message. Otherwise only the positions that were outside the
         * previous window are checked. Example: previous window 3..6 (first 3, count 4), new
         * window 5..8, so only 7 and 8 are examined.
         */
        private void updateMessagesReadState(int firstVisibleItem, int visibleItemCount) {

            if(mPreviousFirstVisibleItem == firstVisibleItem && mPreviousVisibleItemCount == visibleItemCount) {
                return;
            }

            // Position 0 yields null, which fails both instanceof checks, as does any initial
            // message.
            Object firstVisibleMessage = mMessagesAdapter.getItem(firstVisibleItem);
            Object lastVisibleMessage = mMessagesAdapter.getItem(firstVisibleItem + visibleItemCount - 1);
            if(!(firstVisibleMessage instanceof ReceivedMessage) && !(lastVisibleMessage instanceof ReceivedMessage)) { // if first and last visible are not received messages - skip update
                return;
            }

            mMessagesToMarkRead.clear();

            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i) {
                if (mPreviousFirstVisibleItem == -1 || // first call ever
                        i < mPreviousFirstVisibleItem || // list scrolled up , need to handle new items
                        i >= mPreviousFirstVisibleItem + mPreviousVisibleItemCount) { // list scrolled down, need to handle new items
                    markMessageAsReadIfNeeded(i, mMessagesToMarkRead);
                }
            }

            // The model is called only when at least one message was newly marked.
            if(mMessagesToMarkRead.size() > 0) {
                JalvibexCore.getInstance().getFeedbackModel().markMessagesAsRead(mMessagesToMarkRead);
            }

            mPreviousFirstVisibleItem = firstVisibleItem;
            mPreviousVisibleItemCount = visibleItemCount;
        }

        /**
         * Skips indexes past the end of the adapter. Only unread developer messages that are
         * ReceivedMessage are collected. Their status is set to Read at once, so a later scroll
         * over the same row does not add it again.
         */
        private void markMessageAsReadIfNeeded(int index, List<ReceivedMessage> dest) {

            if(index >= mMessagesAdapter.getCount()) {
                return;
            }

            Message message = mMessagesAdapter.getMessage(index);
            if(message instanceof ReceivedMessage && // received message
                    ((ReceivedMessage)message).status != ReceivedMessage.Status.Read && // not read yet
                    ((ReceivedMessage)message).type == MessageType.Developer) { // and developer message
                dest.add((ReceivedMessage)message);
                ((ReceivedMessage)message).status = ReceivedMessage.Status.Read; // immediately mark status read
            }
        }

        /**
         * Called after an older page is inserted, because the positions have shifted and the
         * previous window no longer points at the same messages; the next scroll rechecks every
         * visible row.
         */
        final void resetMarkMessagesAsReadState() {
            mPreviousFirstVisibleItem = -1;
            mPreviousVisibleItemCount = -1;
        }

        private final AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // With no visible rows there is no window to check and no reason to load.
                if(visibleItemCount == 0) {
                    return;
                }

                updateMessagesReadState(firstVisibleItem, visibleItemCount);

                FeedbackModel feedbackModel = JalvibexCore.getInstance().getFeedbackModel();
                FeedbackState feedbackState = feedbackModel.getState();

                // The next older page is requested only when idle: not loading, hasMore true and
                // no error.
                if(feedbackState.isLoading || !feedbackState.hasMore || feedbackState.error != null) {
                    return;
                }

                // The model's retry call doubles as the trigger for the next older page. Example:
                // firstVisibleItem 5 requests a page, 6 does not. Refreshing the data shows the
                // status row's loading state.
                if(firstVisibleItem < VISIBLE_ITEMS_THRESHOLD + 1) {
                    feedbackModel.retry();
                    mMessagesAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Asks for an optional contact email. Both Continue and Skip mark the email as requested and
     * slide the view away before popping it off the back stack; Continue also stores the entered
     * address through the core.
     */
    public static class RequestEmailFragment extends Fragment {

        private static final Pattern ROUGH_CHECK_EMAIL_PATTERN = Pattern.compile(".+@.+\\..+");

        private Button mContinueButton;
        private EditText mEmailEdit;
        /**
         * Set when the dismissal starts and cleared once the fragment is popped, so the animation
         * end and onSaveInstanceState pop at most once between them.
         */
        private boolean mNeedToRemoveFromBackStack;

        /**
         * Each override applies only when its color is configured; the continue button's
         * background is always rebuilt.
         */
        private void applyStyle(View view, Button skipButton) {

            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

            if (appearance.FeedbackTitleTextColor != null) {
                ((TextView)view.findViewById(R.id.requestEmailLabel)).setTextColor(appearance.FeedbackTitleTextColor);
            }

            if(appearance.FeedbackEmailSkipTextColor != null) {
                skipButton.setTextColor(appearance.FeedbackEmailSkipTextColor);
            }

            if (appearance.FeedbackEmailSkipBackgroundClickedColor != null) {
                SendBundleActivity.setViewClickedBackgroundColor(skipButton, getActivity(),
                        appearance.FeedbackEmailSkipBackgroundClickedColor,
                        R.drawable.jalvibex_feedback_button_skip_click,
                        appearance.FeedbackBackgroundColor,
                        R.drawable.jalvibex_feedback_button_skip_normal);
            }

            if (appearance.FeedbackEmailBackgroundColor != null) {
                view.setBackgroundColor(appearance.FeedbackEmailBackgroundColor);
            }

            if (appearance.FeedbackInputTextColor != null) {
                mEmailEdit.setTextColor(appearance.FeedbackInputTextColor);
            }

            if (appearance.FeedbackInputTextHintColor != null) {
                mEmailEdit.setHintTextColor(appearance.FeedbackInputTextHintColor);
            }
            setContinueButtonBackground();
        }

        /**
         * StateListDrawable uses the first state set that matches, in the order added. A pressed
         * button is normally enabled too, so the pressed state must come before the enabled one or
         * it would never show. The disabled entry matches when state_enabled is absent.
         */
        private void setContinueButtonBackground() {
            JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

            Drawable continueButtonClicked = getButtonDrawable(appearance.FeedbackEmailContinueClickedColor, R.drawable.jalvibex_button_blue_click, getActivity());
            Drawable continueButtonActive = getButtonDrawable(appearance.FeedbackEmailContinueActiveColor, R.drawable.jalvibex_button_blue_normal, getActivity());
            Drawable continueButtonNotActive = getButtonDrawable(appearance.FeedbackEmailContinueNotActiveColor, R.drawable.jalvibex_button_blue_disabled, getActivity());

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, continueButtonClicked);
            stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, continueButtonActive);
            stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, continueButtonNotActive);

            mContinueButton.setBackground(stateListDrawable);

        }

        /**
         * A null color keeps the resource drawable. Otherwise it builds a plain filled rectangle
         * in that color, which has no rounded corners or other shape from the resource.
         */
        private static Drawable getButtonDrawable(Integer color, int drawableResId, Context context) {
            Drawable drawableToReturn;

            if (color == null) {
                drawableToReturn = context.getDrawable(drawableResId);
            } else {
                ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                shapeDrawable.getPaint().setColor(color);
                drawableToReturn = shapeDrawable;
            }
            return drawableToReturn;
        }

        /**
         * Runs from the activity's onSaveInstanceState. popBackStackImmediate removes the entry
         * synchronously, before the state is written. Any failure is logged rather than thrown, so
         * saving the state goes on.
         */
        private void removeItselfImmediatelyIfNecessary() {
            try {
                Activity activity = getActivity();
                if (activity != null && mNeedToRemoveFromBackStack) {
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.popBackStackImmediate();
                        mNeedToRemoveFromBackStack = false;
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(sLogTag, "Failed to remove fragment from back stack.", e);
            }
        }

        /**
         * Marks the email as requested before animating, so a stored flag survives even if the pop
         * never happens. The view's top moves from its current top to its bottom over 400 ms, so
         * it collapses downward. At the end it pops only if the flag is still set, so it does
         * nothing when onSaveInstanceState has already popped it. A second call starts a second
         * animator, but only the first to finish pops.
         */
        private void removeItself() {
            mNeedToRemoveFromBackStack = true;
            setEmailForFeedbackRequested();
            ObjectAnimator animator = ObjectAnimator.ofInt(getView(), "top", getView().getTop(), getView().getBottom()).setDuration(400);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        Activity activity = getActivity();
                        if (activity != null && mNeedToRemoveFromBackStack) {
                            FragmentManager fragmentManager = activity.getFragmentManager();
                            if (fragmentManager != null) {
                                fragmentManager.popBackStack();
                                mNeedToRemoveFromBackStack = false;
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.logError(sLogTag, "Failed to remove fragment from back stack.", e);
                    }
                }
            });
            animator.start();
        }

        /**
         * Once this is true, showEmailFragmentIfNeeded hides the container on later launches even
         * with no email stored.
         */
        private void setEmailForFeedbackRequested() {
            JalvibexCore.getInstance().getPreferences().setEmailForFeedbackRequested(true);
        }

        /**
         * Null input counts as invalid, which keeps the button disabled.
         */
        private static boolean isValidEmail(Editable editable) {
            if(editable == null) {
                return false;
            }

            return ROUGH_CHECK_EMAIL_PATTERN.matcher(editable).matches();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.jalvibex_fragment_request_email, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mContinueButton = (Button) view.findViewById(R.id.continueButton);
            mEmailEdit = (EditText) view.findViewById(R.id.email);

            // The continue button's enabled state follows every edit, using the rough pattern
            // check.
            mEmailEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    // nothing
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // nothing
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    mContinueButton.setEnabled(isValidEmail(editable));
                }
            });

            // Set after the watcher is registered so the stored email, or an empty field when
            // setText gets null, also drives the button's enabled state.
            mEmailEdit.setText(JalvibexCore.getInstance().getPreferences().getReporterEmail());

            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the address through the core, then dismisses; Skip dismisses without
                    // storing anything.
                    JalvibexCore.getInstance().setUserEmail(ViewUtils.getText(mEmailEdit));
                    removeItself();
                }
            });

            Button skipButton = (Button) view.findViewById(R.id.skipButton);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeItself();
                }
            });

            // hide subtitle
            getActivity().getActionBar().getCustomView().findViewById(R.id.subtitle).setVisibility(View.GONE);

            applyStyle(view, skipButton);
        }

        /**
         * The home item starts the same animated dismissal as a back press.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onDestroy() {
            // Restores the subtitle that onViewCreated hid.
            getActivity().getActionBar().getCustomView().findViewById(R.id.subtitle).setVisibility(View.VISIBLE);

            super.onDestroy();
        }

        /**
         * The activity calls this for both the system back key and the action bar back button; the
         * fragment always dismisses itself with the animation.
         */
        public void onBackPressed() {
            removeItself();
        }
    }
}
