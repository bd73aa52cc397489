/*
 * Routes user-facing messages to dialogs on the current activity and holds back those that cannot
 * be shown yet. postMessage shows a message at once when an activity is current, the message's
 * target class (if any) matches it, and no recent alert blocks it. Otherwise the message joins a
 * small queue, with the oldest entry dropped. The queue is drained when an activity appears,
 * through the listener registered in the constructor, and after each dismissal, so queued messages
 * surface one at a time. Message and its subclasses build the actual dialogs, and MessageBuilder
 * assembles a plain Message.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.chat.ChatObject;
import com.syvavex.base.chat.QuickPhrase;
import com.syvavex.base.chat.Smiley;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.utils.Sharing;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {
	INSTANCE;

	/**
	 * Minimum gap in milliseconds (20 s) between an alert that is still open and the next one; see
	 * presentMessageAsAlert.
	 */
	private static final long MIN_TIME_BEFORE_NEXT_ALERT = 20000;

	/**
	 * Holds at most four messages. Each add first drops the head when the size is above 3, so a
	 * size of 4 falls to 3 and returns to 4.
	 */
	private Queue<Message> delayedMessages = new LinkedList<Message>();
	private long previousAlertTime = 0;
	private boolean previousAlertActive = false;

	/**
	 * Last dialog shown, kept so onActivityDidDisappear can close it.
	 */
	private AlertDialog dialog = null;
	
	public static Messenger getInstance() {
		return Messenger.INSTANCE;
	}

	/**
	 * An enum constructor runs once, when INSTANCE is initialized, so the listener is registered
	 * once.
	 */
	Messenger() {
		BaseActivity.addOnCurrentActivityChangedListener(this);
	}
	
	public void postMessage(String title, String message) {
		postMessage(title, message, false);
	}

	public void postMessage(String title, String message, boolean withNotification) {
		// A plain message: no target activity, no options (so a single OK button), no checkbox,
		// and cancelable.
		postMessage(new Message(null, title, message, null, null, null, null, true), withNotification);
	}

	public void postMessage(Message message) {
		postMessage(message, false);
	}
	
	public void postMessage(Message message, boolean withNotification) {
		BaseActivity activity = BaseActivity.getCurrentActivity();
		if (activity != null) {
			// A message bound to another activity class is queued instead of shown here, and is
			// retried when a matching activity appears.
			if (message.targetActivity != null && !message.targetActivity.isInstance(activity)) {
				if (delayedMessages.size() > 3) {
					delayedMessages.poll();
				}
				delayedMessages.offer(message);
			} 
			else if (!presentMessageAsAlert(activity, message)) {
				if (delayedMessages.size() > 3) {
					delayedMessages.poll();
				}
				delayedMessages.offer(message);
			}
		} 
		else {
			// With no current activity, the notification is the only immediate sign of the
			// message; it is also queued for the next activity.
			if (withNotification) {
				NotificationService.setNotificationText(message.title, message.message);
			}
			if (delayedMessages.size() > 3) {
				delayedMessages.poll();
			}
			delayedMessages.offer(message);
		}
	}

	/**
	 * Returns false only when blocked by the rate limit. Every other path returns true, including
	 * when the current activity is finishing and no dialog is built, and callers treat true as
	 * consumed. Example: an alert opened at t=0 blocks a message at t=5 s, but a message at t=25 s
	 * is shown even if the first is still open.
	 */
	private boolean presentMessageAsAlert(Context context, Message message) {
		long currentTime = System.currentTimeMillis();

		if (previousAlertActive && (currentTime - previousAlertTime) < MIN_TIME_BEFORE_NEXT_ALERT) {
			Log.d("Blocking message: " + message.title);
			return false;
		} else {
			Log.d("Presenting message: " + message.title);
			if (BaseActivity.getCurrentActivity() != null && !BaseActivity.getCurrentActivity().isFinishing()) {
				dialog = message.showDialog(context);
				if (dialog != null) {
					previousAlertTime = System.currentTimeMillis();
					previousAlertActive = true;
					// Applied after showDialog, so it overrides any cancelable setting made on the
					// builder inside showDialog.
					dialog.setCancelable(message.isCancelable);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.d("Alert dismissed");
							// Clearing both fields lifts the rate limit at once, so the next
							// queued message can appear as soon as this one closes.
							previousAlertTime = 0;
							previousAlertActive = false;
							presentNextPendingMessage(BaseActivity.getCurrentActivity());
						}
					});
				} else {
					// A showDialog that returns null leaves no dialog to wait for, so the limit is
					// cleared.
					previousAlertTime = 0;
					previousAlertActive = false;
				}
			}
			return true;
		}
	}

	@Override
	public void onActivityDidAppear(AppCompatActivity activity) {
		presentNextPendingMessage(activity);
	}
	
	private void presentNextPendingMessage(Context context) {
		if (context == null) {
			return;
		}
		// Drains in order until one message is blocked; that message stays in the queue for the
		// next attempt. Messages targeted at another activity class are skipped and kept.
		Iterator<Message> iterator = delayedMessages.iterator();
		while (iterator.hasNext()) {
			Message next = iterator.next();
			if (next.targetActivity != null && !next.targetActivity.isInstance(context)) {
				continue;
			}
			if (!presentMessageAsAlert(context, next)) {
				break;
			}
			iterator.remove();
		}
	}

	@Override
	public void onActivityDidDisappear() {		
		// Dismissing fires the listener set in presentMessageAsAlert, which retries the queue with
		// whatever activity is then current; a null activity makes that a no-op. Exceptions from
		// dismiss are ignored.
		if(dialog != null)
			try{dialog.dismiss();} catch(Exception e){}
	}

	/**
	 * Options keep insertion order, which decides button placement in Message.showDialog.
	 */
	public static class MessageBuilder {
		private String message;
		private String title;
		private List<Option> options = new LinkedList<Option>();
		private String checkboxTitle;
		private CompoundButton.OnCheckedChangeListener checkboxListener;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean isCancelable = true;
		private Class<? extends Activity> targetActivity;
		

		
		public MessageBuilder setTargetActivity(Class<? extends Activity> targetActivity) {
			this.targetActivity = targetActivity;
			return this;
		}
		

		public MessageBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MessageBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public MessageBuilder addOption(String title, DialogInterface.OnClickListener listener) {
			Option option = new Option(title, listener);
			options.add(option);
			return this;
		}

		/**
		 * Only the listener decides whether the checkbox appears (see hasCheckbox), so a title
		 * with a null listener shows none.
		 */
		public MessageBuilder addCheckbox(String title, CompoundButton.OnCheckedChangeListener listener) {
			this.checkboxTitle = title;
			this.checkboxListener = listener;
			return this;
		}
		
		public MessageBuilder setCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}
		
		/**
		 * Returns void unlike the other setters, so it cannot be chained.
		 */
		public void setCancelable(boolean isCancelable) {
			this.isCancelable = isCancelable;
		}

		/**
		 * Message copies the option list, so later addOption calls do not alter messages already
		 * created.
		 */
		public Message create() {
			Message message = new Message(targetActivity, title, this.message, options, checkboxTitle,
					checkboxListener, cancelListener, isCancelable);
			return message;
		}
	}

	public static class Option {
		public final String title;
		public final DialogInterface.OnClickListener listener;

		private Option(String title, DialogInterface.OnClickListener listener) {
			this.title = title;
			this.listener = listener;
		}
	}

	public interface OnChatObjectSelectedListener {
		void onChatObjectSelected(ChatObject object);
	}

	/**
	 * Shows a grid of smiley buttons and a column of quick-phrase buttons. Picking one reports it
	 * to the listener and closes the dialog. The empty title, message and options passed to super
	 * are not used by this showDialog.
	 */
	public static class ChatObjectSelectionMessage extends Message {
		private AlertDialog dialog;
		private OnChatObjectSelectedListener onChatObjectSelectedListener;

		public ChatObjectSelectionMessage(OnChatObjectSelectedListener onChatObjectSelectedListener) {
			super(null, "", "", new LinkedList<Option>(), null, null, null, true);
			this.onChatObjectSelectedListener = onChatObjectSelectedListener;
		}

		@Override
		public AlertDialog showDialog(Context context) {


            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.chat_object_dialog, null);
            
            createSmileyButtons((LinearLayout)layout.findViewById(R.id.smileysBlock));
            createPhraseButtons((LinearLayout)layout.findViewById(R.id.phrasesBlock));
            
            builder.setView(layout);
            // Stored in the field so the click handlers can dismiss this same dialog.
            dialog = builder.create();
            dialog.show();
            
            return dialog;
		}

		/**
		 * Each row has weight sum 3 and each button has weight 1 with width 0, so up to three
		 * buttons split a row equally.
		 */
		private LinearLayout createNewSubblock(LinearLayout parent) {
			LinearLayout subblock = new LinearLayout(parent.getContext());
			subblock.setOrientation(LinearLayout.HORIZONTAL);
			subblock.setWeightSum(3);
			parent.addView(subblock, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			return subblock;
		}
		
		private void createSmileyButtons(LinearLayout parent) {
			LinearLayout subblock = createNewSubblock(parent);
			int i = 0;
			for (Smiley smiley : Smiley.values()) {
				// Starts a new row after every three smileys. For example, seven smileys give rows
				// of 3, 3 and 1, and the last button takes a third of its row.
				if (i == 3) {
					subblock = createNewSubblock(parent);
					i = 0;
				}
				Button button = new Button(parent.getContext());
				button.setText(smiley.getDisplayedString());
				button.setBackgroundResource(R.drawable.list_selector);
				button.setTag(smiley);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag set above carries the enum value, and the listener receives it
						// cast to ChatObject.
						onChatObjectSelectedListener.onChatObjectSelected((ChatObject) v.getTag());
						dialog.dismiss();
					}
				});
				button.setMinWidth(DIPConvertor.dptopx(100));
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				        DIPConvertor.dptopx(48));
				params.weight = 1;
				
				subblock.addView(button, params);
				i++;
			}
		}
		
		private void createPhraseButtons(LinearLayout parent) {
			// One full-width, 48 dp button per phrase, stacked in declaration order.
			for (QuickPhrase phrase : QuickPhrase.values()) {
				Button button = new Button(parent.getContext());
				button.setText(phrase.getDisplayedString());
				button.setBackgroundResource(R.drawable.list_selector);
				button.setTag(phrase);
				button.setTextColor(Color.WHITE);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onChatObjectSelectedListener.onChatObjectSelected((ChatObject) v.getTag());
						dialog.dismiss();
					}
				});
				parent.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(48));
			}
		}
	}

	/**
	 * Plain alert whose showDialog picks buttons or a list from the number of options.
	 * threeButtons is never set by the constructor or MessageBuilder, so it stays false unless a
	 * caller assigns it.
	 */
	public static class Message {

		public final String title;
		public final String message;
		public final List<Option> options;
		public final String checkboxTitle;
		public final CompoundButton.OnCheckedChangeListener checkboxListener;
		public final DialogInterface.OnCancelListener cancelListener;
		public final Class<? extends Activity> targetActivity;
		public boolean isCancelable;
		public boolean threeButtons;

		public Message(Class<? extends Activity> targetActivity, String title, String message, List<Option> options,
				String checkboxTitle, CompoundButton.OnCheckedChangeListener checkboxListener,
				DialogInterface.OnCancelListener cancelListener, boolean isCancelable) {
			this.targetActivity = targetActivity;
			this.title = title;
			this.message = message;
			// The copy shields the message from later changes to the caller's list. Null stays
			// null and means no options.
			if (options == null)
				this.options = null;
			else
				this.options = new ArrayList<Option>(options);
			this.checkboxListener = checkboxListener;
			this.checkboxTitle = checkboxTitle;
			this.cancelListener = cancelListener;
			this.isCancelable = isCancelable;
		}

		private boolean hasOptions() {
			return options != null && options.size() > 0;
		}

		private boolean hasCheckbox() {
			return checkboxListener != null;
		}

		public AlertDialog showDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			
			// Layout by option count: none gives one OK button. One or two map the first to
			// negative and the second to positive. Three use negative, neutral and positive only
			// when threeButtons is set. Any other case, e.g. three without the flag or four
			// options, becomes a single-choice list.
			if (!hasOptions()) {
				builder.setNegativeButton(R.string.ok, null);
			} 
			else {
				if (options.size() == 1) {
					Option first = options.get(0);
					builder.setNegativeButton(first.title, first.listener);
				} 
				else if (options.size() == 2) {
					Option first = options.get(0);
					Option second = options.get(1);
					builder.setNegativeButton(first.title, first.listener);
					builder.setPositiveButton(second.title, second.listener);
				} 
				else if (threeButtons && options.size() == 3) {
					Option first = options.get(0);
					Option second = options.get(1);
					Option third = options.get(2);
					
					builder.setNegativeButton(first.title, first.listener);
					builder.setNeutralButton(second.title, second.listener);
					builder.setPositiveButton(third.title, third.listener);
				}
				else {
					String[] _options = new String[options.size()];
					for (int i = 0; i < options.size(); i++) {
						_options[i] = options.get(i).title;
					}
					// Checked item -1 means nothing is preselected. Tapping entry `which` runs
					// that option's listener with the same index, then dismisses.
					builder.setSingleChoiceItems(_options, -1, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							options.get(which).listener.onClick(dialog, which);
							dialog.dismiss();
						}
					});
				}
			}
			
			// The builder becomes cancelable here, though presentMessageAsAlert later applies
			// isCancelable to the created dialog.
			if (cancelListener != null) {
				builder.setCancelable(true);
				builder.setOnCancelListener(cancelListener);
			}
			AlertDialog alertDialog = builder.create();
			// The checkbox becomes the dialog's custom view after create and before show.
			if (hasCheckbox()) {
				CheckBox dontShowAgain = (CheckBox) LayoutInflater.from(context).inflate(
						R.layout.alert_dialog_checkbox, null);
				dontShowAgain.setText(checkboxTitle);
				dontShowAgain.setOnCheckedChangeListener(checkboxListener);
				alertDialog.setView(dontShowAgain);
			}

			alertDialog.show();
			return alertDialog;
		}
	}
	
	/**
	 * Bound to BaseGameActivity, so when posted elsewhere it waits in the queue until a game
	 * activity appears. Its text goes into the inflated layout instead of the builder's message,
	 * and the neutral button passes sharingObject to Sharing.
	 */
	public static class TicketWinMessage extends Message {
		private Sharing.SharingObject sharingObject;
		
		public TicketWinMessage(String title, String message, Sharing.SharingObject sharingObject) {
			super(BaseGameActivity.class, title, message, new LinkedList<Option>(), null, null, null, true);
			this.sharingObject = sharingObject;
		}

		@Override
		public AlertDialog showDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(title);
			builder.setPositiveButton(context.getString(R.string.ok), null);
			
            builder.setNeutralButton("Share results", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which) {
					Sharing.shareGameResults(sharingObject);	
				}});
            
	        LayoutInflater inflater = LayoutInflater.from(context);
	        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.coin_dialog, null);
	        
	        TextView msg = layout.findViewById(R.id.messageView);
	        msg.setText(message);
	        
	        builder.setView(layout);
	        AlertDialog dialog = builder.create();     
            dialog.show();
			return dialog;
		}
	}
	
	/**
	 * Offers take, drop and view-board choices plus a pip count, and is also bound to
	 * BaseGameActivity. Each button first dismisses the dialog, then calls its listener with a
	 * null view, so listeners cannot use the view argument.
	 */
	public static class DoubleMessage extends Message {
		public final String pipCount;
		public final View.OnClickListener onDropClicledListener;
		public final View.OnClickListener onTakeClicledListener;
		public final View.OnClickListener onViewBoardClicledListener;
		
		public DoubleMessage(String title, String message, String pipCount, View.OnClickListener onTakeClicledListener, 
				View.OnClickListener onDropClicledListener, View.OnClickListener onViewBoardClicledListener) {
			super(BaseGameActivity.class, title, message, new LinkedList<Option>(), null, null, null, true);
			this.pipCount = pipCount;
			this.onTakeClicledListener = onTakeClicledListener;
			this.onDropClicledListener = onDropClicledListener;
			this.onViewBoardClicledListener = onViewBoardClicledListener;
		}

		@Override
		public AlertDialog showDialog(Context context) { 
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(title);
			
	        LayoutInflater inflater = LayoutInflater.from(context);
	        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.double_dialog, null);
	        
	        TextView msg = layout.findViewById(R.id.titleView);
	        Button takeButton = layout.findViewById(R.id.takeButton);
	        Button dropButton = layout.findViewById(R.id.dropButton);
	        Button viewBoardButton = layout.findViewById(R.id.viewBoardButton);
	        TextView pipCountView =  (TextView) layout.findViewById(R.id.pipCount);
	        
	        takeButton.getBackground().setColorFilter(0x3300FF00, PorterDuff.Mode.MULTIPLY);
	        dropButton.getBackground().setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY);
	        
	        builder.setView(layout);
	        
	        // Cancelling by back press or outside touch counts as view board. The buttons call
	        // dismiss(), which does not fire this listener, so each choice reports once.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					onViewBoardClicledListener.onClick(null);
				}
			});
	        
	        // Final so the click handlers below can capture it; they are attached after show,
	        // since the views belong to the inflated layout.
	        final AlertDialog dialog = builder.create();   
	        
            dialog.show();
	        
	        msg.setText(message);
	        takeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onTakeClicledListener.onClick(null);					
				}
			});
	        
	        dropButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onDropClicledListener.onClick(null);					
				}
			});
	        
	        viewBoardButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onViewBoardClicledListener.onClick(null);					
				}
			});
	        	        
	        pipCountView.setText(pipCount);
	        
			return dialog;
		}
	}
}
