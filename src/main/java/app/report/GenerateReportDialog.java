/*
 * Collects report options for a watch passed in as ContentValues, runs one ReportTask on the
 * thread pool, and then opens or shares the PDF. startReport reads the widgets, stores the chosen
 * size in the static paperSize, disables Open and Share, and hands every option to the task with
 * this dialog as listener. The task calls setProgress while it runs and onReportFinished at the
 * end. onReportFinished clears task so a new report may start, re-enables the buttons on failure,
 * or builds a FileProvider URI and a view or send intent on success.
 */
package app.report;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.brinolio.R;
import com.brinolio.TPApp;

import java.io.File;

/**
 * Report options for the measurement loaded in the parent ShowTestFragment (argument "clock_id":
 * the ContentValues of its watch): paper size, sections, header, images. Open or Share runs
 * ReportTask and then opens or shares the PDF.
 */
public final class GenerateReportDialog extends DialogFragment implements ReportListener
{
    /** What happens to the finished PDF (ReportHandle.getResultType). */
    public static final int OPEN = 0;
    public static final int SHARE = 1;
    /** Width and height in mm of the paper sizes of R.array.paper_sizes. */
    private static final float[][] PAPER_MM = {{210f, 297f}, {215.9f, 279.4f}, {148f, 210f}};
    /** The paper size of the next report, width and height in mm. */
    public static float[] paperSize = PAPER_MM[0];
    /** Diagram colours by colour index: black, red, blue, green, orange. */
    private static final int[] CHART_COLORS = {0xff000000, 0xffd32f2f, 0xff1976d2, 0xff388e3c, 0xfff57c00};

    private View view;
    private ReportHandle task;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated without a parent because the AlertDialog hosts it through setView; the view is
        // kept so startReport can read the options and setProgress can update the bar.
        view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_generate_report, null);
        view.findViewById(R.id.customize_images).setOnClickListener(v -> customizeImages());
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.nav_generate_report)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.report_share, null)
                .setPositiveButton(R.string.report_open, null)
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog is null when the fragment shows no dialog; then no button listeners are set.
        if (dialog != null)
        {
            // Set here so that the dialog stays open while the report is written.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> startReport(OPEN));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> startReport(SHARE));
        }
    }

    private ContentValues getClock()
    {
        // Null when there are no arguments or no "clock_id" entry; customizeImages and startReport
        // then do nothing.
        return getArguments() != null ? (ContentValues) getArguments().getParcelable("clock_id") : null;
    }

    private void customizeImages()
    {
        ContentValues clock = getClock();
        // The watch row must carry its id, since the images dialog is given only that id.
        if (clock != null && clock.getAsLong("clock_id") != null)
        {
            CustomizeImagesDialog dialog = new CustomizeImagesDialog();
            Bundle args = new Bundle(1);
            args.putLong("clock_id", clock.getAsLong("clock_id"));
            dialog.setArguments(args);
            dialog.show(getChildFragmentManager(), "customize_images");
        }
    }

    private boolean isChecked(int id)
    {
        return ((CheckBox) view.findViewById(id)).isChecked();
    }

    private void startReport(int variant)
    {
        ContentValues clock = getClock();
        // task is non-null while a report runs, so a second tap before onReportFinished is
        // ignored.
        if (task != null || clock == null || clock.getAsLong("clock_id") == null)
        {
            return;
        }
        int size = ((Spinner) view.findViewById(R.id.paper_size)).getSelectedItemPosition();
        // Falls back to entry 0, {210, 297} mm, when the spinner has no selection (-1) or a
        // position past PAPER_MM, e.g. position 3.
        paperSize = PAPER_MM[size >= 0 && size < PAPER_MM.length ? size : 0];
        String header = ((EditText) view.findViewById(R.id.report_header)).getText().toString().trim();
        // The name depends only on the watch id, e.g. report_42.pdf in the PDF directory, so every
        // report for one watch uses the same path.
        File output = new File(TPApp.getInstance().getPdfDir(), "report_" + clock.getAsLong("clock_id") + ".pdf");
        ReportTask reportTask = new ReportTask();
        // Stored before the task starts so that repeat taps are rejected at once and
        // onReportFinished can read the result from it.
        task = reportTask;
        reportTask.setListener(this);
        view.findViewById(R.id.report_progress).setVisibility(View.VISIBLE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        // ReportTask takes its options by position, so this order must match what the task
        // expects. An empty header is passed as null and a missing description as an empty string.
        reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                getParentFragment(),
                isChecked(R.id.report_with_description),
                isChecked(R.id.report_with_watch_data),
                isChecked(R.id.report_with_diagram),
                clock,
                null,
                CHART_COLORS,
                header.isEmpty() ? null : header,
                isChecked(R.id.report_with_time_scale),
                output,
                variant,
                clock.getAsString("beschreibung") != null ? clock.getAsString("beschreibung") : "",
                getString(R.string.yes),
                getString(R.string.no));
    }

    @Override
    public void setProgress(int percent)
    {
        // Guards against a call before onCreateDialog has inflated the view.
        if (view != null)
        {
            ((ProgressBar) view.findViewById(R.id.report_progress)).setProgress(percent);
        }
    }

    @Override
    public void onReportFinished()
    {
        // The result is read before task is cleared; task is cleared before the isAdded check, so
        // a later startReport can run even when this result is dropped.
        File pdf = task.getResultFile();
        int variant = task.getResultType();
        task = null;
        // A detached fragment has no dialog or context to use, so the result is dropped.
        if (!isAdded())
        {
            return;
        }
        if (pdf == null)
        {
            // The report failed: Open and Share may be tapped again.
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            return;
        }
        // The authority must match the FileProvider declared for the app, otherwise getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(requireContext(), "com.brinolio.fileprovider", pdf);
        Intent intent = variant == SHARE
                ? new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
        // Lets the receiving app read the file through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            // Share goes through a chooser; Open starts the viewer directly.
            startActivity(variant == SHARE ? Intent.createChooser(intent, null) : intent);
        }
        catch (android.content.ActivityNotFoundException e)
        {
            // With no app to handle the intent, a toast tells the user where the PDF was written.
            Toast.makeText(requireContext(), getString(R.string.report_done, pdf.getPath()), Toast.LENGTH_LONG).show();
        }
        // Allows state loss because the result can arrive after the fragment's state was saved.
        dismissAllowingStateLoss();
    }
}
