// Stands in for the reactivedirectorychooser library, which no registry here serves.
package com.turhanoz.android.reactivedirectorychooser.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the sub-folders of the current folder: a tap enters one, the ".." entry at the top goes up
 * to the parent. Choose (android.R.id.button1) and Cancel (android.R.id.button2) tell the activity,
 * which implements OnDirectoryChooserFragmentInteraction.
 */
public class DirectoryChooserFragment extends DialogFragment {

	private File current;
	private final List<File> folders = new ArrayList<>();
	private TextView path;
	private ArrayAdapter<String> adapter;

	public static DirectoryChooserFragment newInstance(File directory) {
		DirectoryChooserFragment fragment = new DirectoryChooserFragment();
		Bundle args = new Bundle();
		args.putString("directory", directory.getAbsolutePath());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		path = new TextView(getActivity());
		root.addView(path);

		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				show(folders.get(position));
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		final OnDirectoryChooserFragmentInteraction listener = (OnDirectoryChooserFragmentInteraction) getActivity();
		Button choose = new Button(getActivity());
		choose.setId(android.R.id.button1);
		choose.setText(android.R.string.ok);
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onEvent(new OnDirectoryChosenEvent(current));
			}
		});
		root.addView(choose);

		Button cancel = new Button(getActivity());
		cancel.setId(android.R.id.button2);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onEvent(new OnDirectoryCancelEvent());
			}
		});
		root.addView(cancel);

		show(new File(getArguments().getString("directory")));
		return root;
	}

	private void show(File directory) {
		current = directory;
		path.setText(directory.getAbsolutePath());
		folders.clear();
		adapter.clear();
		if (directory.getParentFile() != null) {
			folders.add(directory.getParentFile());
			adapter.add("..");
		}
		// listFiles() is null for a folder that doesn't exist
		File[] files = directory.listFiles();
		List<File> children = new ArrayList<>();
		for (File file : files == null ? new File[0] : files) {
			if (file.isDirectory()) {
				children.add(file);
			}
		}
		Collections.sort(children);
		for (File child : children) {
			folders.add(child);
			adapter.add(child.getName());
		}
	}
}
