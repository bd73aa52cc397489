/*
 * Shows each auto-pass option as a row with a title and a checkbox, and writes every toggle
 * straight back into that option's flag. The list passed to the constructor is kept by reference
 * and returned by getListAutoPass, so the caller reads the user's choices from the same objects
 * once editing ends. Tapping the whole row or its title flips the checkbox and the flag, and the
 * checkbox's own listener stores its state as well.
 */
package com.zalrilin.redmahjonggc.game.autopass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.R;

import java.util.List;

/**
 * A simple list based adapter to show the auto pass values with a checkbox each.
 */
public class AutoPassAdapter extends RecyclerView.Adapter<AutoPassAdapter.ViewHolder> {

  /**
   * Holds the row views found once at inflation, so each bind only resets their text, state and
   * listeners.
   */
  class ViewHolder extends RecyclerView.ViewHolder {

    View containerView;
    TextView autoPassText;
    CheckBox autoPassCheckbox;

    ViewHolder(View view) {
      super(view);
      containerView = view;
      autoPassText = view.findViewById(R.id.text_auto_pass);
      autoPassCheckbox = view.findViewById(R.id.checkbox_auto_pass);
    }
  }

  /**
   * Kept by reference, not copied: flags changed in binds show up in what getListAutoPass returns.
   */
  private List<CheckableAutopass> listAutoPass;
  /**
   * Passed to getTitle, so a row's label can differ by game type.
   */
  private Mahjong.GameType gameType;

  public AutoPassAdapter(List<CheckableAutopass> listAutoPass, Mahjong.GameType gameType) {
    this.gameType = gameType;
    this.listAutoPass = listAutoPass;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.auto_pass_option_item, parent, false);
    return new AutoPassAdapter.ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    final CheckableAutopass autoPassOptions = listAutoPass.get(position);
    holder.autoPassText.setText(autoPassOptions.getAutoPass().getTitle(holder.autoPassText.getContext(), gameType));
    // The previous bind's change listener is detached before setChecked, so this item's state is
    // not written into the row's earlier item; the new listener below is attached afterwards.
    holder.autoPassCheckbox.setOnCheckedChangeListener(null);
    if (autoPassOptions.checked) {
      holder.autoPassCheckbox.setChecked(true);
    } else {
      holder.autoPassCheckbox.setChecked(false);
    }
    // Flips the box from its current state; setChecked also fires the checkbox listener attached
    // below, so the flag is written twice with the same value, e.g. an unchecked row becomes true
    // in both box and item.
    holder.autoPassText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean checkedStatus = !holder.autoPassCheckbox.isChecked();
        holder.autoPassCheckbox.setChecked(checkedStatus);
        autoPassOptions.setChecked(checkedStatus);
      }
    });
    holder.autoPassCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The box already holds b, so this call changes nothing and fires no further change event;
        // only the item flag needs updating.
        holder.autoPassCheckbox.setChecked(b);
        autoPassOptions.setChecked(b);
      }
    });

    // A tap anywhere on the row acts the same as a tap on the title.
    holder.containerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean checkedStatus = !holder.autoPassCheckbox.isChecked();
        holder.autoPassCheckbox.setChecked(checkedStatus);
        autoPassOptions.setChecked(checkedStatus);
      }
    });
  }

  public List<CheckableAutopass> getListAutoPass() {
    return listAutoPass;
  }

  @Override
  public int getItemCount() {
    return listAutoPass.size();
  }

  /**
   * Pairs an auto-pass value with the user's choice; Gson serializes both private fields when the
   * dialog passes the list through its arguments.
   */
  public static class CheckableAutopass {
    private boolean checked;
    private Mahjong.AutoPass autoPass;

    public boolean isChecked() {
      return checked;
    }

    public void setChecked(boolean checked) {
      this.checked = checked;
    }

    /**
     * The only constructor, so checked starts false until set.
     */
    public CheckableAutopass(Mahjong.AutoPass autoPass) {
      this.autoPass = autoPass;
    }

    public Mahjong.AutoPass getAutoPass() {
      return autoPass;
    }
  }
}
