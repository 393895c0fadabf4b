package com.drabenia.eqall.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.content.ContextCompat;

import com.drabenia.eqall.R;
import com.drabenia.eqall.contact.ContactManager;
import com.drabenia.eqall.contact.PersonalContact;

import common.ui.util.SelectableAdapter;
import common.ui.util.SnackBarHelper;
import framework.common.util.CameraUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.linphone.contacts.views.ContactAvatar;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.history.HistoryActivity;

/**
 * Positions always index visibleLogs. allLogs is the full list the filter searches, and
 * visibleLogs holds the result of the last filter pass.
 */
public class HistoryAdapter extends SelectableAdapter<CallLogViewHolder> implements Filterable {

	private final HistoryActivity activity;
	private List<CallLog> allLogs;
	private List<CallLog> visibleLogs;
	private HistoryFilter filter = new HistoryFilter();
	
	private final CallLogViewHolder.ItemActionListener listener;

	public HistoryAdapter(HistoryActivity activity, List<CallLog> logs, CallLogViewHolder.ItemActionListener listener, SnackBarHelper selectionHelper){
		super(selectionHelper);
		// A null list becomes an empty one, so item counts and filtering never see null.
		if(logs == null) logs = new ArrayList<CallLog>();

		this.allLogs = logs;
		// Both fields refer to the same list until the first filter result replaces visibleLogs.
		this.visibleLogs = logs; // initially show all logs
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public int getItemCount(){
		return visibleLogs.size();
	}

	/**
	 * Day-of-year alone would repeat every year, so era and year are compared too. A null calendar
	 * on either side never counts as the same day.
	 */
	private boolean isSameDay(Calendar cal1, Calendar cal2) {
	    if (cal1 == null || cal2 == null)
	    	return false;
	    return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
	          cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	          cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	
	private boolean isToday(Calendar cal) {
		return isSameDay(cal, Calendar.getInstance());
	}
	
	private boolean isYesterday(Calendar cal) {
		Calendar yesterday = Calendar.getInstance();
		// Adding -1 to the day rolls back across month and year boundaries, for example 1 January
		// becomes 31 December of the previous year.
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		return isSameDay(cal, yesterday);
	}
	
	@SuppressLint("SimpleDateFormat")
	private String formatDate(Calendar cal) {
		String date;
		if (isToday(cal)) {
			date = activity.getString(R.string.today);
		} else if (isYesterday(cal)) {
			date = activity.getString(R.string.yesterday);
		} else {
			date = new SimpleDateFormat(activity.getResources().getString(R.string.history_date_format)).format(cal.getTime());
		}
		return date;
	}

	@Override
	public CallLog getItem(int pos) {
		return visibleLogs.get(pos);
	}

	@Override
	public void onBindViewHolder(CallLogViewHolder holder, final int pos){
		final CallLog log = visibleLogs.get(pos);
		long time = log.getStartDate() * 1000; // call log date is in seconds, Android expects milliseconds
		holder.uriText.setSelected(true);
		holder.numberText.setSelected(true);

		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(time);

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		SimpleDateFormat dateFormatDate = new SimpleDateFormat("d-MMM-yy", Locale.getDefault());

		String hour = dateFormat.format(date.getTime());
		String day = dateFormatDate.format(date.getTime());
		
		String sep = formatDate(date);

		holder.separatorText.setText(sep);
		// Selection is tracked by position in visibleLogs, so a new filter result shifts which
		// rows appear checked.
		holder.deleteCheck.setVisibility(isEditionEnabled() ? View.VISIBLE : View.GONE);
		holder.deleteCheck.setChecked(isSelected(pos));

		// The day header is shown on the first row and wherever the day differs from the row
		// above. This groups days only if visibleLogs is ordered by date.
		if (pos > 0) {
			CallLog previousLog = visibleLogs.get(pos - 1);
			long previousTime = previousLog.getStartDate() * 1000; // call log date is in seconds, Android expects milliseconds

			Calendar previousDate = Calendar.getInstance();
			previousDate.setTimeInMillis(previousTime);

			if (isSameDay(previousDate, date)) {
				holder.separator.setVisibility(View.GONE);
			} else {
				holder.separator.setVisibility(View.VISIBLE);
			}
		} else {
			holder.separator.setVisibility(View.VISIBLE);
		}

		holder.dateText.setText(day);
		holder.timeText.setText(hour);

		if (log.videoEnabled()) {
			holder.durationIcon.setImageResource(R.drawable.ic_cameraview);
		} else {
			holder.durationIcon.setImageResource(R.drawable.ic_mute_icon);
		}
		
		String durationStr;
		Address address;
		holder.durationIcon.setVisibility(View.VISIBLE);
		holder.durationText.setVisibility(View.VISIBLE);
		if (log.getDir() == Call.Dir.Incoming) {
			address = log.getFromAddress();
			
			// Missed incoming calls get a red arrow and no duration.
			if (log.getStatus() == Call.Status.Missed) {
				holder.directionIcon.setImageResource(R.drawable.ic_arrow_incoming);
				holder.directionIcon
						.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.red_color)));
				
				holder.durationIcon.setVisibility(View.GONE);
				holder.durationText.setVisibility(View.GONE);
			} else {
				// Splits the duration in seconds into minutes and seconds, for example 125 gives 2
				// and 5, each followed by its localized unit string.
				durationStr = (log.getDuration() / 60) + activity.getString(R.string.minutes) + (log.getDuration() % 60) + activity.getString(R.string.seconds);
				holder.directionIcon.setImageResource(R.drawable.ic_arrow_incoming);
				holder.directionIcon
						.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.mpk_idle_color)));
				holder.durationText.setText(durationStr);
			}
		} else {
			durationStr = (log.getDuration() / 60) + activity.getString(R.string.minutes) + (log.getDuration() % 60) + activity.getString(R.string.seconds);
			address = log.getToAddress();
			holder.directionIcon.setImageResource(R.drawable.ic_arrow_outgoing);
			
			//Missed call as duration is equal to 0.
			if (log.getDuration() < 1) {
				holder.directionIcon
						.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.red_color)));
				holder.durationIcon.setVisibility(View.GONE);
				holder.durationText.setVisibility(View.GONE);
			} else {
				holder.directionIcon
						.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.mpk_idle_color)));
				holder.durationText.setText(durationStr);
				holder.durationIcon.setVisibility(View.VISIBLE);
			}
		}

		// A matching contact supplies the name and photo avatar. Without one, the name is derived
		// from the address string.
		final PersonalContact lc = ContactManager.getInstance().findContactFromAddress(address);
		final String displayAddress = (address != null) ? address.asString() : "";
		final String displayName = (lc != null) ? lc.getDisplayName() : null;

		if(address != null) {
			holder.numberText.setText(address.getUsername());
		}
		if (displayName == null) {
			holder.uriText.setText(CameraUtils.getAddressDisplayName(displayAddress));
		} else {
			holder.uriText.setText(displayName);
		}

		if (lc != null) {
			ContactAvatar.displayContactAvatar(lc, holder.avatarLayout, false);
		} else {
			// The fallback avatar uses whatever text uriText holds after the lines above.
			ContactAvatar.displayNameAvatar(holder.uriText.getText().toString(), holder.avatarLayout);
		}

		holder.detailButton.setVisibility(isEditionEnabled() ? View.INVISIBLE : View.VISIBLE);
		// In edit mode the listener is cleared, so a tap on the button does not open details.
		holder.detailButton.setOnClickListener(isEditionEnabled() ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showHistoryDetails(address);
			}
		});
	}
	
	@Override
	public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		Context ctx = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View itemView = inflater.inflate(R.layout.history_cell, parent, false);
		return new CallLogViewHolder(itemView, listener);
	}

	/**
	 * Both lists are replaced. The current query is not reapplied until the filter runs again.
	 */
	public void setLogs(List<CallLog> l){
		visibleLogs = l;
		allLogs = l;
	}

	@Override
	public Filter getFilter(){
		return filter;
	}

	/**
	 * The query is lowercased. It matches the address username as stored, or the lowercased
	 * contact or derived name. Logs whose direction is neither incoming nor outgoing are never
	 * kept.
	 */
	private class HistoryFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String filter = constraint.toString().toLowerCase();

			FilterResults results = new FilterResults();

			// Filter runs this on a worker thread and publishResults on the UI thread. The
			// reference is read once so the loop uses one list throughout.
			final List<CallLog> allLogs = HistoryAdapter.this.allLogs;
			int count = allLogs.size();

			final List<CallLog> nlist = new ArrayList<CallLog>(count);

			for(int i = 0; i < count; i++){
				CallLog log = allLogs.get(i);
				String contactName = null;
				PersonalContact contact;
				Address a;
				String displayAddress = "";

				if(log.getDir() == Call.Dir.Incoming){
					a = log.getFromAddress();
					if (a != null) {
						displayAddress = a.asString();
					}
					contact = ContactManager.getInstance().findContactFromAddress(a);
					if (contact != null) {
						contactName = contact.getDisplayName().toLowerCase();
					} else {
						if (!displayAddress.isEmpty()) {
							contactName = CameraUtils.getAddressDisplayName(displayAddress).toLowerCase();
						}
					}

					if ((a != null && a.getUsername().contains(filter))
							|| (contactName != null && contactName.contains(filter))) {
						nlist.add(log);
					}
				} else if (log.getDir() == Call.Dir.Outgoing){
					a = log.getToAddress();
					if (a != null) {
						displayAddress = a.asString();
					}
					contact = ContactManager.getInstance().findContactFromAddress(a);
					if (contact != null) {
						contactName = contact.getDisplayName().toLowerCase();
					} else  {
						if (!displayAddress.isEmpty()) {
							contactName = CameraUtils.getAddressDisplayName(displayAddress).toLowerCase();
						}
					}

					if ((a != null && a.getUsername().contains(filter)) || (contactName != null && contactName.contains(filter))) {
						nlist.add(log);
					}
				}
			}

			results.values = nlist;
			results.count = nlist.size();


			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The list built in performFiltering becomes the visible list.
			visibleLogs = (ArrayList<CallLog>) results.values;
			notifyDataSetChanged();
		}
		
	}
}
