/*
 * Collects a feedback report as a string map of the user's text and contact, device model, OS
 * release, app version, device id, language, channel, ROM and build stamp. Most builders also
 * choose a log file and up to three user files, and send then passes the map, the files, the
 * callback and the start time to a ReportTask run through TaskExecutor. Each public entry point
 * forwards to one of four private builders, which differ in whether files are attached and in how
 * follow_transfer_model is filled. The only instance comes from a SingletonHolder subclass whose
 * create method calls the private constructor.
 */
package feedback.report;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.special.base.application.BaseApplication;

import app.device.DeviceInfo;
import app.version.VersionInfo;
import base.storage.StorageUtil;
import base.task.TaskExecutor;
import base.util.RomInfo;
import base.util.SingletonHolder;
import build.info.BuildStamp;
import feedback.attachment.AttachmentFile;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class FeedbackReporter {

    public interface ReportCallback {
        void onSent(String responseMessage, long elapsedTime);
    }

    /**
     * With the constructor private, this holder's factory is the only place a reporter is created.
     */
    private static final SingletonHolder<FeedbackReporter> instanceHolder = new ReporterFactory();

    private FeedbackReporter() {
    }

    private static class ReporterFactory extends SingletonHolder<FeedbackReporter> {
        @Override
        protected FeedbackReporter create() {
            return new FeedbackReporter();
        }
    }

    public static FeedbackReporter getInstance() {
        return instanceHolder.get();
    }

    public void submitSimple(ReportCallback callback, String content, String contact, String category) {
        submitBasic(callback, content, contact, category);
    }

    /**
     * follow_transfer_model comes from options here and is left out entirely when options is null.
     */
    public void submit(ReportCallback callback, String content, String contact, String[] attachments, String category, FeedbackOptions options) {
        submitWithOptions(callback, content, contact, attachments, category, options);
    }

    /**
     * follow_transfer_model is fixed at 107 on this path, whatever options holds.
     */
    public void submitWithReportCode(ReportCallback callback, String content, String contact, String[] attachments, String category, FeedbackOptions options) {
        submitFull(callback, content, contact, attachments, category, options);
    }

    public void submitLogs(ReportCallback callback, String content, String contact, String[] attachments, String category, FeedbackOptions options) {
        // isSubmitEnabled returns true, so the code sent is 41; 116 would be used only if it
        // returned false.
        submitWithCode(callback, content, contact, attachments, category, options, isSubmitEnabled() ? 41 : 116);
    }

    public void submitWithAlternateCode(ReportCallback callback, String content, String contact, String[] attachments, String category, FeedbackOptions options) {
        // Same as submitLogs but with 43, or 115 when isSubmitEnabled is false.
        submitWithCode(callback, content, contact, attachments, category, options, isSubmitEnabled() ? 43 : 115);
    }

    private String getPluginVersions() {
        StringBuilder builder = new StringBuilder();
        return builder.toString();
    }

    private void submitFull(ReportCallback callback, String content, String contact, String[] attachments, String category, FeedbackOptions options) {
        long startTime = System.currentTimeMillis();
        HashMap<String, String> map = new HashMap<>();
        map.put("content", content);
        map.put("contact", contact);
        map.put("model", Build.MODEL);
        map.put("type", category);
        map.put("sysversion", Build.VERSION.RELEASE);
        map.put("cmversion", VersionInfo.getVersionName());
        map.put("uuid", DeviceInfo.getDeviceId());
        map.put("syslang", Locale.getDefault().getLanguage());
        map.put("follow_transfer_model", 107 + "");
        map.put("cn", String.valueOf(DeviceInfo.getChannelName(BaseApplication.getAppContext())));
        map.put("rom_ver", RomInfo.getInstance().getRomName() + ":" + RomInfo.getInstance().getRomVersion());
        map.put("iid", BuildStamp.getBuildTime());
        map.put("plugin_vers", getPluginVersions());
        // The deletion reason and type are added only when options is present, not restored and
        // deleted; in every other case both keys are absent.
        if (null != options) {
            if (!options.restored) {
                if (options.deleted) {
                    map.put("middelreason", options.delReason);
                    map.put("misdeltype", options.delType);

                }

            }
        }
        // Slot 0 holds the log, and attachment i goes into slot i + 1, so attachments 0 to 2 fill
        // slots 1 to 3; slots whose file is missing or empty stay null.
        AttachmentFile[] files = new AttachmentFile[4];
        AttachmentFile logFile = new AttachmentFile();
        File tempFile = null;
        // A missing file reports length 0, so it passes the size check and is dropped by the
        // exists test below; for a 3 MB log, tempFile stays null and logs/0.log under
        // StorageUtil's base directory is tried instead.
        String logToSend = DeviceInfo.getLogFilePath();
        if (null != logToSend) {
            File check = new File(DeviceInfo.getLogFilePath());
            // Only attach the log file when it is at most 2 MB
            if (check.length() <= 2 * 1024 * 1024) {
                tempFile = check;
            }
        }

        if (null != tempFile && tempFile.exists()) {
            logFile.setFile(tempFile);
        } else {
            // The fallback is set only when external storage reports a directory, and whichever
            // file is chosen is still checked below for existence and a non-zero length.
            if (Environment.getExternalStorageDirectory() != null) {
                File file = new File(StorageUtil.getBaseDir(BaseApplication.getAppContext()), "/logs/0.log");
                logFile.setFile(file);
            }
        }
        logFile.setName("log");
        if (logFile.getFile().exists() && logFile.getFile().length() > 0) {
            files[0] = logFile;
        }
        if (attachments != null && attachments.length > 0) {
            for (int i = 0; i < attachments.length; i++) {
                String path = attachments[i];
                // Null or empty paths are skipped without shifting later entries, so each file
                // keeps the slot and name that match its index.
                if (!TextUtils.isEmpty(path)) {
                    AttachmentFile attachment = new AttachmentFile();
                    File file = new File(path);
                    attachment.setFile(file);
                    // Slot 1 is named image, slot 2 image_1 and slot 3 image_2, while the log in
                    // slot 0 is named log.
                    attachment.setName(getImageName(i));
                    if (attachment.getFile().exists() && attachment.getFile().length() > 0) {
                        files[i + 1] = attachment;
                    }
                }
            }
        }

        send(map, files, startTime, callback);
    }

    /**
     * Sends no attachments and no follow_transfer_model.
     */
    private void submitBasic(ReportCallback callback, String content, String contact, String category) {
        long startTime = System.currentTimeMillis();
        HashMap<String, String> map = new HashMap<>();
        map.put("content", content);
        map.put("contact", contact);
        map.put("model", Build.MODEL);
        map.put("type", category);
        map.put("sysversion", Build.VERSION.RELEASE);
        map.put("cmversion", VersionInfo.getVersionName());
        map.put("uuid", DeviceInfo.getDeviceId());
        map.put("syslang", Locale.getDefault().getLanguage());
        map.put("cn", String.valueOf(DeviceInfo.getChannelName(BaseApplication.getAppContext())));
        map.put("rom_ver", RomInfo.getInstance().getRomName() + ":" + RomInfo.getInstance().getRomVersion());
        map.put("iid", BuildStamp.getBuildTime());
        map.put("plugin_vers", getPluginVersions());
        // Passes null for files, while the other builders always pass a four-slot array.
        send(map, null, startTime, callback);
    }

    /**
     * startTime is read before the fields are gathered.
     */
    private void send(HashMap<String, String> params, AttachmentFile[] files, long startTime, ReportCallback callback) {
        // Bundles this reporter, the map, the files array, the callback and startTime into one
        // ReportTask handed to TaskExecutor.
        TaskExecutor.execute(new ReportTask(this, params, files, callback, startTime));
    }

    /**
     * Builds the same map and files as submitFull, except that follow_transfer_model is read from
     * options instead of being fixed at 107.
     */
    private void submitWithOptions(ReportCallback callback, String content, String contact, String[] attachments, String category, FeedbackOptions options) {
        long startTime = System.currentTimeMillis();

        HashMap<String, String> map = new HashMap<>();
        map.put("content", content);
        map.put("contact", contact);
        map.put("model", Build.MODEL);
        map.put("type", category);
        map.put("sysversion", Build.VERSION.RELEASE);
        map.put("cmversion", VersionInfo.getVersionName());
        map.put("uuid", DeviceInfo.getDeviceId());
        map.put("syslang", Locale.getDefault().getLanguage());
        map.put("cn", String.valueOf(DeviceInfo.getChannelName(BaseApplication.getAppContext())));
        map.put("rom_ver", RomInfo.getInstance().getRomName() + ":" + RomInfo.getInstance().getRomVersion());
        map.put("iid", BuildStamp.getBuildTime());
        map.put("plugin_vers", getPluginVersions());
        if (null != options) {
            // isSubmitEnabled returns true, so transferModel is the value sent; appending an empty
            // string turns the number into text.
            if (isSubmitEnabled()) {
                map.put("follow_transfer_model", options.transferModel + "");
            } else {
                map.put("follow_transfer_model", options.fallbackTransferModel + "");
            }
            if (!options.restored) {
                if (options.deleted) {
                    map.put("middelreason", options.delReason);
                    map.put("misdeltype", options.delType);

                }
            }
        }

        AttachmentFile[] files = new AttachmentFile[4];

        AttachmentFile logFile = new AttachmentFile();
        File tempFile = null;
        String logToSend = DeviceInfo.getLogFilePath();
        if (null != logToSend) {
            File temp = new File(DeviceInfo.getLogFilePath());
            // The same 2097152-byte limit as in submitFull; a larger log falls back to logs/0.log.
            if (temp.length() <= 2 * 1024 * 1024) {
                tempFile = temp;
            }
        }
        if (null != tempFile && tempFile.exists()) {
            logFile.setFile(tempFile);
        } else {
            if (Environment.getExternalStorageDirectory() != null) {
                File file = new File(StorageUtil.getBaseDir(BaseApplication.getAppContext()), "/logs/0.log");
                logFile.setFile(file);
            }
        }
        logFile.setName("log");
        if (logFile.getFile().exists() && logFile.getFile().length() > 0) {
            files[0] = logFile;
        }
        if (attachments != null && attachments.length > 0) {
            for (int i = 0; i < attachments.length; i++) {
                String path = attachments[i];
                if (!TextUtils.isEmpty(path)) {
                    AttachmentFile aFile = new AttachmentFile();
                    File file = new File(path);
                    aFile.setFile(file);
                    aFile.setName(getImageName(i));
                    if (aFile.getFile().exists() && aFile.getFile().length() > 0) {
                        files[i + 1] = aFile;
                    }
                }
            }
        }
        send(map, files, startTime, callback);
    }

    /**
     * Shared by submitLogs and submitWithAlternateCode, which pass the code in modelCode;
     * submitLogs, for example, puts the string 41 under follow_transfer_model.
     */
    private void submitWithCode(ReportCallback callback, String content, String contact, String[] attachments, String category, FeedbackOptions options, int modelCode) {
        long startTime = System.currentTimeMillis();
        HashMap<String, String> map = new HashMap<>();
        map.put("content", content);
        map.put("contact", contact);
        map.put("model", Build.MODEL);
        map.put("type", category);
        map.put("sysversion", Build.VERSION.RELEASE);
        map.put("cmversion", VersionInfo.getVersionName());
        map.put("uuid", DeviceInfo.getDeviceId());
        map.put("syslang", Locale.getDefault().getLanguage());
        map.put("follow_transfer_model", modelCode + "");
        map.put("cn", String.valueOf(DeviceInfo.getChannelName(BaseApplication.getAppContext())));
        map.put("rom_ver", RomInfo.getInstance().getRomName() + ":" + RomInfo.getInstance().getRomVersion());
        map.put("iid", BuildStamp.getBuildTime());
        map.put("plugin_vers", getPluginVersions());
        // Deletion fields follow the same rule as in the other builders, and the options' own
        // transfer model values are not read here.
        if (null != options) {
            if (!options.restored) {
                if (options.deleted) {
                    map.put("middelreason", options.delReason);
                    map.put("misdeltype", options.delType);

                }
            }
        }
        AttachmentFile[] files = new AttachmentFile[4];

        AttachmentFile logFile = new AttachmentFile();
        File tempFile = null;
        String logToSend = DeviceInfo.getLogFilePath();
        if (null != logToSend) {
            File temp = new File(DeviceInfo.getLogFilePath());
            if (temp.length() <= 2 * 1024 * 1024) {
                tempFile = temp;
            }
        }
        if (null != tempFile && tempFile.exists()) {
            logFile.setFile(tempFile);
        } else {
            if (Environment.getExternalStorageDirectory() != null) {
                File file = new File(StorageUtil.getBaseDir(BaseApplication.getAppContext()), "/logs/0.log");
                logFile.setFile(file);
            }
        }
        logFile.setName("log");
        if (logFile.getFile().exists() && logFile.getFile().length() > 0) {
            files[0] = logFile;
        }
        if (attachments != null && attachments.length > 0) {
            for (int i = 0; i < attachments.length; i++) {
                String path = attachments[i];
                if (!TextUtils.isEmpty(path)) {
                    AttachmentFile attachment = new AttachmentFile();
                    File file = new File(path);
                    attachment.setFile(file);
                    attachment.setName(getImageName(i));
                    if (attachment.getFile().exists() && attachment.getFile().length() > 0) {
                        files[i + 1] = attachment;
                    }
                }
            }
        }
        send(map, files, startTime, callback);
    }

    /**
     * Returns true, which selects transferModel in submitWithOptions and the codes 41 and 43 in
     * the two code-based entry points.
     */
    private boolean isSubmitEnabled() {
        return true;
    }

    /**
     * Maps an attachment index to its upload name: 0 gives image, 1 gives image_1, 2 gives
     * image_2, and any other index falls back to image.
     */
    private String getImageName(int idx) {
        switch (idx) {
            case 0:
                return "image";
            case 1:
                return "image_1";
            case 2:
                return "image_2";
        }
        return "image";
    }
}
