// Stands in for the VPN engine's file-choice tab: lists the files under FilePickerActivity's path.
package de.blinkt.openvpn.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import app.vpn.FilePickerActivity;
import app.vpn.R;

/**
 * Lists the picker's result directory sorted by name. Tapping a folder lists it in place, and
 * tapping a file returns its path or imports it.
 */
public final class a_2 extends ListFragment implements View.OnClickListener {
    private boolean noInline;
    private File[] files;

    /**
     * No inline tab: a chosen file is returned by path instead of by content.
     */
    public final void a() {
        this.noInline = true;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        final FilePickerActivity activity = (FilePickerActivity) getActivity();
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (activity.hasClearButton()) {
            final Button clear = new Button(activity);
            clear.setText(R.string.file_clear);
            clear.setOnClickListener(this);
            layout.addView(clear);
        }
        layout.addView(super.onCreateView(inflater, container, savedInstanceState));
        return layout;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        show(new File(((FilePickerActivity) getActivity()).getResultPath()));
    }

    private void show(final File dir) {
        final File[] list = dir.listFiles();
        this.files = (list != null) ? list : new File[0];
        Arrays.sort(this.files);
        final String[] names = new String[this.files.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = this.files[i].getName();
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, names));
    }

    @Override
    public final void onListItemClick(final ListView listView, final View view, final int position,
                                      final long id) {
        final File file = this.files[position];
        final FilePickerActivity activity = (FilePickerActivity) getActivity();
        if (file.isDirectory()) {
            // Unlike the engine's picker, the list offers no entry for the parent folder.
            show(file);
        } else if (this.noInline) {
            activity.returnPath(file.getPath());
        } else {
            activity.importFile(file.getPath());
        }
    }

    @Override
    public final void onClick(final View view) {
        ((FilePickerActivity) getActivity()).returnEmptyPath();
    }
}
