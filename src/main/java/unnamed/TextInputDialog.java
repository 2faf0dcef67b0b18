/*
 * A modal dialog fragment lets the user edit one line of text, with OK, an optional Next, Cancel,
 * Copy and Paste buttons. show(parent, ...) stores the title, text, hint, input type, length limit
 * and Next flag, and onCreateDialog applies them while it builds the views. OK and Next pass the
 * text to listener.validate, and only when that accepts does the dialog dismiss and call onSubmit.
 * Copy and Paste work through ClipboardUtil, and each outcome is spoken through
 * AccessibilityHelper.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.R;

/**
 * Supplies the user with a text editor
 */
@SuppressWarnings("UnusedReturnValue")
public final class TextInputDialog extends AppCompatDialogFragment implements View.OnClickListener
{
    private Button cancelButton = null;
    private Button nextButton = null;
    private Button okButton = null;
    private Button copyButton = null;
    private Button pasteButton = null;
    private EditText editText = null;
    private AlertDialog dialog = null;
    private Context context = null;
    /**
     * When it is null, OK and Next do nothing and the dialog stays open.
     */
    public EditorListener listener = null;
    private String title = null;
    private String text = null;
    private String hint = null;
    /**
     * A negative value keeps the layout's own input type.
     */
    private int inputType = -1;
    /**
     * Zero or less means no limit; a positive value truncates the initial text and pasted text,
     * and adds a LengthFilter.
     */
    private int maxLength = -1;
    /**
     * When false, the Next button is hidden and gets no click listener.
     */
    private boolean showNext = false;
    /**
     * Blocks a second show until onDismiss or onCancel clears it.
     */
    private boolean showing = false;

    /*
     * CONSTRUCTOR
     */
    public static TextInputDialog create()
    {
        //CREATE
        final TextInputDialog dialog = new TextInputDialog();

        //CONSTRUCT
        dialog.setCancelable(false);

        //RETURN
        return dialog;
    }

    /*
     * PRIVATE METHODS
     */
    private boolean announce(final String text)
    {
        //CHECK
        if (TextUtils.isEmpty(text))
            return false;

        //ANNOUNCE
        return AccessibilityHelper.announce(context, text);
    }

    /**
     * When validate rejects the text, the dialog stays open. The reason is 0 only when Next is
     * shown and pressed; OK always gives 1.
     */
    private void submit(final boolean nextRequested)
    {
        //CHECK
        if ( listener != null
                && listener.validate(editText.getText().toString()) )
        {
            //CLOSE
            dismiss();

            //CALL
            listener.onSubmit(
                    editText.getText().toString()
                    , !showNext || !nextRequested? 0x1: 0x0 );
        }
    }

    /*
     * PUBLIC EXTENSION
     */
    public interface EditorListener
    {
        /**
         * reason is 1 for OK, 0 for Next, and -1 for Cancel, where text is null.
         */
        void onSubmit(String text, int reason);

        /**
         * Called with the current text before each OK or Next; returning false keeps the dialog
         * open.
         */
        boolean validate(String text);
    }

    /*
     * PUBLIC METHODS
     */
    public final boolean show( final BaseActivity parent, final String title, final String text, final String hint
            , final int inputType, final int maxLength, final boolean showNext )
    {
        //PRE-CHECK
        if (showing)
            return false;

        //SET VALUES
        context = parent;
        // Only stored here; onCreateDialog applies them when the dialog is built.
        this.title = title;
        this.text = text;
        this.hint = hint;
        this.inputType = inputType;
        this.maxLength = maxLength;
        this.showNext = showNext;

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
        final RelativeLayout view = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.editor_sensor, null);

        //INIT
        editText = view.findViewById(R.id.etEditorValue);
        // The editor_sensor layout must provide all these ids; onClick tells the buttons apart by
        // them.
        copyButton = view.findViewById(R.id.btnEditorCopy);
        pasteButton = view.findViewById(R.id.btnEditorPaste);
        okButton = view.findViewById(R.id.btnEditorOk);
        nextButton = view.findViewById(R.id.btnEditorNext);
        cancelButton = view.findViewById(R.id.btnEditorCancel);

        //CREATE DIALOG
        dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .create();

        //SET TITLE
        if (title != null && !title.isEmpty())
            dialog.setTitle(title);

        //SET INPUT TYPE
        if (inputType >= 0x0)
            editText.setInputType(inputType);

        //SET MAX LENGTH
        if (maxLength > 0)
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

        // With maxLength 5, the text "abcdefgh" is shown as "abcde"; without a positive limit the
        // text is set as given.
        editText.setText(
                maxLength > 0
                        && !TextUtils.isEmpty(text)
                        && text.length() > maxLength?
                            text.substring(0, maxLength):
                            text );

        // An empty or null hint leaves the layout's hint in place.
        if (!TextUtils.isEmpty(hint))
            editText.setHint(hint);

        //NEXT BUTTON STATE
        if (!showNext)
            nextButton.setVisibility(View.INVISIBLE);

        //BUTTON HANDLERS
        okButton.setOnClickListener(this);

        // INVISIBLE above keeps the button's space in the layout, and without a listener a hidden
        // Next cannot submit.
        if (showNext)
            nextButton.setOnClickListener(this);

        cancelButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);

        // An opaque black background; outside touches and back presses do not cancel the dialog or
        // the fragment.
        final Drawable background = new ColorDrawable(Color.BLACK);
        background.setAlpha(255);
        dialog.getWindow().setBackgroundDrawable(background);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        //PRE-CONSTRUCT
        setCancelable(false);

        //REQUEST EDITOR FOCUS
        editText.post(new Runnable()
        {
            // Posted so focus is requested on the UI thread after onCreateDialog returns.
            @Override
            public void run()
            {
                editText.requestFocus();
            }
        });

        //RETURN
        return dialog;
    }

    /**
     * Window attributes are set again on every start: wrapped to content, centered, and fully
     * dimmed behind.
     */
    @Override
    public final void onStart()
    {
        //BASE
        super.onStart();

        //ALWAYS ENFORCE THE SENSOR STYLE
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.width = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 1.0f;

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        // Clearing the flag lets show be called again.
        showing = false;

        super.onDismiss(dialog);
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        showing = false;

        super.onCancel(dialog);
    }

    /**
     * clipText is final and is assigned once inside whichever of the Copy or Paste branches runs.
     */
    @Override
    public final void onClick(final View view)
    {
        //INIT
        final String clipText;

        //CHECK VIEW
        switch (view.getId())
        {
            case R.id.btnEditorOk:
                submit(false);

                break;

            case R.id.btnEditorNext:
                submit(true);

                break;

            // Cancel dismisses and reports a null text with -1 without calling validate.
            case R.id.btnEditorCancel:
                dismiss();

                if (listener != null)
                    listener.onSubmit(null, -0x1);

                break;

            // Without a selection, the not_selection message is announced and nothing is copied.
            case R.id.btnEditorCopy:
                //PRECONDITION
                if (!editText.hasSelection())
                {
                    announce(getString(R.string.msg_clipboard_not_selection));

                    break;
                }

                // A selection made backwards has start after end, so min and max order the bounds.
                // An empty selection and a failed copy both announce the same not_selection
                // message.
                if ( ( clipText = editText.getText().subSequence( Math.min(editText.getSelectionStart(), editText.getSelectionEnd())
                            , Math.max(editText.getSelectionStart(), editText.getSelectionEnd()) )
                        .toString()).isEmpty()
                        || !ClipboardUtil.copyToClipboard(context, clipText) )
                {
                    announce(getString(R.string.msg_clipboard_not_selection));

                    break;
                }

                //SHOW MESSAGE
                announce(getString(R.string.msg_clipboard_copy));

                //PLAY SOUND
                ((CustomApplication)getActivity().getApplication()).playSound(R.raw.copy);

                break;

            // The clipboard text replaces the selection, or is inserted at the cursor when nothing
            // is selected.
            case R.id.btnEditorPaste:
                //INIT
                int start;
                int end;
                int length;
                final Editable editable;

                //CHECK
                if (TextUtils.isEmpty(clipText = ClipboardUtil.getClipboardText(context)))
                {
                    announce(getString(R.string.msg_clipboard_not_paste));

                    break;
                }

                //INIT
                start = Math.max(editText.getSelectionStart(), 0x0);
                end = Math.max(editText.getSelectionEnd(), 0x0);
                // replace edits the field's own Editable; setText then writes the result back, and
                // the field's LengthFilter may shorten it.
                editable = editText.getText();
                // Limits how much of the clipboard is inserted: maxLength 10 and a 12-character
                // clip insert 10 characters.
                length = maxLength > 0x0? Math.min(maxLength, clipText.length()): clipText.length();

                //REPLACE SELECTION WITH CLIPBOARD TEXT
                editText.setText(
                        editable
                                .replace(Math.min(start, end), Math.max(start, end), clipText, 0x0, length)
                                .toString() );

                //MOVE THE CURSOR BEHIND THE PASTED TEXT, WITHIN THE (POSSIBLY TRUNCATED) TEXT
                editText.setSelection(Math.min(Math.min(start, end) + length, editText.length()));

                //SHOW MESSAGE
                announce(getString(R.string.msg_clipboard_paste));

                //PLAY SOUND
                ((CustomApplication)getActivity().getApplication()).playSound(R.raw.paste);

                // With "hello", the cursor at 5, maxLength 8 and clip "world", the text becomes
                // "helloworld", may be filtered to "hellowor", and the cursor lands at min(10, 8)
                // = 8.
                break;

            default:
                //IGNORE
                break;
        }
    }
}
