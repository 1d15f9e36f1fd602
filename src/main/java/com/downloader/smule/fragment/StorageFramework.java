/*
 * Shows a dialog with no title bar that has a "don't show" checkbox and a continue button. Ticking
 * the checkbox stores the inverse of its state through updateSAFtutorial. Pressing continue
 * dismisses the dialog and then calls the registered ContinueListener, so onContinues must be
 * called before the button is pressed.
 */
package com.downloader.smule.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.downloader.smule.R;
import com.downloader.smule.utils.SmartPreferences;

public class StorageFramework extends DialogFragment {

    private ContinueListener continueListener;

    /**
     * Registers the callback for the continue button; it is called without a null check.
     */
    public void onContinues(ContinueListener continueListener) {
        this.continueListener = continueListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog gets its content view, since the window feature can only be
        // requested before then.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storageframework, container);
        final SmartPreferences smartPreferences = new SmartPreferences(getActivity());

        Button buttonContinue = (Button) view.findViewById(R.id.buttonContinue);
        final CheckBox dontshow = (CheckBox) view.findViewById(R.id.dontshow);
        dontshow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A ticked box stores false and an unticked box stores true, so the saved flag is
                // the inverse of the checkbox.
                if (dontshow.isChecked()) {
                    smartPreferences.updateSAFtutorial(false);
                } else {
                    smartPreferences.updateSAFtutorial(true);
                }
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the dialog first, then notifies the listener.
                dismiss();
                continueListener.onContinues();
            }
        });

        return view;
    }

    public interface ContinueListener {
        public void onContinues();
    }
}
