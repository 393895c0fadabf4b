package common.ui.util;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter whose rows can be selected while its SnackBarHelper is in edition mode. The
 * selection is kept by row position.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    private final SnackBarHelper selectionHelper;
    private boolean editionEnabled;

    public SelectableAdapter(SnackBarHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    public boolean isEditionEnabled() {
        return editionEnabled;
    }

    /**
     * Entering or leaving edition mode starts from an empty selection and redraws every row.
     */
    void setEditionEnabled(boolean enabled) {
        editionEnabled = enabled;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
        if (selectionHelper != null) {
            selectionHelper.onSelectionChanged(this);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * The items of the selected rows, in row order.
     */
    Object[] getSelectedItems() {
        Object[] items = new Object[selectedItems.size()];
        for (int i = 0; i < selectedItems.size(); i++) {
            items[i] = getItem(selectedItems.keyAt(i));
        }
        return items;
    }

    public abstract Object getItem(int position);
}
