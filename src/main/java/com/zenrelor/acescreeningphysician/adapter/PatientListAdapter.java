/*
 * Shows each patient string from a list as one row in a list view; every row comes from the
 * list_patient layout, and its name TextView gets the string at that row's position.
 */
package com.zenrelor.acescreeningphysician.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrelor.acescreeningphysician.R;

import java.util.List;

public class PatientListAdapter extends ArrayAdapter<String> {

	public final Context context;
	public final int textViewResourceId;
	public final List<String> list_patients;

	public PatientListAdapter(Context context, int textViewResourceId,
			List<String> list_patients) {
		super(context, textViewResourceId, list_patients);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.list_patients = list_patients;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call; attachToRoot is false, so the list view, not the
		// inflater, adds it to parent.
		View rowView = inflater.inflate(R.layout.list_patient, parent, false);
		TextView tv_patient_name = (TextView) rowView
				.findViewById(R.id.tv_list_patient_name);
		// position indexes the same list given to the superclass, so it stays within the row count
		// the adapter reports.
		tv_patient_name.setText(list_patients.get(position));

		return rowView;
	}
}
