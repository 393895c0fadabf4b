/*
 * Shows up to twenty MPK keys as slots in a drawer panel and forwards taps on a filled slot to a
 * listener. onCreateView inflates the layout and binds each slot's background, icon, label and
 * empty-marker views into numbered fields. updateButtons clears every slot, then fills them in
 * list order, skipping entries whose value is "*4", "*72" or "*0". updateMpk(MPK) redraws only the
 * slot whose tag equals the given key. Each slot's tag holds the MPK it shows, which is what a tap
 * reads before calling the listener from setMPKListener. Drawing needs the context from onAttach,
 * and drawer control needs setDrawer to have been called first.
 */
package com.drabenia.eqall.mpk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.drabenia.eqall.R;

import java.util.List;

/**
 * A fragment containing the MPK menu
 * This fragment is in charge of displaying the MPK menu
 */
public class MpkMenuFragment extends Fragment {
  private static final String TAG = "MPK";

  /**
   * Set in onAttach and cleared in onDetach; the five-argument updateMpk returns early while this
   * is null, so updates that arrive while detached leave every view, including tags, unchanged.
   */
  private Context mContext = null;
  /**
   * Supplied by setDrawer together with mMpkMenuContent; openOrCloseMpkMenu acts only when both
   * are non-null.
   */
  private DrawerLayout mMpkMenu = null;
  private RelativeLayout mMpkMenuContent = null;

  /**
   * Root view of each slot; its tag holds the MPK currently shown, or null when the slot is empty,
   * and both onMpkClicked and updateMpk(MPK) read it. All twenty stay null until onCreateView
   * runs.
   */
  private RelativeLayout mpk1 = null;
  private RelativeLayout mpk2 = null;
  private RelativeLayout mpk3 = null;
  private RelativeLayout mpk4 = null;
  private RelativeLayout mpk5 = null;
  private RelativeLayout mpk6 = null;
  private RelativeLayout mpk7 = null;
  private RelativeLayout mpk8 = null;
  private RelativeLayout mpk9 = null;
  private RelativeLayout mpk10 = null;
  private RelativeLayout mpk11 = null;
  private RelativeLayout mpk12 = null;
  private RelativeLayout mpk13 = null;
  private RelativeLayout mpk14 = null;
  private RelativeLayout mpk15 = null;
  private RelativeLayout mpk16 = null;
  private RelativeLayout mpk17 = null;
  private RelativeLayout mpk18 = null;
  private RelativeLayout mpk19 = null;
  private RelativeLayout mpk20 = null;

  /**
   * Text view per slot showing the MPK label; hidden while the slot is empty.
   */
  private TextView label1 = null;
  private TextView label2 = null;
  private TextView label3 = null;
  private TextView label4 = null;
  private TextView label5 = null;
  private TextView label6 = null;
  private TextView label7 = null;
  private TextView label8 = null;
  private TextView label9 = null;
  private TextView label10 = null;
  private TextView label11 = null;
  private TextView label12 = null;
  private TextView label13 = null;
  private TextView label14 = null;
  private TextView label15 = null;
  private TextView label16 = null;
  private TextView label17 = null;
  private TextView label18 = null;
  private TextView label19 = null;
  private TextView label20 = null;

  /**
   * Icon per slot, chosen by MPK type and tinted by dialog state in updateMpk.
   */
  private ImageView img1 = null;
  private ImageView img2 = null;
  private ImageView img3 = null;
  private ImageView img4 = null;
  private ImageView img5 = null;
  private ImageView img6 = null;
  private ImageView img7 = null;
  private ImageView img8 = null;
  private ImageView img9 = null;
  private ImageView img10 = null;
  private ImageView img11 = null;
  private ImageView img12 = null;
  private ImageView img13 = null;
  private ImageView img14 = null;
  private ImageView img15 = null;
  private ImageView img16 = null;
  private ImageView img17 = null;
  private ImageView img18 = null;
  private ImageView img19 = null;
  private ImageView img20 = null;

  /**
   * Marker per slot, shown in place of icon and label when the slot has no MPK.
   */
  private TextView empty1 = null;
  private TextView empty2 = null;
  private TextView empty3 = null;
  private TextView empty4 = null;
  private TextView empty5 = null;
  private TextView empty6 = null;
  private TextView empty7 = null;
  private TextView empty8 = null;
  private TextView empty9 = null;
  private TextView empty10 = null;
  private TextView empty11 = null;
  private TextView empty12 = null;
  private TextView empty13 = null;
  private TextView empty14 = null;
  private TextView empty15 = null;
  private TextView empty16 = null;
  private TextView empty17 = null;
  private TextView empty18 = null;
  private TextView empty19 = null;
  private TextView empty20 = null;

  /**
   * Receiver of slot taps; while null, onMpkClicked drops every tap.
   */
  private MpkClikedListener mClickListener = null;

  /**
   * Construct the fragment
   */
  public MpkMenuFragment() {
  }

  /**
   * Called when the fragment is attached to an activity
   *
   * @param context the context
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Kept for loading drawables and colors in updateMpk.
    mContext = context;
    Log.w(TAG, "Fragment attached ");
  }

  /**
   * Called when the fragment is detached from its activity
   */
  @Override
  public void onDetach() {

    super.onDetach();
    // Clearing it turns the five-argument updateMpk into a no-op until the fragment is attached
    // again.
    mContext = null;
    Log.w(TAG, "Fragment dettached ");
  }

  /**
   * Create the view: retrieve the buttons
   *
   * @param inflater           the inflater
   * @param container          the container
   * @param savedInstanceState the instance state
   * @return the MPK menu layout
   */
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the returned view is attached by the fragment framework, not
    // by this call.
    View mpkMenu = inflater.inflate(R.layout.mpk_menu, container, false);

    // Each slot block below finds the slot root, icon, label and marker and dereferences each
    // result at once, so the layout must contain all twenty sets of ids or onCreateView throws a
    // NullPointerException.
    mpk1 = mpkMenu.findViewById(R.id.mpk1_button);
    mpk1.setOnClickListener(view -> onMpkClicked(mpk1));
    img1 = mpkMenu.findViewById(R.id.mpkicon_1);
    // The icon and label take their own clicks, so they mark the slot pressed to show its pressed
    // background and then route the tap to the same handling as the slot itself.
    img1.setOnClickListener(view -> {
      mpk1.setPressed(true);
      onMpkClicked(mpk1);
    });
    label1 = mpkMenu.findViewById(R.id.mpklabel_1);
    label1.setOnClickListener(view -> {
      mpk1.setPressed(true);
      onMpkClicked(mpk1);
    });
    // The empty marker gets no click listener of its own.
    empty1 = mpkMenu.findViewById(R.id.mpkempty_1);

    mpk2 = mpkMenu.findViewById(R.id.mpk2_button);
    // Behaves the same as the lambda handlers of the other slots, just written as an anonymous
    // class.
    mpk2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onMpkClicked(mpk2);
      }
    });
    img2 = mpkMenu.findViewById(R.id.mpkicon_2);
    img2.setOnClickListener(view -> {
      mpk2.setPressed(true);
      onMpkClicked(mpk2);
    });
    label2 = mpkMenu.findViewById(R.id.mpklabel_2);
    label2.setOnClickListener(view -> {
      mpk2.setPressed(true);
      onMpkClicked(mpk2);
    });
    empty2 = mpkMenu.findViewById(R.id.mpkempty_2);

    mpk3 = mpkMenu.findViewById(R.id.mpk3_button);
    mpk3.setOnClickListener(view -> onMpkClicked(mpk3));
    img3 = mpkMenu.findViewById(R.id.mpkicon_3);
    // From slot 3 on, icon and label call performClick on the slot, which runs the slot listener
    // set just above and so reaches onMpkClicked, the same end result as the direct calls used for
    // slots 1 and 2.
    img3.setOnClickListener(view -> {
      mpk3.setPressed(true);
      mpk3.performClick();
    });
    label3 = mpkMenu.findViewById(R.id.mpklabel_3);
    label3.setOnClickListener(view -> {
      mpk3.setPressed(true);
      mpk3.performClick();
    });
    empty3 = mpkMenu.findViewById(R.id.mpkempty_3);

    mpk4 = mpkMenu.findViewById(R.id.mpk4_button);
    mpk4.setOnClickListener(view -> onMpkClicked(mpk4));
    img4 = mpkMenu.findViewById(R.id.mpkicon_4);
    img4.setOnClickListener(view -> {
      mpk4.setPressed(true);
      mpk4.performClick();
    });
    label4 = mpkMenu.findViewById(R.id.mpklabel_4);
    label4.setOnClickListener(view -> {
      mpk4.setPressed(true);
      mpk4.performClick();
    });
    empty4 = mpkMenu.findViewById(R.id.mpkempty_4);

    mpk5 = mpkMenu.findViewById(R.id.mpk5_button);
    mpk5.setOnClickListener(view -> onMpkClicked(mpk5));
    img5 = mpkMenu.findViewById(R.id.mpkicon_5);
    img5.setOnClickListener(view -> {
      mpk5.setPressed(true);
      mpk5.performClick();
    });
    label5 = mpkMenu.findViewById(R.id.mpklabel_5);
    label5.setOnClickListener(view -> {
      mpk5.setPressed(true);
      mpk5.performClick();
    });
    empty5 = mpkMenu.findViewById(R.id.mpkempty_5);

    mpk6 = mpkMenu.findViewById(R.id.mpk6_button);
    mpk6.setOnClickListener(view -> onMpkClicked(mpk6));
    img6 = mpkMenu.findViewById(R.id.mpkicon_6);
    img6.setOnClickListener(view -> {
      mpk6.setPressed(true);
      mpk6.performClick();
    });
    label6 = mpkMenu.findViewById(R.id.mpklabel_6);
    label6.setOnClickListener(view -> {
      mpk6.setPressed(true);
      mpk6.performClick();
    });
    empty6 = mpkMenu.findViewById(R.id.mpkempty_6);

    mpk7 = mpkMenu.findViewById(R.id.mpk7_button);
    mpk7.setOnClickListener(view -> onMpkClicked(mpk7));
    img7 = mpkMenu.findViewById(R.id.mpkicon_7);
    img7.setOnClickListener(view -> {
      mpk7.setPressed(true);
      mpk7.performClick();
    });
    label7 = mpkMenu.findViewById(R.id.mpklabel_7);
    label7.setOnClickListener(view -> {
      mpk7.setPressed(true);
      mpk7.performClick();
    });
    empty7 = mpkMenu.findViewById(R.id.mpkempty_7);

    mpk8 = mpkMenu.findViewById(R.id.mpk8_button);
    mpk8.setOnClickListener(view -> onMpkClicked(mpk8));
    img8 = mpkMenu.findViewById(R.id.mpkicon_8);
    img8.setOnClickListener(view -> {
      mpk8.setPressed(true);
      mpk8.performClick();
    });
    label8 = mpkMenu.findViewById(R.id.mpklabel_8);
    label8.setOnClickListener(view -> {
      mpk8.setPressed(true);
      mpk8.performClick();
    });
    empty8 = mpkMenu.findViewById(R.id.mpkempty_8);

    mpk9 = mpkMenu.findViewById(R.id.mpk9_button);
    mpk9.setOnClickListener(view -> onMpkClicked(mpk9));
    img9 = mpkMenu.findViewById(R.id.mpkicon_9);
    img9.setOnClickListener(view -> {
      mpk9.setPressed(true);
      mpk9.performClick();
    });
    label9 = mpkMenu.findViewById(R.id.mpklabel_9);
    label9.setOnClickListener(view -> {
      mpk9.setPressed(true);
      mpk9.performClick();
    });
    empty9 = mpkMenu.findViewById(R.id.mpkempty_9);

    mpk10 = mpkMenu.findViewById(R.id.mpk10_button);
    mpk10.setOnClickListener(view -> onMpkClicked(mpk10));
    img10 = mpkMenu.findViewById(R.id.mpkicon_10);
    img10.setOnClickListener(view -> {
      mpk10.setPressed(true);
      mpk10.performClick();
    });
    label10 = mpkMenu.findViewById(R.id.mpklabel_10);
    label10.setOnClickListener(view -> {
      mpk10.setPressed(true);
      mpk10.performClick();
    });
    empty10 = mpkMenu.findViewById(R.id.mpkempty_10);

    mpk11 = mpkMenu.findViewById(R.id.mpk11_button);
    mpk11.setOnClickListener(view -> onMpkClicked(mpk11));
    img11 = mpkMenu.findViewById(R.id.mpkicon_11);
    img11.setOnClickListener(view -> {
      mpk11.setPressed(true);
      mpk11.performClick();
    });
    label11 = mpkMenu.findViewById(R.id.mpklabel_11);
    label11.setOnClickListener(view -> {
      mpk11.setPressed(true);
      mpk11.performClick();
    });
    empty11 = mpkMenu.findViewById(R.id.mpkempty_11);

    mpk12 = mpkMenu.findViewById(R.id.mpk12_button);
    mpk12.setOnClickListener(view -> onMpkClicked(mpk12));
    img12 = mpkMenu.findViewById(R.id.mpkicon_12);
    img12.setOnClickListener(view -> {
      mpk12.setPressed(true);
      mpk12.performClick();
    });
    label12 = mpkMenu.findViewById(R.id.mpklabel_12);
    label12.setOnClickListener(view -> {
      mpk12.setPressed(true);
      mpk12.performClick();
    });
    empty12 = mpkMenu.findViewById(R.id.mpkempty_12);

    mpk13 = mpkMenu.findViewById(R.id.mpk13_button);
    mpk13.setOnClickListener(view -> onMpkClicked(mpk13));
    img13 = mpkMenu.findViewById(R.id.mpkicon_13);
    img13.setOnClickListener(view -> {
      mpk13.setPressed(true);
      mpk13.performClick();
    });
    label13 = mpkMenu.findViewById(R.id.mpklabel_13);
    label13.setOnClickListener(view -> {
      mpk13.setPressed(true);
      mpk13.performClick();
    });
    empty13 = mpkMenu.findViewById(R.id.mpkempty_13);

    mpk14 = mpkMenu.findViewById(R.id.mpk14_button);
    mpk14.setOnClickListener(view -> onMpkClicked(mpk14));
    img14 = mpkMenu.findViewById(R.id.mpkicon_14);
    img14.setOnClickListener(view -> {
      mpk14.setPressed(true);
      mpk14.performClick();
    });
    label14 = mpkMenu.findViewById(R.id.mpklabel_14);
    label14.setOnClickListener(view -> {
      mpk14.setPressed(true);
      mpk14.performClick();
    });
    empty14 = mpkMenu.findViewById(R.id.mpkempty_14);

    mpk15 = mpkMenu.findViewById(R.id.mpk15_button);
    mpk15.setOnClickListener(view -> onMpkClicked(mpk15));
    img15 = mpkMenu.findViewById(R.id.mpkicon_15);
    img15.setOnClickListener(view -> {
      mpk15.setPressed(true);
      mpk15.performClick();
    });
    label15 = mpkMenu.findViewById(R.id.mpklabel_15);
    label15.setOnClickListener(view -> {
      mpk15.setPressed(true);
      mpk15.performClick();
    });
    empty15 = mpkMenu.findViewById(R.id.mpkempty_15);

    mpk16 = mpkMenu.findViewById(R.id.mpk16_button);
    mpk16.setOnClickListener(view -> onMpkClicked(mpk16));
    img16 = mpkMenu.findViewById(R.id.mpkicon_16);
    img16.setOnClickListener(view -> {
      mpk16.setPressed(true);
      mpk16.performClick();
    });
    label16 = mpkMenu.findViewById(R.id.mpklabel_16);
    label16.setOnClickListener(view -> {
      mpk16.setPressed(true);
      mpk16.performClick();
    });
    empty16 = mpkMenu.findViewById(R.id.mpkempty_16);

    mpk17 = mpkMenu.findViewById(R.id.mpk17_button);
    mpk17.setOnClickListener(view -> onMpkClicked(mpk17));
    img17 = mpkMenu.findViewById(R.id.mpkicon_17);
    img17.setOnClickListener(view -> {
      mpk17.setPressed(true);
      mpk17.performClick();
    });
    label17 = mpkMenu.findViewById(R.id.mpklabel_17);
    label17.setOnClickListener(view -> {
      mpk17.setPressed(true);
      mpk17.performClick();
    });
    empty17 = mpkMenu.findViewById(R.id.mpkempty_17);

    mpk18 = mpkMenu.findViewById(R.id.mpk18_button);
    mpk18.setOnClickListener(view -> onMpkClicked(mpk18));
    img18 = mpkMenu.findViewById(R.id.mpkicon_18);
    img18.setOnClickListener(view -> {
      mpk18.setPressed(true);
      mpk18.performClick();
    });
    label18 = mpkMenu.findViewById(R.id.mpklabel_18);
    label18.setOnClickListener(view -> {
      mpk18.setPressed(true);
      mpk18.performClick();
    });
    empty18 = mpkMenu.findViewById(R.id.mpkempty_18);

    mpk19 = mpkMenu.findViewById(R.id.mpk19_button);
    mpk19.setOnClickListener(view -> onMpkClicked(mpk19));
    img19 = mpkMenu.findViewById(R.id.mpkicon_19);
    img19.setOnClickListener(view -> {
      mpk19.setPressed(true);
      mpk19.performClick();
    });
    label19 = mpkMenu.findViewById(R.id.mpklabel_19);
    label19.setOnClickListener(view -> {
      mpk19.setPressed(true);
      mpk19.performClick();
    });
    empty19 = mpkMenu.findViewById(R.id.mpkempty_19);

    mpk20 = mpkMenu.findViewById(R.id.mpk20_button);
    mpk20.setOnClickListener(view -> onMpkClicked(mpk20));
    img20 = mpkMenu.findViewById(R.id.mpkicon_20);
    img20.setOnClickListener(view -> {
      mpk20.setPressed(true);
      mpk20.performClick();
    });
    label20 = mpkMenu.findViewById(R.id.mpklabel_20);
    label20.setOnClickListener(view -> {
      mpk20.setPressed(true);
      mpk20.performClick();
    });
    empty20 = mpkMenu.findViewById(R.id.mpkempty_20);

    return mpkMenu;
  }

  /**
   * Called when the user clicks on a MPK key
   *
   * @param button the MPK key clicked
   */
  private void onMpkClicked(RelativeLayout button) {
    // The tag is set only by updateMpk, so an empty slot, or any slot before the first
    // updateButtons, has a null tag, and a tap on it does nothing.
    MPK mpk = (MPK) button.getTag();
    if (mClickListener != null && mpk != null) {
      mClickListener.onMPKClicked(mpk);
    }
  }

  /**
   * Set a custom drawer
   *
   * @param drawer  the drawer to set
   * @param content the content to set
   */
  public void setDrawer(DrawerLayout drawer, RelativeLayout content) {
    // Both references are only stored here; they are used by openOrCloseMpkMenu and, for the
    // drawer, by isOpened.
    mMpkMenu = drawer;
    mMpkMenuContent = content;
  }

  /**
   * Open or close the MPK menu
   *
   * @param toOpen  true to open the menu, false to close it
   * @param animate whether the drawer is animated
   */
  public void openOrCloseMpkMenu(boolean toOpen, boolean animate) {
    // Until setDrawer has supplied both views, this does nothing and reports nothing.
    if (mMpkMenu != null && mMpkMenuContent != null) {
      if (toOpen) {
        mMpkMenu.openDrawer(mMpkMenuContent, animate);
      } else {
        mMpkMenu.closeDrawer(mMpkMenuContent, animate);
      }
    }
  }

  /**
   * Returns true if the drawer is opened
   */
  public boolean isOpened() {
    // The drawer is queried by its right edge rather than by mMpkMenuContent, so the result
    // reflects whichever drawer sits at that edge. It is false when no drawer has been set.
    return (mMpkMenu != null && mMpkMenu.isDrawerOpen(Gravity.RIGHT));
  }

  /**
   * Close the menu
   */
  public void closeDrawer() {
    // Closes without animation, and like openOrCloseMpkMenu it does nothing before setDrawer.
    openOrCloseMpkMenu(false, false);
  }

  /**
   * Reset all MPK buttons
   */
  private void resetMpkButtons() {
    // Passing a null MPK puts each slot into the empty state and clears its tag. updateButtons
    // runs this before refilling, so slots past the end of a shorter new list do not keep old
    // keys.
    updateMpk(mpk1, null, img1, label1, empty1);
    updateMpk(mpk2, null, img2, label2, empty2);
    updateMpk(mpk3, null, img3, label3, empty3);
    updateMpk(mpk4, null, img4, label4, empty4);
    updateMpk(mpk5, null, img5, label5, empty5);
    updateMpk(mpk6, null, img6, label6, empty6);
    updateMpk(mpk7, null, img7, label7, empty7);
    updateMpk(mpk8, null, img8, label8, empty8);
    updateMpk(mpk9, null, img9, label9, empty9);
    updateMpk(mpk10, null, img10, label10, empty10);
    updateMpk(mpk11, null, img11, label11, empty11);
    updateMpk(mpk12, null, img12, label12, empty12);
    updateMpk(mpk13, null, img13, label13, empty13);
    updateMpk(mpk14, null, img14, label14, empty14);
    updateMpk(mpk15, null, img15, label15, empty15);
    updateMpk(mpk16, null, img16, label16, empty16);
    updateMpk(mpk17, null, img17, label17, empty17);
    updateMpk(mpk18, null, img18, label18, empty18);
    updateMpk(mpk19, null, img19, label19, empty19);
    updateMpk(mpk20, null, img20, label20, empty20);
  }

  /**
   * Updates a MPK key in the UI
   *
   * @param key           the key to update
   * @param mpk           the MPK value
   * @param imgKey        the ImageView
   * @param txtKey        the TextView
   * @param txtEmptyLabel the view that signals an empty MPK
   */
  private void updateMpk(
      RelativeLayout key,
      MPK mpk,
      ImageView imgKey,
      TextView txtKey,
      TextView txtEmptyLabel) {
    // Checked before any view is touched, so while detached neither visibility, text nor tag
    // changes.
    if (mContext == null) {
      Log.i(TAG, "Mpk context is null");
      return;
    }

    // Empty state: inactive background, tag cleared so taps and updateMpk(MPK) no longer match
    // this slot, icon and label hidden, marker shown.
    if (mpk == null) {
      key.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.mpk_inactive_background));
      key.setTag(null);
      imgKey.setVisibility(View.GONE);
      txtKey.setVisibility(View.GONE);
      txtEmptyLabel.setVisibility(View.VISIBLE);
    } else {
      // Filled state: icon and label shown and the marker hidden before content is applied. The
      // tag is set afterwards, in the tint switch.
      imgKey.setVisibility(View.VISIBLE);
      txtKey.setVisibility(View.VISIBLE);
      txtEmptyLabel.setVisibility(View.GONE);
      txtKey.setText(mpk.getLabel());
      key.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.mpk_active_background));

      // Update the MPK set the icon
      TypeMPK type = mpk.getType();
      // Callback, SpeedDial and LineInfo share the phone icon. A type without a case keeps
      // whatever icon the view already had, and a null type makes the enum switch throw a
      // NullPointerException.
      switch (type) {
        case Acd:
          imgKey.setImageResource(R.drawable.ic_acd_contact);
          break;
        case Callback:
          imgKey.setImageResource(R.drawable.ic_phone_call);
          break;
        case Schedule:
          imgKey.setImageResource(R.drawable.ic_schedule_icon);
          break;
        case Blf:
          // A Blf key shows the off-hook icon for Early, Confirmed and Proceeding dialog states
          // and the plain icon for any other state.
          switch (mpk.getDialogState()) {
            case Early:
            case Confirmed:
            case Proceeding:
              imgKey.setImageResource(R.drawable.ic_otherphone_offhook);
              break;
            default:
              imgKey.setImageResource(R.drawable.ic_otherphone);
              break;
          }
          break;
        case SpeedDial:
          imgKey.setImageResource(R.drawable.ic_phone_call);
          break;
        case SharedVoiceMail:
          imgKey.setImageResource(R.drawable.ic_envelope);
          break;
        case LineInfo:
          imgKey.setImageResource(R.drawable.ic_phone_call);
          break;
      }

      // Update the MPK set the color
      ColorStateList tintList;
      // Acd, Blf, Schedule and SharedVoiceMail are tinted by dialog state, and every other type
      // always gets the idle tint. For example, a Blf key in Confirmed gets the off-hook icon with
      // the proceeding tint, while a Callback key in Confirmed gets the phone icon with the idle
      // tint.
      switch (type) {
        case Acd:
        case Blf:
        case Schedule:
        case SharedVoiceMail:
          switch (mpk.getDialogState()) {
            case Early:
              // Colors are resolved through the application context, and each branch wraps a
              // single color into a state list so the tint is the same in every view state.
              tintList = ColorStateList.valueOf(ContextCompat.getColor(
                  mContext.getApplicationContext(), R.color.mpk_early_color));
              ImageViewCompat.setImageTintList(imgKey, tintList);
              // Every branch stores the MPK as the tag, so a filled slot always ends up clickable
              // and findable by updateMpk(MPK).
              key.setTag(mpk);
              break;
            case Confirmed:
            case Proceeding:
              tintList = ColorStateList.valueOf(ContextCompat.getColor(
                  mContext.getApplicationContext(), R.color.mpk_proceeding_color));
              ImageViewCompat.setImageTintList(imgKey, tintList);
              key.setTag(mpk);
              break;
            default:
              tintList = ColorStateList.valueOf(ContextCompat.getColor(
                  mContext.getApplicationContext(), R.color.mpk_idle_color));
              ImageViewCompat.setImageTintList(imgKey, tintList);
              key.setTag(mpk);
              break;
          }
          break;
        default:
          tintList = ColorStateList.valueOf(ContextCompat.getColor(
              mContext.getApplicationContext(), R.color.mpk_idle_color));
          ImageViewCompat.setImageTintList(imgKey, tintList);
          key.setTag(mpk);
          break;
      }
    }
  }

  /**
   * Update the MPK buttons status
   *
   * @param list of MPK buttons
   */
  public void updateButtons(List<MPK> list) {

    // Clearing first means the result depends only on this list, whatever was shown before.
    resetMpkButtons();

    // A null or empty list leaves all twenty slots in the empty state.
    if(list == null || list.isEmpty()) {
      return;
    }

    // i counts only displayed entries while index walks the whole list, so skipped entries leave
    // no gaps. With values "100", "*72", "200", slot 1 gets "100", "*72" is dropped, and slot 2
    // gets "200".
    int i = 0;
    for (int index = 0; index < list.size(); index++) {
      MPK mpk = list.get(index);
      // A null value would make equals throw a NullPointerException, so every entry must carry a
      // value.
      String value = mpk.getValue();
      // Only these three exact strings are filtered out; any other value, including one that
      // merely starts with them, is displayed.
      if (!value.equals("*4") && !value.equals("*72") && !value.equals("*0")) {
        // There is no case for 20 or above, so kept entries beyond the twentieth are silently not
        // shown, even though i keeps counting.
        switch (i) {
          case 0:
            updateMpk(mpk1, mpk, img1, label1, empty1);
            break;
          case 1:
            updateMpk(mpk2, mpk, img2, label2, empty2);
            break;
          case 2:
            updateMpk(mpk3, mpk, img3, label3, empty3);
            break;
          case 3:
            updateMpk(mpk4, mpk, img4, label4, empty4);
            break;
          case 4:
            updateMpk(mpk5, mpk, img5, label5, empty5);
            break;
          case 5:
            updateMpk(mpk6, mpk, img6, label6, empty6);
            break;
          case 6:
            updateMpk(mpk7, mpk, img7, label7, empty7);
            break;
          case 7:
            updateMpk(mpk8, mpk, img8, label8, empty8);
            break;
          case 8:
            updateMpk(mpk9, mpk, img9, label9, empty9);
            break;
          case 9:
            updateMpk(mpk10, mpk, img10, label10, empty10);
            break;
          case 10:
            updateMpk(mpk11, mpk, img11, label11, empty11);
            break;
          case 11:
            updateMpk(mpk12, mpk, img12, label12, empty12);
            break;
          case 12:
            updateMpk(mpk13, mpk, img13, label13, empty13);
            break;
          case 13:
            updateMpk(mpk14, mpk, img14, label14, empty14);
            break;
          case 14:
            updateMpk(mpk15, mpk, img15, label15, empty15);
            break;
          case 15:
            updateMpk(mpk16, mpk, img16, label16, empty16);
            break;
          case 16:
            updateMpk(mpk17, mpk, img17, label17, empty17);
            break;
          case 17:
            updateMpk(mpk18, mpk, img18, label18, empty18);
            break;
          case 18:
            updateMpk(mpk19, mpk, img19, label19, empty19);
            break;
          case 19:
            updateMpk(mpk20, mpk, img20, label20, empty20);
            break;
        }
        // Incremented only for kept entries, which is what packs the displayed keys into
        // consecutive slots.
        i++;
      }
    }
  }

  /**
   * Update a MPK
   *
   * @param mpk the MPK to apply
   */
  public void updateMpk(MPK mpk) {
    // Finds the first slot whose tag equals the given MPK, using MPK.equals, and redraws only that
    // slot. A key that was filtered out, was past the twentieth, or was never shown matches
    // nothing and is ignored. Only the first match is updated, the slot fields must already be set
    // by onCreateView, and a null argument throws.
    if (mpk.equals(mpk1.getTag())) {
      updateMpk(mpk1, mpk, img1, label1, empty1);
    } else if (mpk.equals(mpk2.getTag())) {
      updateMpk(mpk2, mpk, img2, label2, empty2);
    } else if (mpk.equals(mpk3.getTag())) {
      updateMpk(mpk3, mpk, img3, label3, empty3);
    } else if (mpk.equals(mpk4.getTag())) {
      updateMpk(mpk4, mpk, img4, label4, empty4);
    } else if (mpk.equals(mpk5.getTag())) {
      updateMpk(mpk5, mpk, img5, label5, empty5);
    } else if (mpk.equals(mpk6.getTag())) {
      updateMpk(mpk6, mpk, img6, label6, empty6);
    } else if (mpk.equals(mpk7.getTag())) {
      updateMpk(mpk7, mpk, img7, label7, empty7);
    } else if (mpk.equals(mpk8.getTag())) {
      updateMpk(mpk8, mpk, img8, label8, empty8);
    } else if (mpk.equals(mpk9.getTag())) {
      updateMpk(mpk9, mpk, img9, label9, empty9);
    } else if (mpk.equals(mpk10.getTag())) {
      updateMpk(mpk10, mpk, img10, label10, empty10);
    } else if (mpk.equals(mpk11.getTag())) {
      updateMpk(mpk11, mpk, img11, label11, empty11);
    } else if (mpk.equals(mpk12.getTag())) {
      updateMpk(mpk12, mpk, img12, label12, empty12);
    } else if (mpk.equals(mpk13.getTag())) {
      updateMpk(mpk13, mpk, img13, label13, empty13);
    } else if (mpk.equals(mpk14.getTag())) {
      updateMpk(mpk14, mpk, img14, label14, empty14);
    } else if (mpk.equals(mpk15.getTag())) {
      updateMpk(mpk15, mpk, img15, label15, empty15);
    } else if (mpk.equals(mpk16.getTag())) {
      updateMpk(mpk16, mpk, img16, label16, empty16);
    } else if (mpk.equals(mpk17.getTag())) {
      updateMpk(mpk17, mpk, img17, label17, empty17);
    } else if (mpk.equals(mpk18.getTag())) {
      updateMpk(mpk18, mpk, img18, label18, empty18);
    } else if (mpk.equals(mpk19.getTag())) {
      updateMpk(mpk19, mpk, img19, label19, empty19);
    } else if (mpk.equals(mpk20.getTag())) {
      updateMpk(mpk20, mpk, img20, label20, empty20);
    }
  }

  /**
   * Define a listener for the user interaction with the fragment
   */
  public interface MpkClikedListener {
    /**
     * Called when the user clicks on a MPK
     *
     * @param mpk the MPK the user clicked
     */
    void onMPKClicked(MPK mpk);
  }

  /**
   * Sets the listener for click on MPK keys
   *
   * @param listener the listener to set
   */
  public void setMPKListener(MpkClikedListener listener) {
    // Replaces any earlier listener, and passing null stops taps from being forwarded.
    mClickListener = listener;
  }
}
