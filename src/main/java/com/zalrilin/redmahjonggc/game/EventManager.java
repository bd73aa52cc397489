package com.zalrilin.redmahjonggc.game;

import android.os.Handler;
import android.os.Looper;

import com.zalrilin.redmahjonggc.dto.ChangeHudDto;
import com.zalrilin.redmahjonggc.dto.GameDoraChangedDto;
import com.zalrilin.redmahjonggc.dto.GameEndDto;
import com.zalrilin.redmahjonggc.dto.GameMarkersDto;
import com.zalrilin.redmahjonggc.dto.GameRiichiDeclaredDto;
import com.zalrilin.redmahjonggc.dto.GameStatsDto;
import com.zalrilin.redmahjonggc.dto.GameTurnChangedDto;
import com.google.gson.Gson;
import com.zenberel.utils.Log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Events manager (singleton)
 * All Urho engine events notification should be passed through this class.
 */
public class EventManager {
	/**
	 * Listeners are iterated over a snapshot, so one may add or remove listeners during dispatch
	 * without a ConcurrentModificationException.
	 */
	private List<EventManagerListener> listeners = new CopyOnWriteArrayList<EventManagerListener>();
	/**
	 * Must stay volatile for the double-checked locking in getInstance to publish a fully
	 * constructed instance.
	 */
	private volatile static EventManager instance;

	// Event queue
	BlockingQueue<EventWrapper> eventQueue = new LinkedBlockingQueue<EventWrapper>();
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread, whichever thread
	 * posts the event.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	Runnable eventRunnable;

	private EventManager() { //make the constructor private so that this class cannot be instantiated
	}


	/**
	 * Returns the EventManager instance
	 * @implNote this implements the double-checked singleton pattern
	 * @return An EventManager instance
	 */
	public static EventManager getInstance() {
		// Reads the volatile field once on the fast path. Once the instance exists, no lock is
		// taken.
		EventManager result = instance;
		if (result != null) {
			return result;
		}

		// Re-checks under the class lock so that two racing first callers cannot create two
		// instances.
		synchronized(EventManager.class) {
			if (instance == null) {
				instance = new EventManager();
			}
			return instance;
		}
	}

	/**
	 * Registers a listener; null is ignored.
	 */
	public void addListener(EventManagerListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Unregisters a listener.
	 */
	public void removeListener(EventManagerListener listener) {
		listeners.remove(listener);
	}


	/**
	 * @param eventType event id
	 * @param eventParamsJson event params in json format
	 */
	public void postEvent(int eventType, String eventParamsJson) {
		// Cancels the pending flush before queueing. Each new event pushes delivery back, so the
		// queue is drained 100 ms after the last event in a burst. A steady stream less than 100
		// ms apart keeps postponing delivery.
		handler.removeCallbacks(eventRunnable);

		// Events queued so far stay in the queue and are delivered by the newest runnable, in
		// posting order.
		eventQueue.offer(new EventWrapper(eventType, eventParamsJson));

		// Events posted within 100ms of each other are collected in the queue
		// and delivered together on the main thread
		eventRunnable = new Runnable() {
			@Override
			public void run() {
				EventWrapper elem;
				// Drains until empty, so events offered while draining are delivered in this same
				// pass.
				while ((elem = eventQueue.poll()) != null) {
					sendEvent(elem.getEventType(), elem.getEventParamsJson());
				}
			}
		};
		handler.postDelayed(eventRunnable,100);
	}

	/**
	 *
	 * @param eventType event id
	 * @param eventParamsJson event params in json format
	 */
	private void sendEvent(int eventType, String eventParamsJson) {

		// fromVal returns null for ids with no constant, so the log prints "null". Such events
		// reach no listener.
		Log.d("[EventManager] Game[Urho] -> Client  "
				+ "Received event " + GameEvent.fromVal(eventType) + "(" + eventType + "), params=" + eventParamsJson);
		if (eventType == GameEvent.MOVE.value) {

			//MOVE event
			for (EventManagerListener listener : listeners) {
				listener.onMoveEventReceived(eventParamsJson);
			}
		} else if (eventType == GameEvent.PLAY.value) {

			//PLAY event
			for (EventManagerListener listener : listeners) {
				listener.onPlayEventReceived(eventParamsJson);
			}
		} else if (eventType == GameEvent.CHANGE_HUD.value) {

			//CHANGE_HUD event
			ChangeHudDto dto = new Gson().fromJson(eventParamsJson, ChangeHudDto.class);
			for (EventManagerListener listener : listeners) {
				// The raw JSON is passed along with the parsed dto, so listeners can read fields
				// the dto does not map.
				listener.onChangeHUDEventReceived(dto, eventParamsJson);
			}
		} else if (eventType == GameEvent.GAME_ENDED.value) {

			//GAME_ENDED event
			GameEndDto dto = new Gson().fromJson(eventParamsJson, GameEndDto.class);
			for (EventManagerListener listener : listeners) {
				listener.onGameEndedEventReceived(dto);
			}
		} else if (eventType == GameEvent.GAME_STATS_CHANGED.value) {

			//GAME_STATS_CHANGED event
			GameStatsDto dto = new Gson().fromJson(eventParamsJson, GameStatsDto.class);
			for (EventManagerListener listener : listeners) {
				listener.onGameStatsChangedEventReceived(dto);
			}
		} else if (eventType == GameEvent.GAME_TURN_CHANGED.value) {

			//GAME_TURN_CHANGED event
			GameTurnChangedDto dto = new Gson().fromJson(eventParamsJson, GameTurnChangedDto.class);
			for (EventManagerListener listener : listeners) {
				listener.onGameTurnChangedEventReceived(dto);
			}
		} else if (eventType == GameEvent.GAME_DORA_CHANGED.value) {

			//GAME_DORA_CHANGED event
			GameDoraChangedDto dto = new Gson().fromJson(eventParamsJson, GameDoraChangedDto.class);
			for (EventManagerListener listener : listeners) {
				listener.onGameDoraTilesChangedEventReceived(dto);
			}
		} else if (eventType == GameEvent.GAME_RIICHI_DECLARED.value) {
			// GAME_RIICHI_DECLARED event
			GameRiichiDeclaredDto dto = new Gson().fromJson(eventParamsJson, GameRiichiDeclaredDto.class);
			for (EventManagerListener listener : listeners) {
				listener.onGameRiichiDeclaredEventReceived(dto);
			}
		} else if (eventType == GameEvent.GAME_MARKERS.value) {
			// GAME_MARKERS event
			GameMarkersDto dto = new Gson().fromJson(eventParamsJson, GameMarkersDto.class);
			for (EventManagerListener listener : listeners) {
				listener.onGameMarkersEventReceived(dto);
			}
		} else if (eventType == GameEvent.SHOW_STATS.value) {
			// SHOW_STATS event
			for (EventManagerListener listener : listeners) {
				listener.onShowStatsEventReceived();
			}
		} else if (eventType == GameEvent.RESET_AUTOPASS.value) {
			// RESET_AUTOPASS event
			for (EventManagerListener listener : listeners) {
				listener.onResetAutopassEventReceived();
			}
		}
	}


	/**
	 * Holds one queued event until the main-thread flush delivers it.
	 */
	private class EventWrapper {
		int eventType;
		String eventParamsJson;

		public EventWrapper(int eventType, String eventParamsJson) {
			this.eventType = eventType;
			this.eventParamsJson = eventParamsJson;
		}

		public int getEventType() {
			return eventType;
		}

		public void setEventType(int eventType) {
			this.eventType = eventType;
		}

		public String getEventParamsJson() {
			return eventParamsJson;
		}

		public void setEventParamsJson(String eventParamsJson) {
			this.eventParamsJson = eventParamsJson;
		}
	}

	/**
	 * Игровые эвенты
	 */
	enum GameEvent {
		// Основные эвенты
		PLAY(1),
		/**
		 * Ids must match the numbers the engine sends. Gaps such as 9, 11 and 13 have no constant
		 * and are dropped by sendEvent.
		 */
		MOVE(2),
		CHANGE_HUD(3),

		// остальные эвенты
		GAME_ENDED(4),
		GAME_STATS_CHANGED(5),		   // Изменены характеристики игровой партии
		GAME_TURN_CHANGED(6),
		GAME_DORA_CHANGED(7),
		GAME_RIICHI_DECLARED(8),
		GAME_MARKERS(10),
		SHOW_STATS(12),
		RESET_AUTOPASS(14);


		public final int value;

		GameEvent(int value) {
			this.value = value;
		}

		/**
		 * Linear scan over the constants. Returns null when no constant has the given id, for
		 * example 9.
		 */
		public static GameEvent fromVal(int val) {
			for (int i = 0; i < GameEvent.values().length; i++) {
				GameEvent type = GameEvent.values()[i];
				if (type.value == val) {
					return type;
				}
			}
			return null;
		}

	}


	// Bottom panel action enum
	enum HUDAction {
		/**
		 * Ids are not contiguous; 5 has no constant.
		 */
		HIDE_PANELS(1),
		SHOW_PANEL(2),
		STATUS_MESSAGE(3),
		SHOW_DIALOG(4),
		HIDE_LOADING(6),
		HIDE_ALL(7);

		public final int value;

		HUDAction(int value) {
			this.value = value;
		}

	}


	/**
	 * Listener for catching events
	 */
	public interface EventManagerListener {
		//Play event
		void onPlayEventReceived(String eventParamsJson);
		//Move event
		void onMoveEventReceived(String eventParamsJson);
		//HUD change event
		void onChangeHUDEventReceived(ChangeHudDto changeHudDto, String eventParamsJson);
		// Game ended
		void onGameEndedEventReceived(GameEndDto gameEndDto);
		// GAME_STATS_CHANGED event
		void onGameStatsChangedEventReceived(GameStatsDto dto);

		// GAME_TURN_CHANGED event
		void onGameTurnChangedEventReceived(GameTurnChangedDto dto);

		// GAME_DORA_CHANGED event
		void onGameDoraTilesChangedEventReceived(GameDoraChangedDto dto);

		// GAME_RIICHI_DECLARED event
		void onGameRiichiDeclaredEventReceived(GameRiichiDeclaredDto dto);

		// GAME_MARKERS event
		void onGameMarkersEventReceived(GameMarkersDto dto);

		// SHOW STATS
		void onShowStatsEventReceived();

		// RESET AUTOPASS
		void onResetAutopassEventReceived();
	}
}
