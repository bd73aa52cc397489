/*
 * Shows the auto-pass options in a dialog and reports the edited choices to the hosting activity
 * when it closes. newInstance puts the game type's int value and the option list, as JSON, into
 * the arguments bundle. onViewCreated rebuilds a new list from that JSON and hands it to
 * AutoPassAdapter, so the caller's own objects are never edited. On dismiss the adapter's list,
 * with the user's toggles, goes to the listener taken from the context in onAttach.
 */
package com.zalrilin.redmahjonggc.game.autopass;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Dialog fragment to display and customize auto-pass options.
 */
public class AutoPassDialogFragment extends DialogFragment {

  private static final String GAME_TYPE_ARG = "GAME_TYPE";
  public static final String LIST_VALUES_ARG = "LIST_VALUES_ARG";

  public static AutoPassDialogFragment newInstance(Mahjong.GameType gameType, List<AutoPassAdapter.CheckableAutopass> listCheckedAutopass) {

    AutoPassDialogFragment fragment = new AutoPassDialogFragment();
    Bundle bundle = new Bundle();
    // Stored as the enum's int value and turned back with fromVal in onViewCreated.
    bundle.putInt(GAME_TYPE_ARG, gameType.val);
    Gson gson = new Gson();
    // A JSON string lets the list travel in the Bundle without the items being Parcelable.
    bundle.putString(LIST_VALUES_ARG, gson.toJson(listCheckedAutopass));
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Implemented by the host activity; it receives the edited list each time the dialog is
   * dismissed.
   */
  public interface AutopassDialogInteractionListener {
    void onAutopassOptionsUpdated(List<AutoPassAdapter.CheckableAutopass> listAutoPass);
  }

  private AutopassDialogInteractionListener mListener;

  RecyclerView recyclerView;

  public AutoPassDialogFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    // getDialog is null when the fragment is not shown as a dialog; requestFeature must run before
    // content is added, which is why it happens here before inflation.
    if (getDialog() != null && getDialog().getWindow() != null) {
      Window window = getDialog().getWindow();
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }
    return inflater.inflate(R.layout.game_dialog_auto_pass, container);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Mahjong.GameType gameType = Mahjong.GameType.fromVal(getArguments().getInt(GAME_TYPE_ARG));

    // The TypeToken keeps the generic element type that erasure drops; without it Gson would build
    // plain maps instead of CheckableAutopass items.
    Type listType = new TypeToken<List<AutoPassAdapter.CheckableAutopass>>() {}.getType();
    List<AutoPassAdapter.CheckableAutopass> listCheckedAutopass =
        new Gson().fromJson(getArguments().getString(LIST_VALUES_ARG), listType);
    recyclerView = view.findViewById(R.id.recycler_view_auto_pass);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);

    RecyclerView.Adapter adapter = new AutoPassAdapter(listCheckedAutopass, gameType);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    // Reads the list back from the adapter, since the adapter changed the flags in place.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null && adapter instanceof AutoPassAdapter) {
      List<AutoPassAdapter.CheckableAutopass> listCheckedAutopass =
          ((AutoPassAdapter) adapter).getListAutoPass();
      // The listener is null after onDetach, so a dismiss after detaching reports nothing.
      if (mListener != null) {
        mListener.onAutopassOptionsUpdated(listCheckedAutopass);
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails fast at attach time if the host cannot receive the result.
    if (context instanceof AutopassDialogInteractionListener) {
      mListener = (AutopassDialogInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement AutopassDialogInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so the fragment holds no reference to the activity after detaching.
    mListener = null;
  }
}
