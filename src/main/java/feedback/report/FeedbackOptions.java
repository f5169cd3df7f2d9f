package feedback.report;

/**
 * Options of a feedback report: the transfer model codes and the delete reason.
 */
public class FeedbackOptions {
    public int transferModel;
    public int fallbackTransferModel;
    public boolean restored;
    public boolean deleted;
    public String delReason;
    public String delType;
}
