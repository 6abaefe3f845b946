package app.report;

/**
 * Hears the progress and the end of a report.
 */
public interface ReportListener
{
    void onReportFinished();

    void setProgress(int percent);
}
