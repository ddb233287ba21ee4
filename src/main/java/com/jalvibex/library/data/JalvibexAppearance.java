/*
 * Carries optional look settings as public mutable fields with no behaviour of its own; a caller
 * fills only the fields it wants to change and leaves the rest null.
 */
package com.jalvibex.library.data;

/**
 * Look of the SDK's screens and notification. Every field is optional: null keeps the theme's
 * value. Colors are ARGB ints.
 */
public class JalvibexAppearance {
    // Notification
    public String NotificationTitle;
    /**
     * Number fields are boxed Integer rather than int, so an unset value can be told apart from 0,
     * which as an ARGB color is fully transparent black.
     */
    public Integer NotificationTitleResId;

    // Report form
    public String ReportDescriptionPlaceholder;
    /**
     * Placeholder texts are plain strings with no resource-id field, unlike the notification
     * title.
     */
    public String ReportEmailPlaceholder;
    public String ReportLabelsPlaceholder;
    public String ReportSummaryPlaceholder;
    /**
     * Report form colors are separate fields from the feedback chat ones below, even for matching
     * parts such as the action bar.
     */
    public Integer ReportActionBarButtonBackgroundClickedColor;
    public Integer ReportActionBarColor;
    public Integer ReportActionBarTextColor;
    public Integer ReportBackgroundColor;
    public Integer ReportEditTextBackgroundColor;
    public Integer ReportHintColor;
    public Integer ReportSeverityLabelActiveColor;
    public Integer ReportTextColor;
    public Integer ReportVersionColor;

    // Feedback chat
    public Integer FeedbackActionBarButtonBackgroundClickedColor;
    public Integer FeedbackActionBarColor;
    public Integer FeedbackBackgroundColor;
    public Integer FeedbackBottomDelimiterColor;
    public Integer FeedbackDateTextColor;
    public Integer FeedbackEmailBackgroundColor;
    public Integer FeedbackEmailContinueActiveColor;
    public Integer FeedbackEmailContinueClickedColor;
    public Integer FeedbackEmailContinueNotActiveColor;
    public Integer FeedbackEmailSkipBackgroundClickedColor;
    public Integer FeedbackEmailSkipTextColor;
    public Integer FeedbackErrorTextColor;
    public Integer FeedbackIncomingBubbleColor;
    public Integer FeedbackIncomingTextColor;
    public Integer FeedbackInputTextColor;
    public Integer FeedbackInputTextHintColor;
    public Integer FeedbackLoadingBarBackgroundColor;
    public Integer FeedbackLoadingTextColor;
    public Integer FeedbackOutgoingBubbleColor;
    public Integer FeedbackOutgoingTextColor;
    public Integer FeedbackTitleTextColor;
    public Integer FeedbackVersionChangedBackgroundColor;
    public Integer FeedbackVersionChangedTextColor;
}
