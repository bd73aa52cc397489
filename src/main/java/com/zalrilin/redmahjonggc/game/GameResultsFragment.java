/*
 * Shows the end-of-round results from a GameEndDto, either as a summary with one row per player or
 * as a detail view that keeps only the winner's row. onCreate reads the DTO from the fragment
 * arguments, and onCreateView inflates the layout, starts an optional countdown in the header and
 * builds whichever view currentViewType selects. initView and initDetailedView both reset the
 * player table to its header, swap the toggle button's label and click handler, and call
 * createTableRow for the rows they keep. createTableRow fills a row from the player's stats and
 * from the table held by the data provider, and for the winner it also adds the hand, each
 * combination and a totals line. The host activity must implement the listener interface, which
 * receives the continue click and a report when the results cannot be loaded.
 */
package com.zalrilin.redmahjonggc.game;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrilin.redmahjonggc.LocaleUtil;
import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.dto.CombinationDto;
import com.zalrilin.redmahjonggc.dto.GameEndDto;
import com.zalrilin.redmahjonggc.dto.PlayerGameStatusDto;
import com.zalrilin.redmahjonggc.dto.TotalPointsDto;
import com.zalrilin.redmahjonggc.mainhall.MahjongPreferencesActivity;
import com.zalrilin.redmahjonggc.view.HandView;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.DIPConvertor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GameResultsFragment extends Fragment {
	private static final String ARG_PARAM_TCP_CLIENT_ID = "PARAM_TCP_CLIENT_ID";
	private static final String ARG_PARAM_DATA = "PARAM_DATA";

	/**
	 * Set in onAttach and cleared in onDetach, so every use checks it for null first.
	 */
	private OnGameResultsFragmentInteractionListener mListener;
	private DataProvider dataProvider; // Data provider instance
	private GameEndDto gameEndData;
	private TextView fragmentHeader;
	private Button buttonDetailsOrSummary;
	private ViewType currentViewType;

	private enum ViewType {
		SUMMARY,
		DETAILS
	}

	public GameResultsFragment() {
		// The data provider supplies the table and the current player that createTableRow reads,
		// so this chain must already be available whenever the fragment is constructed.
		dataProvider = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
		// The mode starts as summary and persists in the field, so a rebuilt view reopens in the
		// last mode chosen.
		currentViewType = ViewType.SUMMARY;
	}

	public static GameResultsFragment newInstance(GameEndDto gameEndDto) {
		GameResultsFragment fragment = new GameResultsFragment();
		Bundle args = new Bundle();
		// The DTO travels in the argument Bundle as a Parcelable, which keeps it with the fragment
		// when the framework recreates it.
		args.putParcelable(ARG_PARAM_DATA, gameEndDto);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.gameEndData = (GameEndDto) getArguments().getParcelable(ARG_PARAM_DATA);
			// The arguments exist but hold no DTO; onAttach runs before onCreate, so the host is
			// normally already set to receive the error.
			if (this.gameEndData == null) {
				if (mListener != null) {
					mListener.onErrorLoadResults();
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnGameResultsFragmentInteractionListener) {
			mListener = (OnGameResultsFragmentInteractionListener) context;
		} else {
			// A host that does not implement the listener fails at once on attach, so mListener
			// can never hold an object of the wrong type.
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.fragment_game_results, parent, false);
		fragmentView.setClickable(true);

		fragmentHeader = fragmentView.findViewById(R.id.text_view_results_header);
		buttonDetailsOrSummary = fragmentView.findViewById(R.id.button_detail);
		final Button btnContinue = fragmentView.findViewById(R.id.button_continue);

		if (gameEndData.getRemainingTime() != null) {

			// Remaining time is given in seconds; the 1000L multiplier makes the product a long
			// before it is scaled to milliseconds.
			long startTimeMillis = gameEndData.getRemainingTime() * 1000L;
			CountDownTimer timer = new CountDownTimer(startTimeMillis + 1000, 1000) {
				// The header shows this counter rather than millisUntilFinished, so every display
				// is a whole second: with 30 seconds left the timer runs for 31000 ms, shows 00:29
				// on the first tick and one second less on each later tick, and then onFinish
				// clears the header.
				long time = gameEndData.getRemainingTime() * 1000L - 1000;

				@Override
				public void onTick(long millisUntilFinished) {
					fragmentHeader.setText(formatRemainingTime(time));
					time -= 1000;
				}

				@Override
				public void onFinish() {
					fragmentHeader.setText("");
				}
			};
			timer.start();
		}

		// DETAILS only shows the winner's row, so it falls back to the summary when the round has
		// no winner seat.
		if (currentViewType == ViewType.SUMMARY) { // Показываем суммированные данные
			initView(inflater, fragmentView);
		} else if (currentViewType == ViewType.DETAILS){ // Показываем подробности игры победителя
			// Если ещё кто-то победил - показываем подробности только победителя
			if (gameEndData.getWinnerSeat() != null) {
				initDetailedView(inflater, fragmentView);
			} else {
				initView(inflater, fragmentView);
			}
		}

		// Обработчик нажатия на кнопку "Продолжить"
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onContinueGameButtonClicked();
				}
			}
		});

		return fragmentView;
	}

	// Инициализация представлений с суммированными данными
	private void initView(final LayoutInflater inflater, final View fragmentView) {
		// The mode is set before any rows are built because createTableRow reads currentViewType
		// to style the combination rows.
		currentViewType = ViewType.SUMMARY;

		buttonDetailsOrSummary.setText(R.string.game_results_button_detail);
		// With no winner the button keeps the detail label but never gets a handler, because only
		// initDetailedView and this branch attach one.
		if (gameEndData.getWinnerSeat() != null) {
			buttonDetailsOrSummary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initDetailedView(inflater, fragmentView);
				}
			});
		}

		// Перемещаем скролинг наверх
		ScrollView scrolView = fragmentView.findViewById(R.id.scrollView);
		scrolView.smoothScrollTo(0, 0);

		// Получаем таблицу с данными
		LinearLayout tablePlayers = fragmentView.findViewById(R.id.table_players);

		// Сбрасываем данные в таблице
		View header = tablePlayers.findViewById(R.id.layout_header);
		tablePlayers.removeAllViews();
		tablePlayers.addView(header);

		// Перебираем список игроков и формируем таблицу
		for (PlayerGameStatusDto playerStats : gameEndData.getPlayers()) {
			createTableRow(tablePlayers, inflater, playerStats);
		}
	}

	// Инициализация предствлений с подробными данными
	private void initDetailedView(final LayoutInflater inflater, final View fragmentView) {
		currentViewType = ViewType.DETAILS;

		// The toggle now switches back, and its handler calls initView, which replaces this
		// handler again.
		buttonDetailsOrSummary.setText(R.string.game_results_button_summary);
		buttonDetailsOrSummary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initView(inflater, fragmentView);
			}
		});

		if (gameEndData != null) {
			// Перемещаем скролинг наверх
			ScrollView scrolView = fragmentView.findViewById(R.id.scrollView);
			scrolView.smoothScrollTo(0, 0);

			// Получаем таблицу с данными
			LinearLayout tablePlayers = fragmentView.findViewById(R.id.table_players);

			// Сбрасываем данные в таблице
			View header = tablePlayers.findViewById(R.id.layout_header);
			tablePlayers.removeAllViews();
			tablePlayers.addView(header);

			// Перебираем список игроков и формируем таблицу
			for (PlayerGameStatusDto playerStats : gameEndData.getPlayers()) {
				// Показываем только результаты игрока, который победил
				if (playerStats.getSeat() != null && gameEndData.getWinnerSeat() != null) {
					if (playerStats.getSeat().equals(gameEndData.getWinnerSeat())) {
						createTableRow(tablePlayers, inflater, playerStats);
					}
				}
			}
		}
	}

	private void createTableRow(LinearLayout table, final LayoutInflater inflater, PlayerGameStatusDto playerStats) {
		boolean isWinRow = false; // Флаг для того чтобы определить что данная строка - строка победителя
		LinearLayout tableRow = null;

		// Seats are compared with equals, so each player's seat must be non-null here; the winner
		// gets a separate layout that holds the hand and the combinations container.
		if (gameEndData.getWinnerSeat() != null && playerStats.getSeat().equals(gameEndData.getWinnerSeat())) {
			isWinRow = true;
			tableRow = (LinearLayout) inflater.inflate(R.layout.game_results_table_winner_item, null);
		} else { // Стандартная строка
			tableRow = (LinearLayout) inflater.inflate(R.layout.game_results_table_item, null);
		}

		TextView tableItemPlayerName = tableRow.findViewById(R.id.text_view_player);
		TextView tableItemWinType = tableRow.findViewById(R.id.text_view_win_type_name);
		TextView tableItemPointsBefore = tableRow.findViewById(R.id.text_view_points_before);
		TextView tableItemPoints = tableRow.findViewById(R.id.text_view_points);
		TextView tableItemPointsAfter = tableRow.findViewById(R.id.text_view_points_after);
		ImageView tableItemPlayerAvatar = tableRow.findViewById(R.id.image_view_player_avatar);

		// Get player
		BaseTable myTable = dataProvider.getMyTable();
		// If no player sits at this seat, the name and avatar views keep the layout's defaults.
		Player player = myTable.getPlayer(playerStats.getSeat());
		if (player != null) {
			tableItemPlayerName.setText(player.getName());
			tableItemPlayerAvatar.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		}

		// Если просматривается таблица текущего игрока - выделяем его по цвету
		Player currentPlayer = dataProvider.getCurrentPlayer();
		if (playerStats.getSeat().equals(currentPlayer.getSeat(myTable))) {
			tableItemPlayerName.setTextColor(Color.WHITE);
			tableItemWinType.setTextColor(Color.WHITE);
			tableItemPointsBefore.setTextColor(Color.WHITE);
			tableItemPoints.setTextColor(Color.WHITE);
			tableItemPointsAfter.setTextColor(Color.WHITE);
		}

		if (gameEndData.getWinnerSeat() != null && playerStats.getSeat().equals(gameEndData.getWinnerSeat())) {
			// Получаем текстовый идентификатор строки (с типом игры если отличается от классической)
			if (!TextUtils.isEmpty(gameEndData.getWinType())) {
				// The resource name is built from the win type and resolved by name, so a win type
				// of ABC gives win_on_abc, or win_on_abc_riichi in a riichi game.
				String stringId = "win_on_" + gameEndData.getWinType().toLowerCase(Locale.US);
				if (gameEndData.getGameType() == Mahjong.GameType.RIICHI_MAHJONG) {
					stringId += "_riichi";
				}
				tableItemWinType.setText(
						LocaleUtil.getLocalizedStringByStringIdentifier(getActivity(), stringId)
				);
			}
		}

		// A draw type is written after any win type, so for the same row it replaces the win text;
		// its lower-cased value is itself the resource name.
		if (!TextUtils.isEmpty(playerStats.getDrawType())) {
			// Получаем текстовый идентификатор строки
			String stringId = playerStats.getDrawType().toLowerCase(Locale.US);
			tableItemWinType.setText(
					LocaleUtil.getLocalizedStringByStringIdentifier(getActivity(), stringId)
			);
		}

		// Each points field is filled only when present; a null value leaves the layout's text in
		// place.
		if (playerStats.getPointsBefore() != null) {
			tableItemPointsBefore.setText(String.valueOf(playerStats.getPointsBefore()));
		}

		if (playerStats.getPoints() != null) {
			tableItemPoints.setText(String.valueOf(playerStats.getPoints()));
		}

		if (playerStats.getPointsAfter() != null) {
			tableItemPointsAfter.setText(String.valueOf(playerStats.getPointsAfter()));
		}

		// Если это строка победителя, то заполняем детальные данные
		if (isWinRow) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The saved tile_set value, or the default style, is upper-cased to match a TileStyle
			// constant; valueOf throws on any name that does not match.
			HandView.TileStyle tileSet = HandView.TileStyle.valueOf(sharedPrefs.getString("tile_set", MahjongPreferencesActivity.getDefaultTileStyle().val).toUpperCase(Locale.ENGLISH));

			HandView hand = tableRow.findViewById(R.id.hand);
			hand.setTileStyle(tileSet);
			hand.setHand(playerStats.getHand());

			LinearLayout combo = tableRow.findViewById(R.id.combo);

			// i counts only the non-null combinations and decides where dividers go.
			int i = 0;
			for (CombinationDto c : playerStats.getCombinations()) {
				if (c != null) {
					LinearLayout itemTableRow = (LinearLayout) inflater.inflate(R.layout.game_results_table_winner_item_combination_item, null);

					TextView tableComboItemName = itemTableRow.findViewById(R.id.text_view_combo_name);
					TextView tableComboItemValue = itemTableRow.findViewById(R.id.text_view_combo_value);
					TextView tableComboItemDescription = itemTableRow.findViewById(R.id.text_view_combo_description);

					tableComboItemName.setText(c.getName());
					// The type string picks a GamePoints entry, and its plural resource is chosen
					// by the count, which also fills the format argument; for example, a count of
					// 2 gives the resource's form for 2.
					Mahjong.GamePoints pointsType = Mahjong.GamePoints.valueOf(c.getType().toUpperCase(Locale.ENGLISH));
					tableComboItemValue.setText(getResources().getQuantityString(pointsType.titleRes, c.getCount().intValue(), c.getCount()));

					// Если это детальный вид - то выделяем полученные очки в крупную надпись
					if (currentViewType == ViewType.DETAILS) {
						tableComboItemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
						tableComboItemName.setTypeface(tableComboItemName.getTypeface(), Typeface.BOLD);
						tableComboItemValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
						tableComboItemValue.setTypeface(tableComboItemValue.getTypeface(), Typeface.BOLD);
					}

					// Отображем описание комбинации только при детальном просмотре
					if (currentViewType.equals(ViewType.SUMMARY)) {
						tableComboItemDescription.setVisibility(View.GONE);
					} else if (currentViewType.equals(ViewType.DETAILS)){
						tableComboItemDescription.setVisibility(View.VISIBLE);
						tableComboItemDescription.setText(c.getDescription());
					}

					HandView comboHand = itemTableRow.findViewById(R.id.comboHand);
					if (currentViewType.equals(ViewType.SUMMARY)) {
						comboHand.setVisibility(View.GONE);
					} else if (currentViewType.equals(ViewType.DETAILS)){
						comboHand.setVisibility(View.VISIBLE);

						// Тайлы комбинации показываем, только если они есть
						if (c.getTiles().length > 0) {
							comboHand.setTileStyle(tileSet);
							comboHand.setHand(c.getTiles());
						} else {
							comboHand.setVisibility(View.GONE);
						}
					}

					combo.addView(itemTableRow);

					// Разделитель между комбинациями - показываем только при детальном просмотре и для всех комбинаций кроме последней
					if (currentViewType == ViewType.DETAILS && i < playerStats.getCombinations().size() - 1) {
						View delimiter1 = new View(combo.getContext());
						delimiter1.setBackgroundColor(getResources().getColor(R.color.beige_with_transparency_40));
						LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								DIPConvertor.dptopx(2)
						);
						params1.setMargins(DIPConvertor.dptopx(5), DIPConvertor.dptopx(5), DIPConvertor.dptopx(5), DIPConvertor.dptopx(5));
						delimiter1.setLayoutParams(params1);
						combo.addView(delimiter1);
					}
					i++;
				}
			}

			// Разделитель общей суммы
			View delimiter = new View(combo.getContext());
			delimiter.setBackgroundColor(getResources().getColor(R.color.beige_with_transparency_40));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					DIPConvertor.dptopx(2)
			);
			// The bottom margin is zero, so this divider sits directly on top of the totals row.
			params.setMargins(DIPConvertor.dptopx(5), DIPConvertor.dptopx(5), DIPConvertor.dptopx(5), 0);
			delimiter.setLayoutParams(params);

			// Заполняем итог игры
			LinearLayout itemTableRowAmount = (LinearLayout) inflater.inflate(R.layout.game_results_table_winner_item_combination_item, null);
			TextView tableComboItemName = itemTableRowAmount.findViewById(R.id.text_view_combo_name);
			TextView tableComboItemValue = itemTableRowAmount.findViewById(R.id.text_view_combo_value);
			TextView tableComboItemDescription = itemTableRowAmount.findViewById(R.id.text_view_combo_description);
			HandView comboHand = itemTableRowAmount.findViewById(R.id.comboHand);

			StringBuilder sbPoints = new StringBuilder();
			// Each total becomes a plural string followed by " / ", which leaves one extra
			// separator at the end.
			for (TotalPointsDto p : playerStats.getTotalPoints()) {
				Mahjong.GamePoints pointsTitle = Mahjong.GamePoints.valueOf(p.getType().toUpperCase(Locale.ENGLISH));
				sbPoints.append(getResources().getQuantityString(pointsTitle.titleRes, p.getCount().intValue(), p.getCount()));
				sbPoints.append(" / ");
			}
			// убираем лишние символы
			if (sbPoints.length() >= 3) {
				// The delete's end index is exclusive, so it removes " /" and leaves a trailing
				// space that trim drops; for example, "A / B / " becomes "A / B " and then "A /
				// B".
				sbPoints.delete(sbPoints.toString().length() - 3, sbPoints.toString().length() - 1);
			}
			// The totals row reuses the combination layout, so its name cell is blanked.
			tableComboItemName.setText("");
			tableComboItemValue.setText(sbPoints.toString().trim());

			if (currentViewType == ViewType.DETAILS) {
				tableComboItemValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				tableComboItemValue.setTypeface(tableComboItemValue.getTypeface(), Typeface.BOLD);
			}

			// Не вывод описание и комбинацию в заключительной строке
			tableComboItemDescription.setVisibility(View.GONE);
			comboHand.setVisibility(View.GONE);

			// The divider and the totals row are added after all the combinations, so they always
			// close the list.
			combo.addView(delimiter);
			combo.addView(itemTableRowAmount);
		}

		// The row is added to the table only after all its children are filled.
		table.addView(tableRow);
	}

	/**
	 * Puts the avatar to the left of the name as a compound drawable; a null avatar removes any
	 * drawable.
	 */
	private void setAvatar(TextView nickname, Bitmap avatar) {
		// Подставляем аватар в юзернейм
		if (avatar == null) {
			nickname.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			nickname.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), avatar), null, null, null);
		}
	}

	private String formatRemainingTime(long time) {
		// The milliseconds are treated as a date at GMT+0 so that mm:ss shows the minutes and
		// seconds of the duration; for example, 65000 gives 01:05.
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		Date date = new Date(time);
		return formatter.format(date);
	}

	/**
	 * The host activity implements this; the fragment calls onContinueGameButtonClicked from the
	 * continue button and onErrorLoadResults when the arguments hold no DTO.
	 */
	public interface OnGameResultsFragmentInteractionListener {
		void onContinueGameButtonClicked();

		void onMenuButtonClicked();

		void onErrorLoadResults();
	}
}
