/*
 * Shows a dialog listing camera apps by name; tapping a row opens that app's store page through a
 * market: URI at the same index. The row position from the list adapter indexes both arrays, so
 * they must keep the same length and order. The dialog itself has only a cancel button.
 */
package app.photo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brinolio.R;

public final class InstallCameraAppDialog extends DialogFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Display names, in the same order as the URIs below; adding an app means adding to both
	 * arrays at the same index.
	 */
	private final static String CAMERA_APP_NAMES[]=new String[]{"Open Camera","Camera Zoom FX","A Better Camera"};
	private final static String CAMERA_APP_URLS[]=new String[]{"market://details?id=net.sourceforge.opencamera","market://details?id=slide.camZoomFree","market://details?id=com.almalence.opencam"};

	@Override public void onItemClick(AdapterView parent, View view, int pos, long id)
	{
		// A market: URI needs a store app to handle it. Without one the tap does nothing.
		try
		{
			// Position comes from the adapter built on CAMERA_APP_NAMES, so it is valid for the
			// URI array only while both arrays match.
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(CAMERA_APP_URLS[pos])));
		}
		catch (ActivityNotFoundException e)
		{
		}
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final FragmentActivity context = getActivity();
		// The layout must contain a ListView with id list; the null parent is fine because the
		// AlertDialog places the view through setView.
		final View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_install_camera_app, null);
		final ListView listView = contentView.findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, CAMERA_APP_NAMES));
		listView.setOnItemClickListener(this);
		return new AlertDialog.Builder(context).setTitle(R.string.install_supported_camera_app).setView(contentView).
				setNegativeButton(android.R.string.cancel, null).
				create();
	}
}
