package feedback.attachment;

import java.io.File;

/**
 * A file attached to a feedback report, sent as the form part named by name.
 */
public class AttachmentFile {

    private File file;
    private String name;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
