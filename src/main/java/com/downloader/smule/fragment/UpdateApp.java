/*
 * Shows a message dialog whose Update button sends the user to the store listing for a package.
 * setData has to be called before the view is built, since onCreateView reads msg and packageName
 * from the fields.
 */
package com.downloader.smule.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.downloader.smule.R;

/**
 * Tells of a newer version; Update opens the package's store page.
 */
public class UpdateApp extends DialogFragment {

    private String msg;
    private String packageName;

    public void setData(String msg, String packageName) {
        this.msg = msg;
        this.packageName = packageName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Called before the content is set, which requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null msg shows as empty text.
        View view = inflater.inflate(R.layout.update_app, container, false);

        ((TextView) view.findViewById(R.id.updateMsg)).setText(msg);
        Button buttonUpdate = (Button) view.findViewById(R.id.buttonUpdate);
        Button buttonClose = (Button) view.findViewById(R.id.buttonClose);

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store app if one handles market:, else the store web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    // Reached only when no installed app handles the market: scheme; the same id
                    // goes into the web URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Close dismisses; a tap on Update does not dismiss the dialog.
                dismiss();
            }
        });

        return view;
    }
}
