/*
 * Runs a folder browser inside a dialog and reports the outcome through a DirectoryResult set by
 * onResult. That callback must be set before any button or cancel fires, since they call it
 * without a check. showDir is the one place that changes current, the path label and the list, so
 * the click handlers only decide which folder to pass to it.
 */
package com.downloader.smule.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.downloader.smule.R;
import com.downloader.smule.utils.SmartPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder picker starting at the saved path: a tap on a folder goes into it, ".." goes up, Select
 * returns the folder shown.
 */
public class DirectoryChooser extends DialogFragment {

    /**
     * Set by onResult; read by both buttons and by onCancel.
     */
    private DirectoryResult directoryResult;
    /**
     * The folder on screen; Select reports its absolute path.
     */
    private File current;
    private TextView currentPath;
    private ArrayAdapter<String> adapter;

    public void onResult(DirectoryResult directoryResult) {
        this.directoryResult = directoryResult;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar has to be removed before the dialog's content is set, so this happens here
        // rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.directory_chooser, container, false);
        currentPath = (TextView) view.findViewById(R.id.currentPath);
        ListView dirList = (ListView) view.findViewById(R.id.dirList);
        Button buttonSelect = (Button) view.findViewById(R.id.buttonSelect);
        Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);

        // Starts empty; showDir fills it.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        dirList.setAdapter(adapter);
        // The first folder shown is the path saved in SmartPreferences.
        showDir(new File(new SmartPreferences(getActivity()).getSavePath()));

        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String name = adapter.getItem(position);
                // ".." appears only when current has a parent, so getParentFile is never null
                // here; every other name is a sub-folder of current.
                showDir(name.equals("..") ? current.getParentFile() : new File(current, name));
            }
        });

        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directoryResult.onDirSelected(current.getAbsolutePath());
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directoryResult.onDirCancel();
            }
        });

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside the dialog counts as Cancel too.
        directoryResult.onDirCancel();
    }

    /**
     * Lists the sub-folders of dir, sorted, after ".." unless dir is the root. A folder that
     * cannot be read lists only "..".
     */
    private void showDir(File dir) {
        current = dir;
        currentPath.setText(dir.getAbsolutePath());
        ArrayList<String> names = new ArrayList<>();
        // listFiles returns null for an unreadable folder or for a path that is not a folder,
        // which leaves names empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) names.add(f.getName());
            }
        }
        // Sorted before ".." is inserted, so ".." always stays on top.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (dir.getParentFile() != null) names.add(0, "..");
        adapter.clear();
        adapter.addAll(names);
    }

    public interface DirectoryResult {
        void onDirSelected(String path);

        void onDirCancel();
    }
}
