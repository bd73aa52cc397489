/*
 * Builds a game-result message and lets the user pick an app to send it with, and also handles
 * Facebook link sharing and friend invites. createSharingObject puts the text and a store URL into
 * a SharingObject. shareGameResults asks the package manager for apps that take plain-text sends,
 * wraps each one in an AppInfo (a FacebookInfo for the Facebook app's package), and shows them in
 * a dialog whose click calls that entry's share. The Facebook paths create the configured Game
 * class to read its id, then map that id through FacebookShortLink to a link and a preview image.
 * The share and invite calls do nothing when there is no current activity.
 */
package com.syvavex.base.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.zenberel.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Sharing {

  /**
   * One row in the chooser: the target's label and icon, plus a send intent built up front so a
   * click only has to start it.
   */
  private static class AppInfo {
    protected String appName;
    protected Drawable appIcon;
    protected SharingObject sharingObject;
    protected Intent intent;

    public AppInfo(ResolveInfo info, SharingObject sObject) {
      appName = info.activityInfo.loadLabel(BaseApplication.getInstance().getPackageManager()).toString();
      appIcon = info.activityInfo.loadIcon(BaseApplication.getInstance().getPackageManager());
      sharingObject = sObject;

      // The text is the message, a newline, then the URL; setPackage sends it straight to this one
      // app instead of opening the system chooser.
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, sharingObject.message + "\n" + sharingObject.url);
      intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getInstance().getResources().getString(R.string.sharing_object_title));
      intent.setPackage(info.activityInfo.packageName);
      this.intent = intent;
    }

    public void share() {
      // The activity is looked up at click time rather than kept from the dialog, and the click is
      // dropped if no activity is current.
      BaseActivity activity = BaseActivity.getCurrentActivity();
      if (activity == null) {
        return;
      }

      activity.startActivity(intent);
    }
  }

  private static class FacebookInfo extends AppInfo {

    public FacebookInfo(ResolveInfo info, SharingObject sObject) {
      super(info, sObject);
    }

    @Override
    public void share() {
      BaseActivity activity = BaseActivity.getCurrentActivity();
      if (activity == null) {
        return;
      }

      // Failures here, including a game with no link, are logged and swallowed, whereas
      // inviteFacebookFriends rethrows them.
      try {
        if (!FacebookSdk.isInitialized()) {
          FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        // A fresh instance of the configured game class is made only to read its game id.
        Game currentGame = BaseApplication.getInstance().getGameClass().newInstance();
        FacebookShortLink link = FacebookShortLink.getForGame(currentGame);
        ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(link.link))
            .setContentTitle(activity.getString(R.string.app_name))
            .setContentDescription(sharingObject.message)
            .setImageUrl(Uri.parse(link.iconUrl))
            .build();

        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.show(content);
      } catch (Exception e) {
        Log.e("Failed to share to facebook", e);
      }
    }
  }

  public static class SharingObject implements Serializable {
    private String message;
    private String url;

    public SharingObject(String message, String url) {
      this.message = message;
      this.url = url;
    }
  }

  /**
   * The message is share_won_game + game_name + share_won_game_vs + opponent name + score, e.g.
   * "(7 - 3)" when the player's colour has 7 and the reversed colour has 3; Locale.US keeps the
   * digits ASCII. The URL is the store page for this package.
   */
  public static SharingObject createSharingObject(BaseGameState state) {
    String template = BaseApplication.getInstance().getString(R.string.share_won_game) +
        BaseApplication.getInstance().getString(R.string.game_name) +
        BaseApplication.getInstance().getString(R.string.share_won_game_vs) +
        getPlayerName(state) +
        String.format(Locale.US, "(%d - %d)", state.getScore(state.getMyColor()), state.getScore(state.getMyColor().reverse()));
    String url = "http://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName();
    return new SharingObject(template, url);
  }

  /**
   * The opponent is the player on the reversed colour; an empty name is used when that seat has no
   * player.
   */
  private static String getPlayerName(BaseGameState state) {
    return state.getPlayer(state.getMyColor().reverse()) != null
        ? state.getPlayer(state.getMyColor().reverse()).getName()
        : "";
  }

  public static void shareGameResults(SharingObject sharingObject) {
    // A null object fails fast rather than building intents with a null message.
    if (sharingObject == null) {
      throw new NullPointerException("Attempted to share game results without sharing object");
    }

    BaseActivity activity = BaseActivity.getCurrentActivity();
    if (activity == null) {
      return;
    }

    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("text/plain");
    PackageManager pm = activity.getPackageManager();
    // Lists every activity that accepts a plain-text send; if that list is empty, no dialog
    // appears.
    List<ResolveInfo> activityList = pm.queryIntentActivities(emailIntent, 0);
    final List<AppInfo> sharingApps = new ArrayList<AppInfo>();
    if (!activityList.isEmpty()) {
      for (ResolveInfo info : activityList) {
        // Targets in the Facebook app's package get the SDK share dialog instead of a plain
        // intent.
        if (TextUtils.equals(info.activityInfo.packageName, "com.facebook.katana")) {
          sharingApps.add(new FacebookInfo(info, sharingObject));
        } else {
          sharingApps.add(new AppInfo(info, sharingObject));
        }
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(activity.getString(R.string.share_button_title));

      ArrayAdapter<AppInfo> adapter = new ArrayAdapter<AppInfo>(activity, R.layout.list_item_icon_label, sharingApps) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // Reuses the recycled row when one is given and inflates only otherwise.
          if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_icon_label, parent, false);
          }

          ImageView icon = convertView.findViewById(R.id.icon);
          TextView label = convertView.findViewById(R.id.label);

          final AppInfo appInfo = sharingApps.get(position);
          icon.setImageDrawable(appInfo.appIcon);
          label.setText(appInfo.appName);

          return convertView;
        }
      };

      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // which is the tapped row's position, the same index the adapter uses into sharingApps.
          sharingApps.get(which).share();
        }
      });
      builder.setCancelable(true);
      builder.create().show();
    }
  }

  /**
   * Maps a game id to the short link and preview image used for Facebook shares and invites.
   */
  public enum FacebookShortLink {
    DOMINOES(6, "https://fb.me/1726638900918051", "https://www.tableplay.example/images/facebook/dominoes/1200x627.png"),
    BACKGAMMON(5, "https://fb.me/322681448121935", "https://www.tableplay.example/images/facebook/backgammon/1200x627.png"),
    CRIBBAGE(4, "https://fb.me/504552036409780", "https://www.tableplay.example/images/facebook/cribbage/1200x627.png"),
    GINRUMMY(3, "https://fb.me/275639246146507", "https://www.tableplay.example/images/facebook/ginrummy/1200x627.png");

    public final int gameId;
    public final String link;
    public final String iconUrl;

    FacebookShortLink(int gameId, String link, String iconUrl) {
      this.gameId = gameId;
      this.link = link;
      this.iconUrl = iconUrl;
    }

    /**
     * Linear search by id: a game id of 5 yields BACKGAMMON, while an id with no entry throws.
     */
    public static FacebookShortLink getForGame(Game game) {
      for (int i = 0; i < FacebookShortLink.values().length; i++) {
        FacebookShortLink l = FacebookShortLink.values()[i];
        if (l.gameId == game.getGameId()) {
          return l;
        }
      }
      throw new RuntimeException("Cannot find facebook link for game " + game.getGameId());
    }
  }

  public static void inviteFacebookFriends() {
    BaseActivity activity = BaseActivity.getCurrentActivity();
    if (activity == null) {
      return;
    }

    if (!FacebookSdk.isInitialized()) {
      FacebookSdk.sdkInitialize(activity.getApplicationContext());
    }

    // When the invite dialog cannot be shown, the call does nothing.
    if (AppInviteDialog.canShow()) {
      try {
        Game currentGame = BaseApplication.getInstance().getGameClass().newInstance();
        FacebookShortLink link = FacebookShortLink.getForGame(currentGame);
        AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(link.link)
                .setPreviewImageUrl(link.iconUrl)
                .build();
        AppInviteDialog.show(activity, content);
      } catch (Exception e) {
        // Any failure, including an unknown game id, is rethrown unchecked to the caller.
        throw new RuntimeException("Cannot invite facebook friends", e);
      }
    }
  }
}
