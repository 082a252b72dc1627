package com.zenrotro.touchtask.ui.relvevantVariables;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.zenrotro.touchtask.R;

import java.util.ArrayList;

/** Lists the host's and the global variables; a pick is inserted into the linked edit field. */
public class RelevantVariablesDialog extends DialogFragment {
	public static final String TAG = RelevantVariablesDialog.class.getSimpleName();

	public interface VariableInsertListener {
		void insertVariable(int idEditText, String variable);
	}

	public static RelevantVariablesDialog newInstance(int idEditText, ArrayList<RelevantVariable> variables) {
		Bundle args = new Bundle();
		args.putInt("id", idEditText);
		args.putParcelableArrayList("variables", variables);
		RelevantVariablesDialog dialog = new RelevantVariablesDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int idEditText = getArguments().getInt("id");
		final ArrayList<RelevantVariable> variables = getArguments().getParcelableArrayList("variables");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.relevant_variables)
				.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, variables),
						(dialog, which) -> ((VariableInsertListener) getActivity())
								.insertVariable(idEditText, variables.get(which).getName()))
				.create();
	}
}
