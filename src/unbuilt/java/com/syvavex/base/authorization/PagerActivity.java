/*
 * Lists pager messages and ladder challenges that arrive as serialized lists in the launching
 * intent, all in one ListView. The adapter places messages first and then challenges. It adds a
 * header row before each section only when both sections are non-empty. getItem maps a row back to
 * its object and returns null for headers; the row type and clickability are derived from that
 * result. Tapping a challenge opens its chat screen by numeric id. Timestamps are parsed in
 * America/New_York and shown in the device's zone with the app's locale.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity;
import com.syvavex.base.support.ContactUsActivity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PagerActivity extends BaseActivity {
	
	/**
	 * Serializable so a list of these can travel as an intent extra. The constructor needs
	 * ChallengeID, IssuerName and GameID; getString and getInt throw JSONException when a key is
	 * absent.
	 */
	public static class Challenge implements Serializable {
		private static final long serialVersionUID = 1L;
		private String id;
		private String issuerName;
		private int gameId;
		
		public Challenge(JSONObject jsonObject) throws JSONException, ParseException {
			super();
			this.id = jsonObject.getString("ChallengeID");
			this.issuerName = jsonObject.getString("IssuerName");
			this.gameId = jsonObject.getInt("GameID");
		}

		/**
		 * Compares against the Game singleton's id at call time, not at construction.
		 */
		public boolean isRelatedToCurrentGame(){
			return Game.getInstance().getGameId()==gameId; 
		}
		
		public String getIssuerName() {
			return issuerName;
		}
		
		public String getId() {
			return id;
		}
	}
	
	public static class PagerMessage implements Serializable {
		private static final long serialVersionUID = 1L;
		private int age;
		private String text;
		private Date timestamp;
		
		/**
		 * Age is optional and stays 0 when absent. Message and TimeStamp are required, and a
		 * missing one throws JSONException.
		 */
		public PagerMessage(JSONObject jsonObject) throws JSONException {
			super();
			if (jsonObject.has("Age"))
				this.age = jsonObject.getInt("Age");
			
			this.text = jsonObject.getString("Message");
			try {
				// Only a ParseException is caught; a badly formatted timestamp is replaced by the
				// current time.
				this.timestamp = dateFormat.parse(jsonObject.getString("TimeStamp"));
			} catch (ParseException e) {
				this.timestamp = new Date();
			}
		}

		public int getAge() {
			return age;
		}

		public String getText() {
			return text;
		}

		public Date getTimestamp() {
			return timestamp;
		}
		
		/**
		 * Uses the shared output pattern, which has no year, in the device's default time zone.
		 */
		public String formatTimestamp(){
			return outputFormat.format(timestamp);
		}
	}

	public static final String INTENT_PARAM_MESSAGES = "messages";
	public static final String INTENT_PARAM_CHALLENGES = "challenges";
	
	/**
	 * Both formats are shared by every PagerMessage and created once when the class loads.
	 */
	private static SimpleDateFormat dateFormat;
	private static SimpleDateFormat outputFormat;
	
	static {
		dateFormat = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		// The static block reads the locale from the BaseApplication singleton, so that instance
		// must exist before this class is first used.
		String locale = BaseApplication.getInstance().getString(R.string.locale);
		outputFormat = new SimpleDateFormat("MMM dd h:mma", new Locale(locale));
		outputFormat.setTimeZone(TimeZone.getDefault());
	}
	   
	private ArrayList<PagerMessage> messages;
	private ArrayList<Challenge> challenges;
	
	private ListView listView;
	private TextView titleView;	
	private Adapter adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	// Either extra may be absent and come back null; the Adapter turns null into an empty
    	// list.
    	messages = (ArrayList<PagerMessage>) getIntent().getSerializableExtra(INTENT_PARAM_MESSAGES);
    	challenges = (ArrayList<Challenge>) getIntent().getSerializableExtra(INTENT_PARAM_CHALLENGES);

    	setContentView(R.layout.pager_activity);    	
    	
    	titleView = (TextView) findViewById(R.id.titleView);
    	listView = (ListView) findViewById(R.id.listView);

    	// Only the message count picks the plural title; challenges do not affect it.
    	if (messages!=null && messages.size()>1){
    		titleView.setText(R.string.pager_title_multiple);
    	}else{
    		titleView.setText(R.string.pager_title);
    	}
    	
    	adapter = new Adapter(PagerActivity.this, messages, challenges);
    	listView.setAdapter(adapter);

    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			// Header and message rows give no Challenge, so taps on them do nothing. The
    			// challenge id is parsed as a long, and a non-numeric id throws
    			// NumberFormatException.
    			Object item = adapter.getItem(position);
    			if (item instanceof Challenge){
    				Challenge challenge = (Challenge)item;
    				HTTPClient httpClient = HTTPClient.getInstance();
    				String.format(
					    	"https://www.lakeside-arena.example/cgi-bin/challenge.plx?gid=%d&chid=%s&partner=AA&a_usr=%s&a_sid=%s",
					    	Game.getInstance().getGameId(), challenge.getId(), httpClient.getUser(), httpClient.getSession());
					LadderChallengeChatActivity.Companion.newInstance(
							view.getContext(),
							Long.parseLong(challenge.getId())
					);
				}
    		}
		}); 
    }
    
    /**
     * Example with 2 messages and 1 challenge: row 0 is the message header, rows 1–2 are messages,
     * row 3 is the challenge header and row 4 is the challenge. With 0 messages and 3 challenges
     * there are no headers and rows 0–2 are challenges.
     */
    private class Adapter extends BaseAdapter {
    	/**
    	 * These values must stay in the range 0 to getViewTypeCount()−1, which ListView requires
    	 * of getItemViewType.
    	 */
    	private static final int VIEW_TYPE_MESSAGE_HEADER = 0;
    	private static final int VIEW_TYPE_MESSAGE_CELL = 1;
    	private static final int VIEW_TYPE_CHALLENGE_HEADER = 2;
    	private static final int VIEW_TYPE_CHALLENGE_CELL = 3;
    	
    	private Context context;
    	private ArrayList<PagerMessage> messages;  
		private List<Challenge> challenges;
		
		public Adapter(Context context, List<PagerMessage> messages,
				List<Challenge> challenges) {
			super();
			this.context = context;
			// Each list is copied and null becomes empty, so later changes to the caller's lists
			// do not reach the adapter.
			this.messages = messages != null ? new ArrayList<PagerMessage>(messages) : new ArrayList<PagerMessage>();
			this.challenges = challenges != null ? new ArrayList<Challenge>(challenges) : new ArrayList<Challenge>();
		}
    	
    	/**
    	 * convertView is reused when given. ListView only recycles a view of the same type, so
    	 * each cast matches the layout inflated for that case. Both headers share one layout.
    	 */
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = null;
    		int type = getItemViewType(position);
    		switch (type) {
				case VIEW_TYPE_MESSAGE_HEADER: {
					TextView textView = (TextView)convertView;
					if (textView==null){
						textView = (TextView)LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
					}
					textView.setText(R.string.pager_messages_section_header);
					view = textView;
					break;
				}
				case VIEW_TYPE_CHALLENGE_HEADER: {
					TextView textView = (TextView)convertView;
					if (textView==null){
						textView = (TextView)LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
					}
					textView.setText(R.string.pager_challenges_section_header);
					view = textView;
					break;
				}
				
				case VIEW_TYPE_CHALLENGE_CELL: {
					ChallengeCell cell = (ChallengeCell)convertView;
					if (cell==null){
						cell = (ChallengeCell)LayoutInflater.from(context).inflate(R.layout.challenge_cell, parent, false);
					}
					Challenge challenge = (Challenge)getItem(position);
					cell.setChallenge(challenge);
					view = cell;
					break;
				}
				
				case VIEW_TYPE_MESSAGE_CELL: {
					PagerMessageCell cell = (PagerMessageCell)convertView;
					if (cell==null){
						cell = (PagerMessageCell)LayoutInflater.from(context).inflate(R.layout.pager_message_cell, parent, false);
					}
					PagerMessage message = (PagerMessage)getItem(position);
					cell.setMessage(message);
					view = cell;
					break;
				}
				default:
					throw new RuntimeException("Position " + position + " messages: " + this.messages.size() + " challenges: " + this.challenges.size());
			}
    		return view;
    	}

    	private boolean showHeaders(){ 
    		return messages.size()>0 && challenges.size()>0;
    	}
    	
    	@Override
    	public int getCount() {
    		// With both sections present each gets one extra header row; for example, 2 messages
    		// and 1 challenge give (2+1)+(1+1)=5.
    		int count = 0;
    		if (showHeaders()){
    			if (messages.size()>0)
    				count += messages.size() + 1;
    			if (challenges.size()>0)
    				count += challenges.size() + 1;
    		}else{
    			count += messages.size();
    			count += challenges.size();
    		}
			return count;
    	}

    	// Header rows (shown only when both sections exist) map to null
    	@Override
    	public Object getItem(int position) {
    		// Walks each section, first stepping past its header when headers show, then
    		// subtracting the section size. Trace for row 3 with 2 messages and 1 challenge: 3→2,
    		// which is not below 2, so 2−2=0; then 0→−1, which is out of range, so null is
    		// returned for the challenge header.
    		if (messages.size()>0){
    			if (showHeaders()){
    				position--;
    			}
    			if (position>=0 && position<messages.size()){
    				return messages.get(position);
    			}
    			position -= messages.size();
    		}
			if (challenges.size()>0){
    			if (showHeaders()){
    				position--;
    			}
    			if (position>=0 && position<challenges.size()){
    				return challenges.get(position);
    			}
    			position -= challenges.size(); 
    		}
    		return null;
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		// Every row reports id 0, so ids give no stable identity.
    		return 0;
    	}
    	
    	@Override
    	public int getViewTypeCount() {
    		return 4;
    	}
    	
    	@Override
    	public int getItemViewType(int position) {
    		Object item = getItem(position);
    		// A null item at row 0 with messages present is the message header; any other null is
    		// the challenge header. This holds because headers exist only at those two spots.
    		if (item==null){
    			if (messages.size()>0 && position==0){
    				return VIEW_TYPE_MESSAGE_HEADER;
    			}else{
    				return VIEW_TYPE_CHALLENGE_HEADER;
    			}
    		}else if (item instanceof PagerMessage){
				return VIEW_TYPE_MESSAGE_CELL;
    		}else if (item instanceof Challenge){
    			return VIEW_TYPE_CHALLENGE_CELL;
    		}
    		throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
    	}

    	@Override
    	public boolean isEnabled(int position) {
    		Object item = getItem(position);
    		if (item instanceof Challenge)
    			return true;
    		return false;
    	}
    	
    	@Override
    	public boolean areAllItemsEnabled() {
    		return false;
    	}

    }
	
    /**
     * Takes a View parameter, the signature used by android:onClick handlers.
     */
    public void showContactUs(View view){
    	startActivity(new Intent(PagerActivity.this,ContactUsActivity.class));
    }
    
	public void close(View view) {
		finish();
	}
    
	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
}
