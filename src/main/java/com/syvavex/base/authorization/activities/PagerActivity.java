/*
 * Lists pager messages and game challenges passed in through the intent, together in one ListView.
 * onCreate reads both lists as serializable extras and gives them to an inner adapter that
 * flattens them into rows. Messages come first, then challenges, with a section header before each
 * group only when both groups have items. Messages are built from JSON, with server timestamps
 * parsed in New York time and shown in the device's zone. Only challenge rows are clickable, and a
 * tap opens that challenge's chat.
 */
package com.syvavex.base.authorization.activities;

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
import com.syvavex.base.authorization.ChallengeCell;
import com.syvavex.base.authorization.PagerMessageCell;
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

    public static final String INTENT_PARAM_MESSAGES = "messages";
    public static final String INTENT_PARAM_CHALLENGES = "challenges";

    /**
     * Parses server timestamps: month abbreviation, day, year, 12-hour time and an AM/PM marker,
     * read with US names.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
    private static SimpleDateFormat outputFormat;

    private TextView titleView;
    private ListView listView;

    private Adapter adapter;

    private ArrayList<PagerMessage> messages;
    private ArrayList<Challenge> challenges;


    static {
        // Server times are read as New York time; outputFormat shows them in the device's zone,
        // with the app's locale string and no year.
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));

        String locale = BaseApplication.getInstance().getString(R.string.locale);
        outputFormat = new SimpleDateFormat("MMM dd h:mma", new Locale(locale));
        outputFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras must be ArrayLists and must be present, even if empty, since the adapter
        // copies them with the ArrayList constructor.
        messages = (ArrayList<PagerMessage>) getIntent().getSerializableExtra(INTENT_PARAM_MESSAGES);
        challenges = (ArrayList<Challenge>) getIntent().getSerializableExtra(INTENT_PARAM_CHALLENGES);

        setContentView(R.layout.pager_activity);
        titleView = findViewById(R.id.titleView);
        listView = findViewById(R.id.listView);

        // A missing or single-item message list gets the singular title.
        if (messages != null && messages.size() > 1) {
            titleView.setText(R.string.pager_title_multiple);
        } else {
            titleView.setText(R.string.pager_title);
        }

        adapter = new Adapter(this, messages, challenges);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only challenge rows act; getItem returns null for headers and a PagerMessage for
                // message rows.
                Object item = adapter.getItem(position);
                if (item instanceof Challenge) {
                    Challenge challenge = (Challenge) item;
                    HTTPClient httpClient = HTTPClient.getInstance();
                    String challengeUrl = String.format("https://www.games.example/cgi-bin/challenge.plx?gid=%d&chid=%s&partner=AA&a_usr=%s&a_sid=%s",
                            Game.getInstance().getGameId(), challenge.getId(), httpClient.getUser(), httpClient.getSession());
                    // The challenge id is parsed as a long, so a non-numeric id throws
                    // NumberFormatException.
                    LadderChallengeChatActivity.Companion.newInstance(view.getContext(), Long.parseLong(challenge.getId()));
                }
            }
        });
    }

    /**
     * The View argument is not used; the method just opens the contact screen.
     */
    public void showContactUs(View v) {
        Intent intent = new Intent(this, ContactUsActivity.class);
        startActivity(intent);
    }

    public void close(View v) {
        finish();
    }
    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }


    /**
     * Turns the two lists into one row sequence. With 2 messages and 1 challenge, getCount is 5
     * and the rows are: message header, two messages, challenge header, the challenge. With only
     * one group non-empty there are no headers, and the rows are just that group's items.
     */
    private class Adapter extends BaseAdapter {

        private static final int VIEW_TYPE_MESSAGE_HEADER = 0;
        private static final int VIEW_TYPE_MESSAGE_CELL = 1;
        private static final int VIEW_TYPE_CHALLENGE_HEADER = 2;
        private static final int VIEW_TYPE_CHALLENGE_CELL = 3;

        private Context context;
        private ArrayList<PagerMessage> messages;
        private List<Challenge> challenges;


        public Adapter(Context context, List<PagerMessage> messages, List<Challenge> challenges) {
            this.context = context;
            // Copies the lists so later changes to the caller's lists do not alter the rows; a
            // null list throws here.
            this.messages = new ArrayList<>(messages);
            this.challenges = new ArrayList<>(challenges);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view type decides both whether convertView can be reused and which cast is safe,
            // because the ListView only hands back recycled views of the same type.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_MESSAGE_HEADER:
                    TextView headerText = (TextView) convertView;
                    if (headerText == null) {
                        headerText = (TextView) LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
                    }
                    headerText.setText(R.string.pager_messages_section_header);
                    return headerText;

                case VIEW_TYPE_CHALLENGE_HEADER:
                    headerText = (TextView) convertView;
                    if (headerText == null) {
                        headerText = (TextView) LayoutInflater.from(context).inflate(R.layout.message_header, parent, false);
                    }
                    headerText.setText(R.string.pager_challenges_section_header);
                    return headerText;

                case VIEW_TYPE_MESSAGE_CELL:
                    PagerMessageCell messageCell = (PagerMessageCell) convertView;
                    if (messageCell == null) {
                        messageCell = (PagerMessageCell) LayoutInflater.from(context).inflate(R.layout.pager_message_cell, parent, false);
                    }
                    messageCell.setMessage((PagerMessage) getItem(position));
                    return messageCell;

                case VIEW_TYPE_CHALLENGE_CELL:
                    ChallengeCell challengeCell = (ChallengeCell) convertView;
                    if (challengeCell == null) {
                        challengeCell = (ChallengeCell) LayoutInflater.from(context).inflate(R.layout.challenge_cell, parent, false);
                    }
                    challengeCell.setChallenge((Challenge) getItem(position));
                    return challengeCell;

                default:
                    throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
            }
        }


        /**
         * Headers appear only when both sections are non-empty; a single section needs no labels.
         */
        private boolean showHeaders() {
            return messages.size() > 0 && challenges.size() > 0;
        }

        @Override
        public int getCount() {
            // Both groups are non-empty in this branch, so the result is messages + challenges +
            // 2.
            if (showHeaders()) {
                int count = 0;
                if (messages.size() > 0) {
                    count += 1 + messages.size();
                }
                if (challenges.size() > 0) {
                    count += 1 + challenges.size();
                }
                return count;
            } else {
                return messages.size() + challenges.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Walks the position through each section, and with headers on, each section's header
            // takes one slot first. Tracing 2 messages, 1 challenge, position 3: it becomes 2,
            // which is past the messages, so it drops to 0. The challenge header then takes it to
            // -1, so null is returned for that header. Position 4 instead reaches 0 and returns
            // the challenge. Header rows and positions past the end give null.
            if (messages.size() > 0) {
                if (showHeaders()) {
                    --position;
                }
                if (position >= 0 && position < messages.size()) {
                    return messages.get(position);
                } else {
                    position -= messages.size();
                }
            }
            if (challenges.size() > 0) {
                if (showHeaders()) {
                    --position;
                }
                if (position >= 0 && position < challenges.size()) {
                    return challenges.get(position);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the item, not the id.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the four VIEW_TYPE constants, since getItemViewType returns values 0
            // through 3.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // A null item is a header: position 0 is the message header when messages exist, and
            // any other null is taken as the challenge header.
            Object item = getItem(position);
            if (item == null) {
                if (messages.size() > 0 && position == 0) {
                    return VIEW_TYPE_MESSAGE_HEADER;
                }
                return VIEW_TYPE_CHALLENGE_HEADER;
            }
            if (item instanceof PagerMessage) {
                return VIEW_TYPE_MESSAGE_CELL;
            } else if (item instanceof Challenge) {
                return VIEW_TYPE_CHALLENGE_CELL;
            } else {
                throw new RuntimeException("Position " + position + " messages: " + messages.size() + " challenges: " + challenges.size());
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Only challenge rows are enabled, so headers and messages ignore taps. Because
            // areAllItemsEnabled is false, the ListView asks this method row by row.
            return getItem(position) instanceof Challenge;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

    }


    public static class PagerMessage implements Serializable {

        private static final long serialVersionUID = 1L;

        private int age;
        private String text;
        private Date timestamp;


        public PagerMessage(JSONObject jsonObject) throws JSONException {
            // Age is optional and stays 0 when absent; Message and TimeStamp are required, and a
            // missing one throws JSONException.
            if (jsonObject.has("Age")) {
                this.age = jsonObject.getInt("Age");
            }
            this.text = jsonObject.getString("Message");
            try {
                this.timestamp = dateFormat.parse(jsonObject.getString("TimeStamp"));
            } catch (ParseException e) {
                // An unparseable timestamp falls back to the time of parsing rather than failing
                // the whole message.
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

        public String formatTimestamp() {
            // Uses the shared outputFormat, so the text is in the device's time zone and the app's
            // locale.
            return outputFormat.format(timestamp);
        }

    }

    public static class Challenge implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private String issuerName;
        private int gameId;

        /**
         * All three keys are required; a missing or mistyped one throws JSONException.
         */
        public Challenge(JSONObject jsonObject) throws JSONException, ParseException {
            this.id = jsonObject.getString("ChallengeID");
            this.issuerName = jsonObject.getString("IssuerName");
            this.gameId = jsonObject.getInt("GameID");
        }

        public boolean isRelatedToCurrentGame() {
            // True only when the challenge's GameID equals the running game's id.
            return Game.getInstance().getGameId() == gameId;
        }

        public String getIssuerName() {
            return issuerName;
        }

        public String getId() {
            return id;
        }
    }

}
