/*
 * A modal dialog fragment lists files, lets the user highlight one by tapping it, and reports the
 * choice through FileSelectionListener. show(parent, ...) must be used, because it stores the
 * context, title and adapter that onCreateDialog and the adapter later read. The showing flag
 * blocks a second show until onDismiss or onCancel clears it. OK reports reason 1, Next reports
 * reason 0, and Cancel reports -1 with a null file and path.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenex.streamradio.R;

import java.io.File;
import java.util.Arrays;

/**
 * Supplies the user with a list
 */
@SuppressWarnings("unused")
public final class ListDialog extends AppCompatDialogFragment implements View.OnClickListener
{
    private Button cancelButton = null;
    private Button nextButton = null;
    private Button okButton = null;
    private ListView listView = null;
    private AlertDialog dialog = null;
    /**
     * Set only in show(parent, ...); the adapter constructor, getView and onCreateDialog all
     * inflate or fetch strings through it.
     */
    private Context context = null;
    private FileListAdapter adapter = null;
    /**
     * Public so callers can attach it after create(); when it is null, OK and Next do nothing and
     * Cancel only dismisses.
     */
    public FileSelectionListener listener = null;
    private String title = null;
    /**
     * Guards show against a second display; cleared in onDismiss and onCancel.
     */
    private boolean showing = false;

    /*
     * CONSTRUCTOR
     */
    public static ListDialog create()
    {
        //CREATE
        final ListDialog dialog = new ListDialog();

        //CONSTRUCT
        dialog.setCancelable(false);

        //RETURN
        return dialog;
    }

    /*
     * INNER CLASS
     */
    final class FileListAdapter extends ArrayAdapter
    {
        /**
         * The list this adapter serves. Null entries are allowed and are drawn with the msg_empty
         * text.
         */
        File[] files = null;
        String baseDir = null;
        /**
         * -1 means nothing is selected. The item click listener writes it; getView and submit read
         * it.
         */
        int selectedIndex = -1;

        /**
         * Relies on the outer context already being set, which show does before it builds the
         * adapter. The base class gets the caller's array, but the overrides below read the
         * private copy.
         */
        public FileListAdapter(final File[] files, final String baseDir)
        {
            //BASE
            super( context, R.layout.list_item_1_sensor
                    , files );

            //INIT VALUES
            this.files = files != null? Arrays.copyOf(files, files.length): new File[] {};
            this.baseDir = baseDir;
            this.selectedIndex = -1;
        }

        /*
         * BASE OVERRIDES
         */
        @Override
        public final boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public final int getCount()
        {
            // Counts the copy, so later changes to the caller's array do not alter the list.
            return files.length;
        }

        @Override
        public final Object getItem(int position)
        {
            return files[position];
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        @Override
        public final boolean isEnabled(int position)
        {
            return true;
        }

        /**
         * Recycled rows are reused, and their text, description and color are set again on every
         * call, so a row moved off the selection loses its old highlight.
         */
        @Override
        public final View getView( final int position, View convertView
                , final ViewGroup parent )
        {
            //CHECK
            if (convertView == null)
            {
                //INIT
                final LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.list_item_1_sensor, parent, false);
            }

            //INIT
            //ALLOW 'NULL' ITEMS
            final File file = files[position];

            //CHECK SELECTED
            final boolean checked = file != null
                    && selectedIndex >= 0x0 && selectedIndex == position;

            // A null entry shows msg_empty; otherwise the path relative to baseDir is shown.
            final String displayText = file != null?
                    toRelativePath(file, baseDir):
                    context.getString(R.string.msg_empty);

            // The row layout must contain android.R.id.text1.
            final TextView textView = convertView.findViewById(android.R.id.text1);

            //DISABLE FOCUS
            textView.setFocusable(false);
            // Taking focus off the text lets the row, not the TextView, receive the list's clicks
            // and focus.
            textView.setFocusableInTouchMode(false);

            int foregroundColorResourceID;
            int foregroundColor;

            // A selected row uses the list_item_selected format and the item_selected spoken
            // description. An unselected row uses list_item_unselected, and its description is the
            // plain path.
            if (checked)
            {
                textView.setText(
                        context.getString( R.string.list_item_selected
                                , displayText ));

                textView.setContentDescription(
                        context.getString( R.string.item_selected
                                , displayText ));

                foregroundColorResourceID = R.color.checked_color;
                foregroundColor = Color.CYAN;
            }
            else
            {
                textView.setText(
                        context.getString( R.string.list_item_unselected
                                , displayText ));

                textView.setContentDescription(displayText);
                foregroundColorResourceID = R.color.text_color;
                foregroundColor = Color.WHITE;
            }

            // When a context is present, the themed resource color replaces the CYAN or WHITE
            // fallback. Before API 23 the color is read with the overload that has no theme
            // argument.
            if (context != null && foregroundColorResourceID >= 0)
            {
                foregroundColor =
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M?
                                context.getResources().getColor(foregroundColorResourceID):
                                context.getResources().getColor(foregroundColorResourceID, context.getTheme());
            }

            textView.setTextColor(foregroundColor);

            //RETURN
            return convertView;
        }
    }

    /*
     * PRIVATE METHODS
     */
    private static String toRelativePath(final File file, final String baseDir)
    {
        // The prefix is cut by length only: baseDir "/music" and file "/music/rock/a.m3u" give
        // parent "/music/rock", 11 > 6, so substring(7) is "rock" and the result is "rock/a.m3u".
        // When the parent is no longer than baseDir, or baseDir is empty, only the file name is
        // returned.
        if (file == null)
            return null;

        final StringBuilder builder = new StringBuilder();
        final String path = file.getParent();
        final String name = file.getName();

        if ( !TextUtils.isEmpty(baseDir)
                && path.length() > baseDir.length() )
        {
            builder.append(path.substring(baseDir.length() + 1));
            builder.append(File.separator);
        }

        return builder.append(name).toString();
    }

    /**
     * With no valid selection this returns before dismissing, so the dialog stays open. Otherwise
     * it dismisses first and then calls the listener with reason 1 for OK or 0 for Next.
     */
    private void submit(final boolean nextRequested)
    {
        //CHECK
        if (listener != null && adapter != null)
        {
            //INIT
            final File file =
                    adapter.selectedIndex >= 0x0 && adapter.selectedIndex < adapter.getCount()?
                            (File)adapter.getItem(adapter.selectedIndex):
                            null;

            //INIT
            final String relativePath =
                    toRelativePath(file, adapter.baseDir);

            //ENSURE A VALID SUBMISSION
            if (file == null)
                return;

            //CALL
            dismiss();

            listener.onFileSelected( file, relativePath
                    , !nextRequested? 0x1: 0x0 );
        }
    }

    /*
     * PUBLIC EXTENSION
     */
    public interface FileSelectionListener
    {
        /**
         * reason is 1 for OK, 0 for Next, and -1 for Cancel, where file and relativePath are null.
         */
        void onFileSelected( File file
                , String relativePath, int reason );
    }

    /*
     * PUBLIC METHODS
     */
    public final boolean show( final BaseActivity parent
            , final String title, final File[] files
                , final String baseDir )
    {
        //PRE-CHECK
        if (showing)
            return false;

        //SET VALUES
        context = parent;
        this.title = title;
        // A new adapter is built on each show, so the selection starts at -1 again; null files
        // become an empty list.
        adapter = new FileListAdapter(
            files != null? files: new File[] {}, baseDir );

        // Any exception from the fragment transaction is caught and reported as false, leaving
        // showing false.
        try
        {
            //DISPLAY
            show(parent.getSupportFragmentManager(), getClass().getName());

            // Set only after show returns without an exception.
            showing = true;

            return true;
        }
        catch (Exception e)
        {
            //INDICATE EXCEPTION
            return false;
        }
    }

    /*
     * PUBLIC METHODS - OVERRIDES
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //INIT
        final LinearLayout contentView = (LinearLayout)LayoutInflater.from(context)
                .inflate(R.layout.list_sensor, null, false);

        //INIT
        listView = contentView.findViewById(R.id.lvListItems);
        // The list_sensor layout must provide these ids; onClick tells the buttons apart by them.
        okButton = contentView.findViewById(R.id.btnListOk);
        nextButton = contentView.findViewById(R.id.btnListNext);
        cancelButton = contentView.findViewById(R.id.btnListCancel);

        //CREATE DIALOG
        dialog = new AlertDialog.Builder(getActivity()
                        , R.style.Theme_AppCompat_Dialog)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(contentView)
                .create();

        //SET TITLE
        if (title != null && !title.isEmpty())
            dialog.setTitle(title);

        // Uses the adapter built in show(parent, ...), so the views can only be built after that
        // call.
        listView.setAdapter(adapter);

        //ITEM CLICK LISTENER
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Tapping the row that is already selected does nothing. Otherwise the new index is
            // stored and invalidateViews redraws the visible rows, so getView can move the
            // highlight and the selection can be announced.
            @Override
            public void onItemClick( final AdapterView<?> parent
                    , final View view, final int position, final long id )
            {
                //DUPLICATED SELECTION
                if ( adapter == null
                        || adapter.selectedIndex == position )
                {
                    return;
                }

                //SET NEW SELECTION
                adapter.selectedIndex = position;

                //REFRESH
                listView.invalidateViews();

                //ANNOUNCE THE SELECTION
                final String selectionMsg = getString(R.string.msg_selected);

                // Nothing is announced when the msg_selected string is empty.
                if (!TextUtils.isEmpty(selectionMsg))
                    AccessibilityHelper.announce(context, selectionMsg);
            }
        });

        //BUTTONS
        okButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // An opaque black window background; FLAG_DIM_BEHIND takes its strength from dimAmount,
        // set in onStart.
        final Drawable background = new ColorDrawable(Color.BLACK);
        background.setAlpha(255);
        dialog.getWindow().setBackgroundDrawable(background);
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Outside touches do not close it; onCancel also resets showing.
        dialog.setCanceledOnTouchOutside(false);

        //RETURN
        return dialog;
    }

    /**
     * Window attributes are set again on every start, so the dialog is wrapped to its content and
     * centered with the screen behind it fully dimmed.
     */
    @Override
    public final void onStart()
    {
        //BASE
        super.onStart();

        //ALWAYS ENFORCE THE SENSOR STYLE
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 1.0f;

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        // this.dialog is the AlertDialog built in onCreateDialog, not the parameter. Clearing
        // showing lets show be called again.
        this.dialog.setTitle(null);
        showing = false;

        super.onDismiss(dialog);
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // Does the same cleanup as onDismiss for the cancel path.
        this.dialog.setTitle(null);
        showing = false;

        super.onCancel(dialog);
    }

    @Override
    public final void onClick(final View view)
    {
        //CHECK VIEW
        switch (view.getId())
        {
            // OK submits with reason 1; nothing happens without a selection.
            case R.id.btnListOk:
                submit(false);

                break;

            // Next submits with reason 0.
            case R.id.btnListNext:
                submit(true);

                break;

            // Cancel dismisses and reports -1 whatever is selected.
            case R.id.btnListCancel:
                dismiss();

                if (listener != null)
                    listener.onFileSelected(null, null, -0x1);

                break;

            default:
                //IGNORE
                break;
        }
    }
}
