/*
 * Lets the user choose a file and returns the choice to the caller through a RESULT_PATH extra.
 * Intent extras set the start value, the title and three flags. Action bar tabs switch between two
 * fragments, and the second tab is added only when inline selection is allowed. A choice comes
 * back either as a plain path or, through importFile, as the file contents behind an [[INLINE]]
 * prefix, optionally Base64 encoded. The getters tell a path from inline text by that prefix.
 */
package app.vpn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FilePickerActivity extends Activity {

    private ActionBar.Tab fileTab;
    private de.blinkt.openvpn.fragments.a_2 fileFragment;
    private de.blinkt.openvpn.fragments.d inlineFragment;
    private ActionBar.Tab inlineTab;
    /**
     * In onCreate this holds START_DATA, which may be a path or [[INLINE]]-prefixed text;
     * importFile overwrites it with the file contents, without the prefix, just before finishing.
     */
    private String currentPath;
    /**
     * These flags are read from intent extras in onCreate, and each defaults to false when its
     * extra is absent.
     */
    private boolean noInlineSelection;
    private boolean showClearButton;
    private boolean base64Encode;

    /**
     * Reads the whole file into memory. Files over 2 MiB (2,097,152 bytes) are rejected before
     * opening and allocating, which also keeps the int cast below in range.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        long fileSize = file.length();
        if (fileSize > 2 * 1024 * 1024) {
            throw new IOException("selected file size too big to embed into profile");
        }
        FileInputStream fis = new FileInputStream(file);
        byte[] data = new byte[(int) fileSize];
        int offset = 0;

        // read may return fewer bytes than asked, so this loops until the buffer is full. If the
        // stream ends early, the rest of the buffer stays zero. The stream is closed on a read
        // error too.
        try {
            while (offset < data.length) {
                int readCount = fis.read(data, offset, data.length - offset);
                if (readCount < 0)
                    break;
                offset += readCount;
            }
        } finally {
            fis.close();
        }
        return data;
    }

    /**
     * Returns the file's contents inline to the caller and finishes. On any read failure,
     * including a file over the size limit, the activity stays open and shows an error dialog with
     * the exception's message.
     */
    public final void importFile(String data) {
        IOException exception = null;
        File file = new File(data);
        try {
            byte[] filedata = readFileBytes(file);
            // Starts from an empty string so the contents replace whatever START_DATA put here.
            currentPath = "";
            // Without the flag, the bytes become a String in the platform default charset, so
            // non-text bytes may not survive; Base64 keeps every byte.
            if (this.base64Encode) {
                // The default Base64 mode inserts line breaks into the output.
                this.currentPath = this.currentPath + Base64.encodeToString(filedata, Base64.DEFAULT);
            } else
                this.currentPath = this.currentPath + new String(filedata);
            Intent result = new Intent();
            // inline file contents are marked with this prefix
            result.putExtra("RESULT_PATH", "[[INLINE]]" + this.currentPath);

            setResult(Activity.RESULT_OK, result);
            finish();
        }

        catch (FileNotFoundException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        }
        // Set only when reading failed; on success, setResult and finish have already run.
        if (exception != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error_importing_file);
            dialog.setMessage(getString(R.string.import_error_message) + "\n"
                    + exception.getLocalizedMessage());
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();

        }

    }

    /**
     * Shows a clear button only when the caller asked for one and the current value is not empty;
     * for example, SHOW_CLEAR_BUTTON true with an empty currentPath gives false.
     */
    public final boolean hasClearButton() {
        return (this.currentPath != null && !this.currentPath.equals("")) ? this.showClearButton
                : false;
    }

    /**
     * Inline contents are not a path, so the external storage root is returned in their place; a
     * plain path is returned as is.
     */
    public final String getResultPath() {
        return (!this.currentPath.startsWith("[[INLINE]]")) ?
                this.currentPath : Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Returns the given path unchanged, with no [[INLINE]] prefix, and closes the picker.
     */
    public final void returnPath(String path) {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", path);
        setResult(RESULT_OK, result);
        finish();

    }

    /**
     * Strips the prefix, e.g. [[INLINE]]abc gives abc; a plain path yields the empty string.
     */
    public final CharSequence getInlineContent() {
        return (currentPath.startsWith("[[INLINE]]")) ?
                currentPath.substring("[[INLINE]]".length()) : "";
    }

    /**
     * Reports RESULT_OK with a null RESULT_PATH rather than cancelling, so the caller still
     * receives a result.
     */
    public final void returnEmptyPath()
    {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", (String)null);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_dialog);

        // Without START_DATA, the start value is the external storage root.
        currentPath = getIntent().getStringExtra("START_DATA");
        if (currentPath == null)
            currentPath = Environment.getExternalStorageDirectory().getPath();

        String title = getIntent().getStringExtra("WINDOW_TILE");

        // The same WINDOW_TILE key is read both as a string and as a string resource id; a
        // non-zero id overrides the string.
        int wTitle = getIntent().getIntExtra("WINDOW_TILE", 0);
        if (wTitle != 0)
            title = getString(wTitle);

        if (title != null)
            setTitle(title);

        noInlineSelection = getIntent().getBooleanExtra("de.blinkt.openvpn.NO_INLINE_SELECTION", false);

        showClearButton = getIntent().getBooleanExtra("de.blinkt.openvpn.SHOW_CLEAR_BUTTON", false);

        base64Encode = getIntent().getBooleanExtra("de.blinkt.openvpn.BASE64ENCODE", false);

        ActionBar actionBar = getActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        fileTab = actionBar.newTab().setText(R.string.file_explorer_tab);
        inlineTab = actionBar.newTab().setText(R.string.inline_file_tab);

        fileFragment = new de.blinkt.openvpn.fragments.a_2();
        fileTab.setTabListener(new FileTabListener(this, fileFragment));

        actionBar.addTab(fileTab);
        // Each tab gets its own FileTabListener, which adds its fragment the first time the tab is
        // selected.
        if (!noInlineSelection) {
            inlineFragment = new de.blinkt.openvpn.fragments.d();
            inlineTab.setTabListener(new FileTabListener(this, inlineFragment));

            actionBar.addTab(inlineTab);
        } else {
            fileFragment.a();
        }

    }
}
