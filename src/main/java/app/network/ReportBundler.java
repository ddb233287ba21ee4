/*
 * Assembles one generation's report into a zip file and hashes it. writeBundle gathers custom
 * attachments through collectAttachments, which applies filterAttachments. It then builds a
 * manifest that names every stream file, writes the manifest as JSON, exports each event stream to
 * its generation path and zips all listed files to the bundle path. All file locations come from
 * the ResourceStore for the given generation and storage type. The file names in the manifest
 * match the files added to the zip. computeMd5 reads that zip afterwards and returns its Base64
 * MD5, or null on failure.
 */
package app.network;

import android.util.Base64;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.VideoConfig;
import com.jalvibex.library.attachment.AttachmentUtils;
import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.util.StringUtils;

import events.EventStorage;
import json.JsonUtils;
import lifecycle.LifecycleEventDispatcher;
import app.support.AppLogger;
import app.support.CollectionUtils;
import util.ZipWriter;
import video.VideoMerger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBundler {

  private static final String TAG = "d";

  public static void writeBundle(SendBundleInfo sendBundleInfo, VideoMerger.TrimmedResult trimResult, int generation,
                                 StorageType generationStorageType, CreateIssueRequest createIssueRequest,
                                 ReportAttachmentsProvider attachmentsProvider) throws IOException {
    // Lifecycle events bracket the assembly. If any write throws an IOException,
    // AfterReportAssembled is never dispatched.
    LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeReportAssembled);

    ResourceStore store = JalvibexCore.getInstance().getResourceStore();
    EventStorage eventStorage = JalvibexCore.getInstance().getEventStorage();
    // The list is shared: collectAttachments appends attachment entries to it first, and the fixed
    // streams, video, crash and screenshot files are added after.
    List<ZipWriter.Entry> zipEntries = new ArrayList<>();
    ArrayList<AttachmentUtils.AttachmentEntry> attachmentEntries = collectAttachments(sendBundleInfo, generation,
      generationStorageType, zipEntries, attachmentsProvider);
    // The screenshot check runs once, and the result drives both the manifest stream and the zip
    // entry, so the two cannot disagree.
    boolean hasScreenshot = store.hasScreenshot(generation, generationStorageType);

    Manifest manifest = buildManifest(sendBundleInfo, trimResult, attachmentEntries, hasScreenshot);

    JSONObject object = manifest.toJsonObject();
    String json = JsonUtils.toJsonString(object);
    // Overwrites any previous manifest file, since append is false.
    FileUtils.write(new File(store.manifestForGeneration(generation, generationStorageType)), json, Charset.defaultCharset(), false);

    String touchesPath = store.touchesForGeneration(generation, generationStorageType);
    // Every event export receives the same fragment paths and trim start timestamp.
    eventStorage.sendTouchEvents(trimResult.fragmentPaths, trimResult.startTimestamp, touchesPath);

    String systemTracesPath = store.systemTracesForGeneration(generation, generationStorageType);
    eventStorage.sendSystemTraces(trimResult.fragmentPaths, trimResult.startTimestamp, systemTracesPath);

    String userTracesPath = store.userTracesForGeneration(generation, generationStorageType);
    eventStorage.sendUserTraces(trimResult.fragmentPaths, trimResult.startTimestamp, userTracesPath);

    String systemEventsPath = store.systemEventsForGeneration(generation, generationStorageType);
    eventStorage.sendSystemGeneralEvents(trimResult.fragmentPaths, trimResult.startTimestamp, systemEventsPath);

    String userEventsPath = store.userEventsForGeneration(generation, generationStorageType);
    eventStorage.sendUserGeneralEvents(trimResult.fragmentPaths, trimResult.startTimestamp, userEventsPath);

    String logsPath = store.logsForGeneration(generation, generationStorageType);
    eventStorage.sendLogs(trimResult.fragmentPaths, trimResult.startTimestamp, logsPath);

    String networkPath = store.networkEventsForGeneration(generation, generationStorageType);
    eventStorage.sendNetworkEvents(trimResult.fragmentPaths, trimResult.startTimestamp, networkPath);

    String viewtreePath = store.viewtreeForGeneration(generation, generationStorageType);
    eventStorage.sendViewTree(trimResult.fragmentPaths, trimResult.startTimestamp, viewtreePath);

    String internalLogsPath = store.internalLogsForGeneration(generation, generationStorageType);
    // The export result becomes the request's has_jalvibex_error flag, so the internal logs must be
    // exported before the request is saved.
    createIssueRequest.has_jalvibex_error = eventStorage.exportInternalLogs(internalLogsPath);

    // The files follow the same order as the fixed streams listed by buildManifest, with the
    // manifest file itself placed first.
    zipEntries.addAll(CollectionUtils.toList(
      new ZipWriter.Entry(store.manifestForGeneration(generation, generationStorageType)),
      new ZipWriter.Entry(touchesPath),
      new ZipWriter.Entry(systemTracesPath),
      new ZipWriter.Entry(userTracesPath),
      new ZipWriter.Entry(systemEventsPath),
      new ZipWriter.Entry(userEventsPath),
      new ZipWriter.Entry(logsPath),
      new ZipWriter.Entry(internalLogsPath),
      new ZipWriter.Entry(networkPath),
      new ZipWriter.Entry(viewtreePath)
    ));

    // The video file is included under the same condition that makes buildManifest add a video
    // stream: video is present and the user allowed it.
    if (trimResult.hasVideo && sendBundleInfo.IncludeVideo) {
      zipEntries.add(new ZipWriter.Entry(store.finalVideoForGeneration(generation, generationStorageType)));
    }

    // Only non-Bug reports carry crash data. If crashInfo is null, no crash file is written and a
    // warning is logged instead.
    if (sendBundleInfo.Type != IssueType.Bug) {
      if (sendBundleInfo.crashInfo != null) {
        String crashJson = JsonUtils.toJsonString(sendBundleInfo.crashInfo.toJsonObject());
        FileUtils.write(new File(store.crashForGeneration(generation, generationStorageType)), crashJson, Charset.defaultCharset(), false);
        zipEntries.add(new ZipWriter.Entry(store.crashForGeneration(generation, generationStorageType)));
      } else {
        AppLogger.logWarning(TAG, StringUtils.formatWithDefaultLocale("sendBundleInfo.Type = {0}, but crash info is null", sendBundleInfo.Type));
      }
    }

    if (hasScreenshot) {
      zipEntries.add(new ZipWriter.Entry(store.screenshotForGeneration(generation, generationStorageType)));
    }

    // This path is the one computeMd5 reads and IssueUploader uploads.
    ZipWriter.writeZip(zipEntries.toArray(new ZipWriter.Entry[zipEntries.size()]),
      store.bundleZipForGeneration(generation, generationStorageType));

    LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportAssembled);
  }

  public static String computeMd5(GenerationInfo generationInfo) {
    MessageDigest md5;
    try {
      // If the MD5 algorithm is unavailable, the method logs an error and returns null without
      // opening the file.
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      AppLogger.logError(TAG, "No SHA-1 algorithm", e);
      return null;
    }

    InputStream input = null;
    InputStream dis = null;
    FileInputStream fis = null;

    try {
      String bundlePath = JalvibexCore.getInstance().getResourceStore()
        .bundleZipForGeneration(generationInfo.Generation, generationInfo.StorageType);
      // The file stream is wrapped in a buffered stream and then a DigestInputStream. The reads
      // only feed the digest, so the data in the 8 KiB buffer is discarded.
      fis = new FileInputStream(bundlePath);
      input = new BufferedInputStream(fis);
      dis = new DigestInputStream(input, md5);
      byte[] buffer = new byte[8 * 1024];
      while (dis.read(buffer) != -1) {
      }
      // An MD5 digest is 16 bytes, which NO_WRAP encodes as a single 24-character Base64 line with
      // no newline.
      return Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
    } catch (IOException e) {
      // A read failure falls through to the final return null after the streams are closed.
      AppLogger.logError(TAG, "Message digest calculation failed", e);
    } finally {
      // Each stream is closed separately, and close errors are ignored so that one failure does
      // not prevent the others from closing.
      try {
        if (dis != null) {
          dis.close();
        }
      } catch (IOException e) {
        // do nothing
      }

      try {
        if (input != null) {
          input.close();
        }
      } catch (IOException e) {
        // do nothing
      }

      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) {
        // do nothing
      }
    }

    return null;
  }

  private static ArrayList<AttachmentUtils.AttachmentEntry> collectAttachments(SendBundleInfo sendBundleInfo, int generation,
                                                                               StorageType generationStorageType,
                                                                               List<ZipWriter.Entry> zipEntries,
                                                                               ReportAttachmentsProvider attachmentsProvider) {
    JalvibexCore jalvibexCore = JalvibexCore.getInstance();
    String bundleAttachmentsDirectory = jalvibexCore.getResourceStore().attachmentsForGeneration(generation, generationStorageType);

    ArrayList<CustomAttachment> result = null;
    Report report = new Report(sendBundleInfo.Type, sendBundleInfo.Severity, sendBundleInfo.Labels);

    // The provider is called asynchronously when the adapter reports async attachments or the
    // platform is react or cordova. Otherwise it is called directly. With no provider at all, only
    // the unity platform is asked for attachments.
    if (attachmentsProvider != null && (JalvibexInternalAdapter.areAttachmentsAsync() || jalvibexCore.hasPlatform("react")
        || jalvibexCore.hasPlatform("cordova"))) {
      Future<ArrayList<CustomAttachment>> attachmentsFuture = JalvibexInternalAdapter.startGetAttachments(report,
          bundleAttachmentsDirectory, attachmentsProvider);
      if (attachmentsFuture != null) {
        try {
          // The method waits at most 30 seconds. A timeout, interruption or provider exception is
          // logged, and the result stays null.
          result = attachmentsFuture.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
          AppLogger.logError(TAG, "attachmentsFuture failed", e);
        }
      }
    } else if (attachmentsProvider != null) {
      result = attachmentsProvider.getAttachments(report);
    } else if (jalvibexCore.hasPlatform("unity")) {
      Future<ArrayList<CustomAttachment>> attachmentsFuture = JalvibexUnityAdapter.startGetAttachments(
          report, bundleAttachmentsDirectory);
      if (attachmentsFuture != null) {
        try {
          result = attachmentsFuture.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
          AppLogger.logError(TAG, "attachmentsFuture failed", e);
        }
      }
    }

    // Provider results come first, and the attachments stored in sendBundleInfo are appended to
    // the provider's own list.
    if (result != null && sendBundleInfo.Attachments != null) {
      result.addAll(sendBundleInfo.Attachments);
    } else if (result == null && sendBundleInfo.Attachments != null) {
      // With no provider result, sendBundleInfo's list is used as is. filterAttachments then
      // copies it into a new list.
      result = sendBundleInfo.Attachments;
    }

    result = filterAttachments(sendBundleInfo, result);

    if (result != null) {
      AppLogger.logInfo(TAG, StringUtils.formatWithDefaultLocale("Got {0} attachments", result.size(), true));

      // Attachment files are placed under the generation's attachments directory. Their zip
      // entries go into the shared list, and the returned entries feed the manifest.
      ArrayList<AttachmentUtils.AttachmentEntry> attachmentEntries = AttachmentUtils.createEntries(
        result, bundleAttachmentsDirectory, "attachments");

      for (AttachmentUtils.AttachmentEntry entry : attachmentEntries) {
        zipEntries.add(entry.zipEntry);
      }

      return attachmentEntries;
    }

    // Returns null when no source produced a list, so no attachment entries are added.
    return null;
  }

  private static Manifest buildManifest(SendBundleInfo sendBundleInfo, VideoMerger.TrimmedResult trimResult,
                                        ArrayList<AttachmentUtils.AttachmentEntry> attachmentEntries,
                                        boolean hasScreenshot) {
    Manifest manifest = new Manifest();
    // The manifest id is the video bundle id, and files starts empty before the streams are
    // appended.
    manifest.version = 1;

    manifest.id = sendBundleInfo.VideoInfo.getBundleId();
    manifest.files = new ArrayList<>();

    try {
      // If the user attributes fail to serialize, the failure is logged and attrs stays unset, and
      // the manifest is still built.
      manifest.attrs = JsonUtils.toJsonObject(sendBundleInfo.UserAttributes);
    } catch (JSONException e) {
      AppLogger.logError(TAG, "Failed to serialize user attributes", e);
    }

    VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();
    // The user's choice wins: with IncludeVideo off, the reason is UserDisabled even if trimmed
    // video exists. The noVideoReason stored in sendBundleInfo is used only when video was allowed
    // but none was produced.
    if (!sendBundleInfo.IncludeVideo) {
      manifest.no_video_reason = NoVideoReason.UserDisabled.toString();
      AppLogger.logInfo(TAG, "workaround: remove video with no_video_reason: " + manifest.no_video_reason);
    } else if (trimResult.hasVideo) {
      Stream videoStream = new Stream();
      videoStream.name = "Video";
      videoStream.type = Stream.Type.Video.toString();
      videoStream.video_attrs = videoConfig.toVideoAttrs();
      videoStream.filename = ResourceStore.finalVideoFileName(JalvibexCore.getInstance().getVideoConfig().getFileExtension());
      manifest.files.add(videoStream);
    } else {
      manifest.no_video_reason = sendBundleInfo.noVideoReason.toString();
      AppLogger.logInfo(TAG, "no_video_reason: " + manifest.no_video_reason);
    }

    if (hasScreenshot) {
      Stream screenshotStream = new Stream();
      screenshotStream.name = "Screenshot";
      screenshotStream.type = Stream.Type.Screenshot.toString();
      screenshotStream.filename = ResourceStore.screenshotFileName();
      screenshotStream.attrs = sendBundleInfo.screenshotAttrs;
      manifest.files.add(screenshotStream);
    }

    if (!CollectionUtils.isEmptyList(attachmentEntries)) {
      // The loop index gives each attachment a fallback name, passed to getFileName: attachment_0
      // for the first, attachment_1 for the second, and so on. The stream filename joins the
      // entry's zip path with that file name.
      for (int ix = 0; ix < attachmentEntries.size(); ++ix) {
        AttachmentUtils.AttachmentEntry attEntry = attachmentEntries.get(ix);

        Stream attachmentStream = new Stream();
        attachmentStream.name = attEntry.attachment.getName();
        attachmentStream.type = Stream.Type.CustomAttachment.toString();
        String defaultFileName = StringUtils.formatWithDefaultLocale(
          "attachment_{0}", String.valueOf(ix));
        attachmentStream.filename = FilenameUtils.concat(attEntry.zipEntry.path, attEntry.attachment.getFileName(defaultFileName));

        manifest.files.add(attachmentStream);
      }
    }

    // These nine streams are always listed, in the same order as their files in writeBundle's zip
    // entries.
    Stream touchesStream = new Stream();
    touchesStream.name = "Touches";
    touchesStream.type = Stream.Type.Touch.toString();
    touchesStream.filename = ResourceStore.touchesFileName();

    Stream systemTracesStream = new Stream();
    systemTracesStream.name = "System Traces";
    systemTracesStream.type = Stream.Type.Traces.toString();
    systemTracesStream.filename = ResourceStore.systemTracesFileName();

    Stream userTracesStream = new Stream();
    userTracesStream.name = "User Traces";
    userTracesStream.type = Stream.Type.Traces.toString();
    userTracesStream.filename = ResourceStore.userTracesFileName();

    Stream systemEventsStream = new Stream();
    systemEventsStream.name = "System Events";
    systemEventsStream.type = Stream.Type.Events.toString();
    systemEventsStream.filename = ResourceStore.systemEventsFileName();

    Stream userEventsStream = new Stream();
    userEventsStream.name = "User Events";
    userEventsStream.type = Stream.Type.Events.toString();
    userEventsStream.filename = ResourceStore.userEventsFileName();

    Stream logsStream = new Stream();
    logsStream.name = "Logs";
    logsStream.type = Stream.Type.Log.toString();

    // The Logs stream is marked with the logcat format.
    logsStream.log_attrs = new LogAttrs().withFormat("logcat");

    logsStream.filename = ResourceStore.logsFileName();

    Stream internalLogsStream = new Stream();
    internalLogsStream.name = "Internal Logs";
    internalLogsStream.type = Stream.Type.InternalLog.toString();
    internalLogsStream.filename = ResourceStore.internalLogsFileName();

    Stream networkStream = new Stream();
    networkStream.name = "Network Events";
    networkStream.type = Stream.Type.Network.toString();
    networkStream.filename = ResourceStore.networkEventsFileName();

    Stream viewtreeStream = new Stream();
    viewtreeStream.name = "ViewTree";
    viewtreeStream.type = Stream.Type.ViewTree.toString();
    viewtreeStream.filename = ResourceStore.viewtreeFileName();

    manifest.files.add(touchesStream);
    manifest.files.add(systemTracesStream);
    manifest.files.add(userTracesStream);
    manifest.files.add(systemEventsStream);
    manifest.files.add(userEventsStream);
    manifest.files.add(logsStream);
    manifest.files.add(internalLogsStream);
    manifest.files.add(networkStream);
    manifest.files.add(viewtreeStream);

    // A Crash stream is listed for every non-Bug type.
    if (sendBundleInfo.Type != IssueType.Bug) {
      Stream crashStream = new Stream();
      crashStream.name = "Crash";
      crashStream.type = Stream.Type.Crash.toString();
      crashStream.filename = ResourceStore.crashFileName();

      manifest.files.add(crashStream);
    }

    // The manifest's time comes from the trimmed result, which matches the window used for the
    // event exports.
    manifest.time = trimResult.toTimeStamps();

    return manifest;
  }

  /**
   * An attachment named BGS_REPORT_OVERRIDE_LABELS is never bundled. If its data is an ArrayList,
   * it replaces sendBundleInfo.Labels. The Report passed to providers was built with the labels as they were
   * before this replacement.
   */
  private static ArrayList<CustomAttachment> filterAttachments(SendBundleInfo sendBundleInfo, ArrayList<CustomAttachment> attachments) {
    if (attachments == null) {
      return null;
    }
    // Builds a new list, so the caller's list is not changed. If every attachment was an override,
    // the result is an empty list, not null.
    ArrayList<CustomAttachment> filtered = new ArrayList<>();
    for (CustomAttachment attachment : attachments) {
      // When several override attachments are present, each replaces the labels in turn, so the
      // last one wins. An override whose data is not an ArrayList is dropped without changing the
      // labels.
      if (!StringUtils.isNullOrEmpty(attachment.getName()) && attachment.getName().equals("BGS_REPORT_OVERRIDE_LABELS")) {
        Object dataObject = attachment.getDataObject();
        if (dataObject instanceof ArrayList) {
          try {
            sendBundleInfo.Labels = (ArrayList<String>) dataObject;
          } catch (Exception ignored) {
          }
        }
      } else {
        filtered.add(attachment);
      }
    }
    return filtered;
  }
}
