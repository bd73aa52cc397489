/*
 * Shows a dialog summarizing the current round. newInstance packs the values into an argument
 * Bundle and leaves out the key for any null Integer. onViewCreated reads the values back and
 * either fills each row or hides the row's container when its value is absent or does not apply to
 * the game type. Red mahjong shows max points where other types show the round count. Riichi
 * mahjong shows the riichi counter, the counter and the dora tiles, but not the minimum points.
 * Delimiters between row groups are hidden once the rows around them are gone, and onStart widens
 * the dialog when the dora tiles are visible.
 */
package com.zalrilin.redmahjonggc.game;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrilin.redmahjonggc.LocaleUtil;
import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.mainhall.MahjongPreferencesActivity;
import com.zalrilin.redmahjonggc.view.HandView;
import com.zenberel.utils.DIPConvertor;

import java.util.Locale;

public class RoundInfoDialogFragment extends DialogFragment
{
	/**
	 * Bundle keys; an absent Integer key is detected in onViewCreated by reading it with getInt
	 * and a default of -1.
	 */
	public static final String ROUND_WIND = "roundWind";
	public static final String CURRENT_DEALER = "currentDealer";
	public static final String CURRENT_ROUND_NUMBER = "CURRENT_ROUND_NUMBER";
	public static final String ROUNDS_NUMBER = "ROUNDS_NUMBER";
	private static final String DEALS_COUNT = "DEALS_COUNT";
	public static final String FIRST_DEALER = "firstDealer";
	public static final String MIN_POINTS_TO_MAHJONG = "minPointsToMahjong";
	public static final String MAX_POINTS = "MAX_POINTS";
	public static final String GAME_TYPE = "GAME_TYPE";
	public static final String RIICHI_COUNTER = "RIICHI_COUNTER";
	public static final String COUNTER = "COUNTER";
	public static final String DORA_TILES = "DORA_TILES";

	public static final String GAME_RULES = "GAME_RULES";

	private TextView textViewRoundWind;
	private TextView textViewCurrentDealer;
	private TextView textViewFirstDealer;
	private TextView textViewMinPointToMahjong;
	private TextView textViewRoundCount;
	private HandView doraTilesView;
	private TextView textViewCurrentRound;

	@Override
	public void onStart()
	{
		super.onStart();

		// When the dora tiles are shown, the dialog width is corrected manually
		// once the layout has been measured.
		if (getView().findViewById(R.id.container_dora_tiles).getVisibility() == View.VISIBLE) {
			getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// The measured view width plus 50dp converted to pixels becomes the window
					// width, for example a 300px view plus dptopx(50); the height wraps the
					// content.
					int dialogFragmentWidth = getView().getWidth();
					getDialog().getWindow().setLayout(dialogFragmentWidth + DIPConvertor.dptopx(50), RelativeLayout.LayoutParams.WRAP_CONTENT);

					// Unregistering after the first call makes the resize run once, even though
					// setLayout triggers another layout pass.
					getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}


	/**
	 * Null Integer arguments leave their keys out of the Bundle, so their rows are hidden.
	 * maxPoints is always stored, and gameType is dereferenced here, so it must be non-null.
	 */
	public static RoundInfoDialogFragment newInstance(
			String roundWind,
			String currentDealer,
			String firstDealer,
			Integer minPointsToMahjong,
			Integer currentRound,
			Integer roundsCount,
			String[] doraTiles,
			Integer dealsCount,
			int maxPoints,
			Mahjong.GameType gameType,
			Integer riichiCounter,
			Integer counter,
			String gameRules)
	{
		RoundInfoDialogFragment roundInfoDialog = new RoundInfoDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString(ROUND_WIND, roundWind);
		bundle.putString(CURRENT_DEALER, currentDealer);
		bundle.putString(FIRST_DEALER, firstDealer);

		if (minPointsToMahjong != null) {
			bundle.putInt(MIN_POINTS_TO_MAHJONG, minPointsToMahjong);
		}

		if (currentRound != null) {
			bundle.putInt(CURRENT_ROUND_NUMBER, currentRound);
		}
		if (roundsCount != null) {
			bundle.putInt(ROUNDS_NUMBER, roundsCount);
		}
		if (dealsCount != null) {
			bundle.putInt(DEALS_COUNT, dealsCount);
		}

		// A null or empty array hides the dora tiles row for riichi games.
		bundle.putStringArray(DORA_TILES, doraTiles);

		bundle.putInt(MAX_POINTS, maxPoints);
		bundle.putInt(GAME_TYPE, gameType.val);

		if (riichiCounter != null) {
			bundle.putInt(RIICHI_COUNTER, riichiCounter);
		}

		if (counter != null) {
			bundle.putInt(COUNTER, counter);
		}

		bundle.putString(GAME_RULES, gameRules);

		roundInfoDialog.setArguments(bundle);

		return roundInfoDialog;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getDialog() is null when the fragment is not shown as a dialog. Window.requestFeature
		// has to be called before the window gets its content, which is why it runs here.
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		View rootView = inflater.inflate(R.layout.game_dialog_round_info, container);
		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Bundle data = getArguments();

		TextView tvGameRules = view.findViewById(R.id.text_view_game_rules);
		// A null or empty rules string hides the rules text entirely.
		if (!TextUtils.isEmpty(data.getString(GAME_RULES))) {
			tvGameRules.setText(data.getString(GAME_RULES));
		} else {
			tvGameRules.setVisibility(View.GONE);
		}

		textViewRoundWind = view.findViewById(R.id.text_view_round_wind_value);
		if (!TextUtils.isEmpty(data.getString(ROUND_WIND))) {
			String windParameter = data.getString(ROUND_WIND);
			// The wind value is lowercased with a fixed locale and looked up as a string
			// identifier, for example "Abc" looks up "wind_abc".
			windParameter = LocaleUtil.getLocalizedStringByStringIdentifier(getActivity(), "wind_" + windParameter.toLowerCase(Locale.US));
			textViewRoundWind.setText(windParameter);
		} else {
			view.findViewById(R.id.container_round_wind).setVisibility(View.GONE);
		}

		textViewCurrentRound = view.findViewById(R.id.text_view_current_round_value);
		Mahjong.GameType currentGameType = Mahjong.GameType.fromVal(data.getInt(GAME_TYPE));

		// The same row shows "round N of M" for non-red games and max points for red mahjong.
		if (currentGameType != Mahjong.GameType.RED_MAHJONG) {

			// Both keys must be present, since -1 is the missing marker; a stored value of -1
			// would also hide the row.
			if (data.getInt(CURRENT_ROUND_NUMBER, -1) != -1 && data.getInt(ROUNDS_NUMBER, -1) != -1) {
				int roundCount;
				int currentRound;

				currentRound = data.getInt(CURRENT_ROUND_NUMBER, 1);
				roundCount = data.getInt(ROUNDS_NUMBER, -1);
				// A count of zero or less is shown as 1, so a current round of 3 with a count of 0
				// displays as 3 of 1.
				if (roundCount <= 0) {
					roundCount = 1;
				}
				String roundPlusCount = getActivity().getString(R.string.round_info_round_number, currentRound, roundCount);
				textViewCurrentRound.setText(roundPlusCount);
			} else {
				view.findViewById(R.id.container_rounds_count).setVisibility(View.GONE);
			}
		} else {
			// MAX_POINTS is always written by newInstance, so this row hides only when the caller
			// passed -1.
			if (data.getInt(MAX_POINTS, -1) != -1) {
				int maxPoint = data.getInt(MAX_POINTS, 0);
				String maxPointsString = getActivity().getString(R.string.round_info_max_points, maxPoint);

				textViewCurrentRound.setText(maxPointsString);
			} else {
				view.findViewById(R.id.container_rounds_count).setVisibility(View.GONE);
			}
		}

		// The first delimiter goes only when both the rounds row and the wind row are hidden.
		if (view.findViewById(R.id.container_rounds_count).getVisibility() != View.VISIBLE &&
				view.findViewById(R.id.container_round_wind).getVisibility() != View.VISIBLE) {
			view.findViewById(R.id.delimiter_1).setVisibility(View.GONE);
		}

		textViewCurrentDealer = view.findViewById(R.id.text_view_current_dealer_value);
		// getInt defaults to 0 when DEALS_COUNT is absent, so a missing or zero deal count hides
		// the dealer row just as an empty name does.
		if (!TextUtils.isEmpty(data.getString(CURRENT_DEALER)) && data.getInt(DEALS_COUNT) > 0) {
			String dealerPlayerName = data.getString(CURRENT_DEALER);
			int dealsCount = data.getInt(DEALS_COUNT);
			String currentDealer = getActivity().getString(R.string.round_info_current_dealer, dealerPlayerName, String.valueOf(dealsCount));
			textViewCurrentDealer.setText(currentDealer);
		} else {
			view.findViewById(R.id.container_current_dealer).setVisibility(View.GONE);
		}

		textViewFirstDealer = view.findViewById(R.id.text_view_first_dealer_value);
		if (!TextUtils.isEmpty(data.getString(FIRST_DEALER))) {
			String firstDealer = data.getString(FIRST_DEALER);
			String firstDealerText = getActivity().getString(R.string.round_info_round_end, firstDealer);
			textViewFirstDealer.setText(firstDealerText);
		} else {
			view.findViewById(R.id.container_first_dealer).setVisibility(View.GONE);
		}

		if (view.findViewById(R.id.container_current_dealer).getVisibility() != View.VISIBLE &&
				view.findViewById(R.id.container_first_dealer).getVisibility() != View.VISIBLE) {
			view.findViewById(R.id.delimiter_2).setVisibility(View.GONE);
		}

		textViewMinPointToMahjong = view.findViewById(R.id.text_view_min_points_mahjong_value);
		// Riichi games never show the minimum points row; other types show it only when the value
		// was supplied.
		if (currentGameType != Mahjong.GameType.RIICHI_MAHJONG) {
			if (data.getInt(MIN_POINTS_TO_MAHJONG, -1) != -1) {
				int minPointToMahjong = data.getInt(MIN_POINTS_TO_MAHJONG, -1);
				textViewMinPointToMahjong.setText(String.valueOf(minPointToMahjong));
			} else {
				view.findViewById(R.id.delimiter_3).setVisibility(View.GONE);
				view.findViewById(R.id.container_min_points_mahjong).setVisibility(View.GONE);
			}
		} else {
			view.findViewById(R.id.delimiter_3).setVisibility(View.GONE);
			view.findViewById(R.id.container_min_points_mahjong).setVisibility(View.GONE);
		}

		// The riichi counter, counter and dora tiles rows exist only for riichi mahjong; each is
		// hidden on its own when its value is absent.
		if (currentGameType == Mahjong.GameType.RIICHI_MAHJONG) {
			if (data.getInt(RIICHI_COUNTER, -1) != -1) {
				int riichiCounter = data.getInt(RIICHI_COUNTER, 0);
				TextView tvRiichiCounter = view.findViewById(R.id.text_view_riichi_counter_value);
				tvRiichiCounter.setText(String.valueOf(riichiCounter));
			} else {
				view.findViewById(R.id.container_riichi_counter).setVisibility(View.GONE);
			}

			if (data.getInt(COUNTER, -1) != -1) {
				int counter = data.getInt(COUNTER, 0);
				TextView tvCounter = view.findViewById(R.id.text_view_counter_value);
				tvCounter.setText(String.valueOf(counter));
			} else {
				view.findViewById(R.id.container_counter).setVisibility(View.GONE);
			}

			if (view.findViewById(R.id.container_riichi_counter).getVisibility() != View.VISIBLE &&
					view.findViewById(R.id.container_counter).getVisibility() != View.VISIBLE) {
				view.findViewById(R.id.delimiter_4).setVisibility(View.GONE);
			}
			doraTilesView = view.findViewById(R.id.dora_tiles);
			doraTilesView.setDialog(true);
			// With no dora tiles, the tiles row and both neighbouring delimiters are hidden, and
			// onStart then skips the width correction.
			if (data.getStringArray(DORA_TILES) != null && data.getStringArray(DORA_TILES).length > 0) {
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The stored tile set name is uppercased to match an enum constant; valueOf throws
				// IllegalArgumentException if the stored string matches none.
				final HandView.TileStyle currentSet = HandView.TileStyle.valueOf(
						preferences.getString(
								"tile_set",
								MahjongPreferencesActivity.getDefaultTileStyle().val
						).toUpperCase(Locale.ENGLISH)
				);

				final String[] doraTiles = data.getStringArray(DORA_TILES);

				doraTilesView.setTileStyle(currentSet);
				// The dora tiles are drawn as a single-row hand.
				doraTilesView.setHand(new String[][]{ doraTiles });
			} else {
				view.findViewById(R.id.container_dora_tiles).setVisibility(View.GONE);
				view.findViewById(R.id.delimiter_3).setVisibility(View.GONE);
				view.findViewById(R.id.delimiter_4).setVisibility(View.GONE);
			}
		} else {
			// Non-riichi games hide every riichi-only row. Hiding the dora container also keeps
			// onStart from resizing the dialog.
			view.findViewById(R.id.delimiter_3).setVisibility(View.GONE);
			view.findViewById(R.id.container_riichi_counter).setVisibility(View.GONE);
			view.findViewById(R.id.container_counter).setVisibility(View.GONE);
			view.findViewById(R.id.delimiter_4).setVisibility(View.GONE);
			view.findViewById(R.id.container_dora_tiles).setVisibility(View.GONE);
		}
	}
}
