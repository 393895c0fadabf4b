package common.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabenia.eqall.R;

import framework.common.util.CameraUtils;

/**
 * Multi-selection for a list: edition mode shows a bar with cancel and delete at the bottom of the
 * root view. Delete asks for confirmation with the dialog message, hands the selected items to the
 * listener and leaves edition mode.
 */
public class SnackBarHelper {

    public interface SnackBarListener {
        void onDeleteSelected(Object[] selected);
    }

    private final SnackBarListener listener;
    private final View bar;
    private final View deleteButton;
    private SelectableAdapter<?> adapter;
    private int dialogMessage;

    public SnackBarHelper(View root, SnackBarListener listener) {
        this.listener = listener;
        ViewGroup parent = (ViewGroup) root;
        bar = LayoutInflater.from(root.getContext()).inflate(R.layout.selection_bar, parent, false);
        bar.setVisibility(View.GONE);
        parent.addView(bar);

        bar.findViewById(R.id.selection_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quitEditionMode();
            }
        });
        deleteButton = bar.findViewById(R.id.selection_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
    }

    /**
     * A new adapter starts outside edition mode, so the bar is hidden.
     */
    public void setAdapter(SelectableAdapter<?> adapter) {
        this.adapter = adapter;
        bar.setVisibility(View.GONE);
    }

    public void setDialogMessage(int messageId) {
        this.dialogMessage = messageId;
    }

    public void enterEditionMode() {
        if (adapter == null) return;
        adapter.setEditionEnabled(true);
        bar.setVisibility(View.VISIBLE);
        onSelectionChanged(adapter);
    }

    /**
     * Delete is offered only while something is selected.
     */
    void onSelectionChanged(SelectableAdapter<?> changed) {
        if (changed == adapter) {
            deleteButton.setEnabled(adapter.getSelectedItemCount() > 0);
        }
    }

    private void quitEditionMode() {
        bar.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.setEditionEnabled(false);
        }
    }

    private void confirmDelete() {
        Context context = bar.getContext();
        final Dialog dialog = CameraUtils.createDialog(context, context.getString(dialogMessage));
        dialog.findViewById(R.id.dialog_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reads the selection before edition mode clears it.
                listener.onDeleteSelected(adapter.getSelectedItems());
                quitEditionMode();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
