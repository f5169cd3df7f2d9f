/*
 * run() posts to the URL in R.string.feedback_url: each param as a text part, then each non-null
 * attachment as a binary part, then the closing delimiter. The reply body, the error body for a
 * status of 400 or more, or an IOException's message becomes the text given to callback.onSent
 * with the milliseconds since startTime. Since it does network I/O it must run off the main
 * thread.
 */
package feedback.report;

import com.immortal.aegis.R;
import com.special.base.application.BaseApplication;

import feedback.attachment.AttachmentFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

/**
 * Posts a report's fields and files as one multipart/form-data request to the feedback server
 * named by the app's settings, then hands the reply to the callback.
 */
public class ReportTask implements Runnable {

    private static final String CRLF = "\r\n";

    private final Map<String, String> params;
    private final AttachmentFile[] files;
    private final FeedbackReporter.ReportCallback callback;
    /**
     * Must come from System.currentTimeMillis, since run() subtracts it from that clock.
     */
    private final long startTime;

    public ReportTask(FeedbackReporter reporter, Map<String, String> params, AttachmentFile[] files, FeedbackReporter.ReportCallback callback, long startTime) {
        this.params = params;
        this.files = files;
        this.callback = callback;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        String reply;
        try {
            reply = post(BaseApplication.getAppContext().getString(R.string.feedback_url));
        } catch (IOException e) {
            // A refused connection or an unreadable attachment ends up here, so the callback gets
            // the exception's message, possibly null, in place of a server reply.
            reply = e.getMessage();
        }
        if (null != callback) {
            callback.onSent(reply, System.currentTimeMillis() - startTime);
        }
    }

    private String post(String url) throws IOException {
        // A random UUID, so field text and file bytes are very unlikely to contain the delimiter.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    writeHeader(out, boundary, "form-data; name=\"" + param.getKey() + "\"", null);
                    // String.valueOf turns a null value into the text null.
                    out.write(String.valueOf(param.getValue()).getBytes(StandardCharsets.UTF_8));
                    out.writeBytes(CRLF);
                }
                if (null != files) {
                    for (AttachmentFile file : files) {
                        if (null == file) {
                            continue;
                        }
                        writeHeader(out, boundary, "form-data; name=\"" + file.getName() + "\"; filename=\"" + file.getFile().getName() + "\"", "application/octet-stream");
                        // Streams the file's bytes; a missing file throws NoSuchFileException, an
                        // IOException, which ends the whole post.
                        Files.copy(file.getFile().toPath(), out);
                        out.writeBytes(CRLF);
                    }
                }
                out.writeBytes("--" + boundary + "--" + CRLF);
            }
            // getErrorStream can be null, which leaves the reply empty.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (null != in) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            return body.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * For boundary B and name content this writes --B, then Content-Disposition: form-data;
     * name="content", then an empty line. writeBytes keeps only each char's low byte, so boundary
     * and content type must be ASCII, while the disposition goes out as UTF-8 so non-ASCII names
     * survive.
     */
    private static void writeHeader(DataOutputStream out, String boundary, String disposition, String contentType) throws IOException {
        out.writeBytes("--" + boundary + CRLF);
        out.write(("Content-Disposition: " + disposition + CRLF).getBytes(StandardCharsets.UTF_8));
        if (null != contentType) {
            out.writeBytes("Content-Type: " + contentType + CRLF);
        }
        out.writeBytes(CRLF);
    }
}
