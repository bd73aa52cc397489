package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.ChangeLoginActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.ChangeIconActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;

import standin.server.ApiServer;

/**
 * Google sign-in: the Google account's ID token opens a new account, whose user is asked for a name beside the
 * account's picture; a stock icon picked there instead becomes the account's avatar.
 */
@RunWith(StandInTestRunner.class)
public class GoogleSignInJobTest {

    @After
    public void signOut() {
        // Runs even when the test fails, so no session or user carries into the next test.
        StandInSession.signOut();
    }

    @Test
    public void googleUserIsAskedForANameBesideTheirPicture() throws Exception {
        // The API server must be up before the sign-in flow starts.
        ApiServer.start();
        Intent change = nextStarted(SocialSignInJobTest.signInWith(R.id.auth_with_gplus, SignInHubActivity.class), ChangeLoginActivity.class);
        ChangeLoginActivity screen = Robolectric.buildActivity(ChangeLoginActivity.class, change).setup().get();
        assertEquals(screen.getString(R.string.signup_note1), ((TextView) screen.findViewById(R.id.checkLoginNote)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.changeIconBlock).getVisibility());
        Bitmap photo;
        // Downloads the picture from the intent's URL to get the bitmap the screen is expected to
        // show.
        try (InputStream in = new URL(change.getStringExtra(ChangeLoginActivity.INTENT_PARAM_AVATAR_URL)).openStream()) {
            photo = BitmapFactory.decodeStream(in);
        }
        ImageView avatar = screen.findViewById(R.id.avatarImage);
        // The picture loads asynchronously, so the test waits until the view holds a bitmap whose
        // top-left pixel matches the downloaded one.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0) == photo.getPixel(0, 0));

        // a stock icon picked there instead becomes the account's avatar, which the hall shows
        screen.findViewById(R.id.changeIconButton).performClick();
        Intent pick = nextStarted(screen, ChangeIconActivity.class);
        ChangeIconActivity icons = Robolectric.buildActivity(ChangeIconActivity.class, pick).setup().get();
        icons.findViewById(R.id.imageView5).performClick();
        icons.findViewById(R.id.submitButton).performClick();
        // Robolectric does not deliver an activity result to its caller by itself, so the icon
        // screen's result code and intent are handed to the name screen here, before the name is
        // submitted.
        shadowOf(screen).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        SocialSignInJobTest.submitName(screen, "ivy", R.string.signup_note1_available);
        MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class, nextStarted(screen, MainHallActivity.class)).setup().get();
        ImageView userIcon = hall.findViewById(R.id.userAvatarView);
        // This is an identity check: the hall must hold the very bitmap that Avatar returns for
        // the big size and index 5.
        waitFor(() -> userIcon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) userIcon.getDrawable()).getBitmap() == Avatar.getAvatar(Player.AvatarSize.BIG, 5));
    }
}
