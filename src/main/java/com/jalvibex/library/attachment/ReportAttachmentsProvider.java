/*
 * Called with a Report describing the report being formed. It returns the files to add, which
 * AttachmentUtils then writes into the bundle.
 */
package com.jalvibex.library.attachment;

import java.util.ArrayList;

/**
 * Host hook that adds files to a report while its bundle is formed. In async mode the provider may
 * return at once and hand its attachments later to {@code JalvibexInternalAdapter.setAttachments}.
 */
public interface ReportAttachmentsProvider {
    ArrayList<CustomAttachment> getAttachments(Report report);
}
