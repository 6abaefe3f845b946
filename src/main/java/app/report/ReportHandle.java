package app.report;

import java.io.File;

/**
 * Handle on a running or finished report.
 */
public interface ReportHandle
{
    /** What to do with the finished file: GenerateReportDialog.OPEN or SHARE. */
    int getResultType();

    void setListener(ReportListener callback);

    /** The written PDF, or null until the report has finished and when it failed. */
    File getResultFile();
}
