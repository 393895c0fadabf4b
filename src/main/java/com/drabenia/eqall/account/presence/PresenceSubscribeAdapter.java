/*
 * Binds a list of ContactItem subscriptions to RecyclerView rows, each showing a switch with the
 * contact's title, address and checked state. Clicks on a switch go to an
 * OnSubscribeToggleListener along with the row's current adapter position and the switch's checked
 * value. The listener can call rejectToggle to turn that item back off. The listener is captured
 * when each holder is created, so it must be set before rows are created to reach them.
 */
package com.drabenia.eqall.account.presence;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.eqall.R;

import java.util.ArrayList;

import org.linphone.settings.widget.SwitchSetting;
import org.linphone.settings.widget.SettingListener;

public class PresenceSubscribeAdapter extends RecyclerView.Adapter<PresenceSubscribeAdapter.SubscribeViewHolder> {

    private OnSubscribeToggleListener toggleListener;
    /**
     * The caller's list is kept by reference, so the caller's later changes show up here once the
     * matching notify call is made.
     */
    private ArrayList<ContactItem> subscriptions;

    public PresenceSubscribeAdapter(ArrayList<ContactItem> subscriptions){
        this.subscriptions = subscriptions;
    }

    @Override
    public void onBindViewHolder(@NonNull SubscribeViewHolder holder, int position) {
        ContactItem contactItem = subscriptions.get(position);


        holder.switchSetting.setTitle(contactItem.getTitle());
        holder.switchSetting.setSubtitle(contactItem.getAddress());
        holder.switchSetting.setChecked(contactItem.isChecked());
    }

    @NonNull
    @Override
    public SubscribeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.contact_presence_subscribe_item, parent, false);
        return new SubscribeViewHolder(view, toggleListener);
    }

    public void setToggleListener(OnSubscribeToggleListener listener){
        toggleListener = listener;
    }

    /**
     * Turns the item back off after a refused toggle, so its row shows the switch off again.
     */
    public void rejectToggle(int position){
        subscriptions.get(position).setSubscribed(false);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    public static class SubscribeViewHolder extends RecyclerView.ViewHolder{
        public SwitchSetting switchSetting;
        public SubscribeViewHolder(@NonNull View itemView, OnSubscribeToggleListener listener) {
            super(itemView);

            switchSetting = itemView.findViewById(R.id.contact_presence_switch);
            bindListener(listener);
        }

        protected void bindListener(OnSubscribeToggleListener listener){
            switchSetting.setListener(new SettingListener() {
                @Override
                public void onClicked() {
                    if(listener != null){
                        // The position is looked up at click time rather than captured at bind
                        // time, so it stays correct after rows move. NO_POSITION, as during a
                        // pending layout or a removal, skips the callback.
                        int position = SubscribeViewHolder.this.getAdapterPosition();
                        if(position != RecyclerView.NO_POSITION){
                            listener.onItemToggled(position, switchSetting.isChecked());
                        }
                    }
                }
            });
        }
    }

    public interface OnSubscribeToggleListener{
        void onItemToggled(int position, boolean isChecked);
    }
}
