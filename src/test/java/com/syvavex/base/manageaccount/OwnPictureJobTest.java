package com.syvavex.base.manageaccount;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static com.syvavex.base.manageaccount.AccountChangesJobTest.choosePicture;
import static com.syvavex.base.manageaccount.AccountChangesJobTest.openHub;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;

/** The user's own picture as avatar: uploaded from the account hub, it is the face the hall and the avatar screen show at the next login. */
@RunWith(StandInTestRunner.class)
public class OwnPictureJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void uploadedPictureIsTheUsersFaceAfterTheNextLogin() throws Exception {
        ApiServer.start();
        ApiServer.register("mira", "koi42");
        ApiServer.completeRegistration("mira", "Mira", "Sand");
        MainHallActivity hall = signIn("mira", "koi42");
        Activity upload = avatarScreen(openHub(hall));
        // A solid color makes the check independent of how the picture is scaled or cropped, since
        // showsRed reads only the middle pixel.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        choosePicture(upload, red);
        // Submitted straight from the avatar screen. The hub is not told, so the picture can only
        // come back from the server at the next login.
        upload.findViewById(R.id.submitButton).performClick();
        waitFor(upload::isFinishing);

        // signed out on the account screens, the app goes back to the hall before the next login
        StandInSession.signOut();
        // nextStarted checks that signing out sent the app to the hall.
        nextStarted(upload, MainHallActivity.class);
        // The hall is built from the intent the new login started, so it loads the account afresh.
        MainHallActivity again = Robolectric.buildActivity(MainHallActivity.class,
                nextStarted(logIn("mira", "koi42"), MainHallActivity.class)).setup().get();
        // The avatar arrives after login, so this polls.
        waitFor(() -> showsRed(again.findViewById(R.id.userAvatarView)));
        assertTrue(showsRed(avatarScreen(openHub(again)).findViewById(R.id.customIcon)));
    }

    /** Opens the avatar screen from the hub once the hub has the account (its avatar id). */
    private static Activity avatarScreen(ManageAccountActivity hub) throws Exception {
        waitFor(() -> hub.getUserInfo().containsKey("avatar_id"));
        withText(hub.findViewById(android.R.id.content), "Change avatar").performClick();
        return Robolectric.buildActivity(ChangeIconActivity.class, nextStarted(hub, ChangeIconActivity.class)).setup().get();
    }

    /** Whether the image view shows a picture whose middle is red (JPEG may shift it a little). */
    private static boolean showsRed(ImageView view) {
        // Anything but a bitmap counts as not red rather than throwing, so waitFor keeps polling.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        if (shown == null) return false;
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Pure red is (255, 0, 0). These margins allow for the small shifts JPEG brings.
        return Color.red(middle) > 200 && Color.green(middle) < 40 && Color.blue(middle) < 40;
    }
}
