/*
 * Shows a dialog of key/value rows with a close button and an optional action button. onCreateView
 * reads the items, title and button fields once, so the setters must be called before the view is
 * created. DeviceUtils fills the table from the items map. The title is applied only when it is
 * not blank, and the action button appears only when a button text was given.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;

import androidx.fragment.app.DialogFragment;

import app.device.BundleTask;
import app.device.DeviceUtils;
import it.aldea.verticalman.R;


import app.util.StringUtils;

import java.util.LinkedHashMap;

public class ConfirmDialogFragment extends DialogFragment {
	private LinkedHashMap items;

	private String title;

	private BundleTask action;

	private String buttonText;

	public void setItems(LinkedHashMap items) {
		this.items = items;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setButton(String buttonText, BundleTask action) {
		this.buttonText = buttonText;
		this.action = action;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.attributes_dialog, container);

		TableLayout tableAttributes = (TableLayout) view.findViewById(R.id.attributesTable);

		Button button = (Button) view.findViewById(R.id.closeButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialogFragment.this.dismiss();
			}
		});
		Button secondButton = (Button) view.findViewById(R.id.actionButton);
		if (!StringUtils.isBlank(this.buttonText)) {
			// 0 and 8 are View.VISIBLE and View.GONE, so without a text the action button takes no
			// space at all.
			secondButton.setVisibility(0);
			secondButton.setText(this.buttonText);
			secondButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs the stored task without dismissing the dialog; only the close button
					// dismisses it.
					ConfirmDialogFragment.this.action.run();
				}
			});
		} else {
			secondButton.setVisibility(8);
		}

		DeviceUtils.fillKeyValueTable(getActivity(), tableAttributes, this.items, 2);
		if (!StringUtils.isBlank(this.title)) {
			getDialog().setTitle(this.title);
		}
		return view;
	}
}
