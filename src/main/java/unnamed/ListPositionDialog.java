package unnamed;

/**
 * A read-only list on the keys of ListMenuDialog: up and down read the rows, and every key that
 * would choose or go back closes it with onConfirm. F1 closes it with onBack (the callers then go
 * home).
 */
public final class ListPositionDialog extends ListMenuDialog {

    public DismissListener dismissListener = null;

    public static ListPositionDialog create() {
        ListPositionDialog dialog = new ListPositionDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    public final boolean show(BaseActivity host, String title, String[] rows) {
        listener = new Callback() {
            @Override
            public void onBack() {
                if (dismissListener != null) dismissListener.onBack();
            }

            @Override
            public void onItemSelected(String itemName, int itemIndex, boolean confirmed) {
                if (dismissListener != null) dismissListener.onConfirm();
            }
        };
        return show(host, title, rows, -1);
    }

    public interface DismissListener {
        void onConfirm();

        void onBack();
    }
}
