package com.syvavex.base.tournament;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Загрузчик аватаров. Позволяет загрузить аватар и потом используя полученный 
 * бит мап для ускорения работы кеширует последние загруженные до 15 аватаров.
 * Загрузка включет в себя отсылку GET запроса.
 */
public enum AvatarsManager {
	INSTANCE;
	
	/**
	 * Once a 16th user's avatar is put into the cache, the least recently used one is dropped.
	 */
	private static final int MAX_AVATARS_IN_CACHE = 15;
	
	/**
	 * Активные задачи на отсылку GET запросов. Мапинг активных задач производится
	 * по идентификатору пользователя.
	 */
	private HashMap<Long, GetAvatarTask> activeTasks = new HashMap<Long, GetAvatarTask>();
	
	/**
	 * Хендлен потока UI
	 */
	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Кеш битмапов аватар, мапинг по идентификатору пользователя
	 */
	private LinkedHashMap<Long, Bitmap> avatars = new LinkedHashMap<Long, Bitmap>(MAX_AVATARS_IN_CACHE, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) {
			return size() > MAX_AVATARS_IN_CACHE;
		}
	};
	
	/**
	 * Загрузить аватар
	 * @param userId идентификатор пользователя
	 * @param listener слушатель события загрузки аватара
	 */
	public synchronized void loadAvatar(final long userId, final OnAvatarLoadedListener listener) {
		final Bitmap cachedImage = avatars.get(userId);
		if (cachedImage != null) { // уже загружен
			// Even a cache hit is delivered through the main-thread handler, so the listener never
			// runs inside this call and always runs on the UI thread.
			mainLoopHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onAvatartLoaded(userId, cachedImage);
				}
			});
		} else { // не загружен
			// проверить текущие таски
			GetAvatarTask task = activeTasks.get(userId);
			if (task != null) { // этот аватар уже скачивается
				// добавить лиснера к текущей таске
				task.addListener(listener);
			} else { //этот аватар еще не скачивается
				// создать новую таску
				task = new GetAvatarTask(userId, listener);
				// The task is registered before execute() so that a later call for the same user
				// adds its listener to it rather than starting a second download.
				activeTasks.put(userId, task);
				task.execute();
			}
		}
	}
	
	/**
	 * Колбэк, вызываемый после завершения загрузки аватара
	 * @param task таска загрузки аватара
	 */
	private synchronized void loadingComplete(GetAvatarTask task) {
		// A failed download stores null. The cache treats null as a miss, so the next loadAvatar
		// retries instead of serving a broken image.
		avatars.put(task.userId, task.avatar);
		activeTasks.remove(task.userId);
		// Runs from onPostExecute on the UI thread. Listeners get the avatar in the order they
		// were added, and get null when the download failed.
		for (OnAvatarLoadedListener listener : task.listeners) {
			listener.onAvatartLoaded(task.userId, task.avatar);
		}
	}
	
	/**
	 * Таска для загрузки аватара
	 */
	private class GetAvatarTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Listeners are added only under the manager's lock and read only in loadingComplete after
		 * the task is removed from activeTasks, so the list does not change while it is iterated.
		 */
		private ArrayList<OnAvatarLoadedListener> listeners = new ArrayList<AvatarsManager.OnAvatarLoadedListener>();
		private long userId;
		private Bitmap avatar;
		
		public GetAvatarTask(long userId, OnAvatarLoadedListener listener) {
			this.userId = userId;
			this.listeners.add(listener);
		}
		
		public void addListener(OnAvatarLoadedListener listener) {
			this.listeners.add(listener);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			String url = String.format(Locale.US, "https://www.playhub.example/cgi-bin/get_avatar.plx?uid=%d&size=6", userId);
			Bitmap avatar = null;
			try {
				final HttpResponse response = SharedHTTPClient.executeGet(url, null);
				// Only a 2xx response is decoded. Any other status, a null response or an
				// exception leaves avatar null.
				if (response != null && response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) 
					avatar = BitmapFactory.decodeStream(response.getEntity().getContent());
			} catch (Exception e) { 
				if (Log.LOG_ENABLED) {
					Log.e("Data at url " + url + " is not an image");
					e.printStackTrace();
				} 
			}
			return avatar;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			avatar = result;
			loadingComplete(this);
		}
	}
	
	public interface OnAvatarLoadedListener {
		/**
		 * Called on the UI thread. avatar may be null when loading failed.
		 */
		public void onAvatartLoaded(final long userId, Bitmap avatar);
	}
}
