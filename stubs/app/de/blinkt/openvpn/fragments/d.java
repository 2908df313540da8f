// Stands in for the VPN engine's inline-file tab: edits FilePickerActivity's inline content.
package de.blinkt.openvpn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.vpn.FilePickerActivity;
import app.vpn.R;

/**
 * Builds its view in code: a save button above a text field filled from the activity, whose text
 * it hands back on save.
 */
public final class d extends Fragment implements View.OnClickListener {
    private EditText text;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        final FilePickerActivity activity = (FilePickerActivity) getActivity();
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Button save = new Button(activity);
        save.setText(R.string.file_save);
        save.setOnClickListener(this);
        layout.addView(save);
        this.text = new EditText(activity);
        this.text.setText(activity.getInlineContent());
        layout.addView(this.text);
        return layout;
    }

    /**
     * Returns the edited text, marked as inline content.
     */
    @Override
    public final void onClick(final View view) {
        ((FilePickerActivity) getActivity()).returnPath("[[INLINE]]" + this.text.getText());
    }
}
