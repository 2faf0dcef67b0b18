/*
 * Shows a list of strings in an AlertDialog and reports the tapped entry to listener. The caller
 * fills a Builder with titles, may mark one selected, disable entries or set a label, and must
 * call build before show, because onCreateDialog reads the titles that build copied. Each row is
 * wrapped in one of four string formats, picked by radio mode and by whether it is the selected
 * row, and the first row can get the label appended. The showing flag blocks a second show until a
 * tap, Cancel, Back or a dismiss clears it.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.oblenex.streamradio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Item list of the touch screen. A tap on an enabled item reports it; Cancel and Back report a
 * null item, not confirmed.
 */
public final class ChoiceDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
    public ChoiceListener listener = null;
    /**
     * Kept so that the adapter and onClick can map a row position back to its Item.
     */
    private Builder builder = null;
    private String title = null;
    private boolean showing = false;

    public interface ChoiceListener
    {
        void onItemChosen(Item item, boolean confirmed);
    }

    public static class Item
    {
        /**
         * 1-based: the position in the list plus one.
         */
        public int id;
        public String title;
        /**
         * Set to false only through Builder.disableItem, and read by the adapter's isEnabled.
         */
        boolean enabled = true;
    }

    /**
     * Positions given to selectItem and disableItem are 0-based.
     */
    public static class Builder
    {
        public List<Item> items = new ArrayList<>();
        private final boolean radio;
        /**
         * -1 selects no row, so every row gets the unselected or unmarked format.
         */
        private int selected = -1;
        private String label = null;
        /**
         * Filled only by build, so titles added after build are not shown, while isEnabled and
         * onClick still index the live items list.
         */
        private String[] texts = null;

        public Builder()
        {
            this(new String[0], false);
        }

        public Builder(final String[] items)
        {
            this(items, false);
        }

        /**
         * A radio list shows every item with its check state, the selected one checked.
         */
        public Builder(final String[] items, final boolean radio)
        {
            this.radio = radio;
            for (String title : items)
                addItem(title);
        }

        public final void addItem(final String title)
        {
            final Item item = new Item();
            // The list size before adding, plus one: for titles A, B and C, C gets id 3.
            item.id = items.size() + 1;
            item.title = title;
            items.add(item);
        }

        public final void selectItem(final int position)
        {
            // The position is not checked against the list; one past the end simply matches no
            // row.
            selected = position;
        }

        public final void disableItem(final int position)
        {
            // List.get throws IndexOutOfBoundsException for a position outside the list.
            items.get(position).enabled = false;
        }

        /**
         * The value shown after the title of the first item.
         */
        public final void setItemLabel(final String label)
        {
            this.label = label;
        }

        public final void build()
        {
            // Copies the titles in list order, so that row i of the dialog is items.get(i).
            texts = new String[items.size()];
            for (int i = 0; i < texts.length; i++)
                texts[i] = items.get(i).title;
        }
    }

    public static ChoiceDialog create()
    {
        return new ChoiceDialog();
    }

    /**
     * Returns false while the dialog is already showing. A null title shows none.
     */
    public final boolean show(final AppCompatActivity parent, final Builder builder, final String title)
    {
        if (showing)
            return false;

        this.builder = builder;
        this.title = title;
        show(parent.getSupportFragmentManager(), getClass().getName());
        showing = true;
        return true;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Cloned so that the label and the formats below change only this dialog's copy, not
        // builder.texts, which a later show with the same builder reads again.
        final String[] texts = builder.texts.clone();
        // With a label On, a first title Sound becomes list_item_value filled with Sound and On.
        if (builder.label != null && texts.length > 0)
            texts[0] = getString(R.string.list_item_value, texts[0], builder.label);
        // A radio list marks each item checked or not; a plain list marks only the selected one.
        final String[] rows = new String[texts.length];
        // With selected 1 in a plain list, row 1 uses list_item_selected and rows 0 and 2
        // list_item_unselected.
        for (int i = 0; i < texts.length; i++)
            rows[i] = getString(builder.radio ? (i == builder.selected ? R.string.list_item_marked : R.string.list_item_unmarked)
                    : (i == builder.selected ? R.string.list_item_selected : R.string.list_item_unselected), texts[i]);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_1_sensor, rows)
        {
            @Override
            public boolean isEnabled(int position)
            {
                // ListView delivers no taps for rows whose isEnabled is false, so onClick does not
                // get a disabled position.
                return builder.items.get(position).enabled;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                final View view = super.getView(position, convertView, parent);
                view.setEnabled(isEnabled(position));
                // Half opacity marks a disabled row visibly, because the base adapter draws every
                // row alike.
                view.setAlpha(isEnabled(position) ? 1.0f : 0.5f);
                // The content description uses the unformatted text, with item_selected only for
                // the selected row, so a screen reader speaks that instead of the formatted row.
                view.setContentDescription(position == builder.selected
                        ? getString(R.string.item_selected, texts[position]) : texts[position]);
                return view;
            }
        };
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(adapter, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
        // Only a row tap, Cancel or Back ends the dialog with a report; a tap outside is ignored.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        showing = false;

        if (listener != null)
            listener.onItemChosen(which >= 0 ? builder.items.get(which) : null, which >= 0);
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // Back arrives here, not in onClick. The flag is cleared before the listener runs, so the
        // listener may open the dialog again.
        showing = false;
        super.onCancel(dialog);

        if (listener != null)
            listener.onItemChosen(null, false);
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        // Clears the flag for closes that report nothing, such as a dismiss from code.
        showing = false;
        super.onDismiss(dialog);
    }
}
