/*
 * Relays mahjong game events from the base game state to listeners that implement the mahjong
 * listener interface. While the static IS_NEED_CACHE flag is set, load-game and start-button
 * events are not delivered. Instead they are queued as EventState entries, each holding an Event
 * kind and a JSON string. The string is the game description, or the start-button flag encoded
 * with Gson. loadEventsState later replays the queue in arrival order and empties it, while moves
 * and game-delay notices are always forwarded at once. A separate seat-to-points map stores scores
 * that callers set and read.
 */
package com.zalrilin.redmahjonggc.game;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameState extends BaseGameState
{
	/**
	 * Static, so it is shared by every GameState instance; while true, loadGame and
	 * onStartButtonVisibility queue their events instead of notifying listeners.
	 */
	public static boolean IS_NEED_CACHE = true;

	/**
	 * Keyed by seat number exactly as passed in; a seat that was never set reads back as null.
	 */
	private Map<Integer, Integer> pointsMap = new HashMap<Integer, Integer>();
	/**
	 * Events queued while caching is on, kept in arrival order until loadEventsState replays and
	 * removes them.
	 */
	private List<EventState> cachedEvents = new ArrayList<EventState>();


	private enum Event
	{
		START_BUTTON, GAME_PROGRESS,
	}


	/**
	 * One held notification: which listener call to make, plus its argument as a JSON string.
	 */
	private class EventState
	{
		private Event event;
		private String jsonParams;


		public Event getEvent()
		{
			return event;
		}


		public void setEvent(final Event event)
		{
			this.event = event;
		}


		public String getJsonParams()
		{
			return jsonParams;
		}


		public void setJsonParams(final String jsonParams)
		{
			this.jsonParams = jsonParams;
		}
	}


	public GameState(final BaseTable table)
	{
		super(table);
	}


	@Override
	protected boolean isContinuePressed()
	{
		return false;
	}


	@Override
	protected Color colorForSide(final TableSide side)
	{
		return null;
	}


	@Override
	protected boolean onCommandRecieved(final Command command, final TableSide side, final Object data)
	{
		return false;
	}


	@Override
	public void onStartOpenGame()
	{
		// Caching is turned back on here, so events for the newly opened game are held until
		// loadEventsState runs.
		IS_NEED_CACHE = true;
	}


	@Override
	public void onDealRecieved(final int i, final String parsed)
	{

	}


	@Override
	public void onScoresRecieved(final int i, final int[] scores)
	{

	}


	@Override
	public void onPlayerLeft(final Player leaver)
	{

	}


	@Override
	protected void onTableOptionsChanged()
	{
	}


	@Override
	protected void refreshStatusMessage()
	{

	}


	@Override
	public void onGameDelayReceived(final boolean isGameDelay)
	{
		// Listeners of the plain base type are skipped; only the mahjong listener has
		// onGameDelayReceived.
		for (final OnGameStateChangedListener listener : listeners) {
			if (listener instanceof OnGameMahjongStateChangedListener) {
				((OnGameMahjongStateChangedListener) listener).onGameDelayReceived(isGameDelay);
			}
		}
	}


	@Override
	public void loadGame(final byte numSeats,
						 final byte yourSeat,
						 final int[] customScores,
						 final String gameDescription)
	{
		// The in-progress flag is set before the caching check, so it is set even when the
		// notification itself is deferred.
		setGameInProgress(true);

		if (IS_NEED_CACHE) {
			final EventState eventState = new EventState();
			eventState.setEvent(Event.GAME_PROGRESS);
			eventState.setJsonParams(gameDescription);
			if (cachedEvents != null) {
				cachedEvents.add(eventState);
			}
		} else {
			for (final OnGameStateChangedListener listener : listeners) {
				if (listener instanceof OnGameMahjongStateChangedListener) {
					((OnGameMahjongStateChangedListener) listener).onLoadGameReceived(gameDescription);
				}
			}
		}
	}


	@Override
	public void onStartButtonVisibility(final boolean isEnabled)
	{
		if (IS_NEED_CACHE) {
			// Encodes the boolean as JSON text, for example true becomes "true", so it fits the
			// same String slot as a game description; loadEventsState decodes it back with Gson.
			final String jsonParams = new Gson().toJson(new JsonPrimitive(isEnabled));

			final EventState eventState = new EventState();
			eventState.setEvent(Event.START_BUTTON);
			eventState.setJsonParams(jsonParams);

			if (cachedEvents != null) {
				cachedEvents.add(eventState);
			}

		} else {
			for (final OnGameStateChangedListener listener : listeners) {
				if (listener instanceof OnGameMahjongStateChangedListener) {
					((OnGameMahjongStateChangedListener) listener).onStartButtonVisibility(isEnabled);
				}
			}
		}
	}


	/**
	 * Replays every queued event to the current mahjong listeners in the order it was queued. It
	 * leaves IS_NEED_CACHE unchanged, so later events keep queuing unless that flag is cleared
	 * elsewhere.
	 */
	public void loadEventsState()
	{
		// Removal is deferred to after the loop, because removing from cachedEvents inside the
		// for-each would throw ConcurrentModificationException.
		final List<EventState> alreadyLoadedEvents = new ArrayList<EventState>();
		for (final EventState event : cachedEvents) {
			switch (event.getEvent()) {
				case GAME_PROGRESS:
					for (final OnGameStateChangedListener listener : listeners) {
						if (listener instanceof OnGameMahjongStateChangedListener) {
							((OnGameMahjongStateChangedListener) listener).onLoadGameReceived(event.getJsonParams());
						}
					}
					break;
				case START_BUTTON:
					final String jsonParams = event.getJsonParams();
					// Turns the stored "true" or "false" back into a Boolean, which is unboxed
					// when passed to onStartButtonVisibility.
					final Boolean isStartButtonActive = new Gson().fromJson(jsonParams, Boolean.class);
					for (final OnGameStateChangedListener listener : listeners) {
						if (listener instanceof OnGameMahjongStateChangedListener) {
							((OnGameMahjongStateChangedListener) listener).onStartButtonVisibility(isStartButtonActive);
						}
					}
					break;
			}

			alreadyLoadedEvents.add(event);
		}
		// EventState does not override equals, so removeAll matches by identity and drops exactly
		// the entries replayed above.
		cachedEvents.removeAll(alreadyLoadedEvents);
	}


	@Override
	public void onMoveRecieved(String move)
	{
		for (final OnGameStateChangedListener listener : listeners) {
			if (listener instanceof OnGameMahjongStateChangedListener) {
				((OnGameMahjongStateChangedListener) listener).onMoveReceived(move);
			}
		}
	}


	/**
	 * Method sets points for player by he seat.
	 *
	 * @param seat   zero based number of seat.
	 * @param points exist points.
	 */
	public void setPointsForSeat(int seat, int points)
	{
		// A second call for the same seat overwrites the earlier value.
		pointsMap.put(seat, points);
	}


	/**
	 * Method return player points by seat number.
	 *
	 * @param seat the seat number.
	 * @return <code>null</code> if points will be missed.
	 */
	public Integer getPointsBySeat(int seat)
	{
		return pointsMap.get(seat);
	}
}
