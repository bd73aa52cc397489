package com.syvavex.base.manageaccount;

import static com.syvavex.base.StandInSession.next;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.ConfirmSignupActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.syvavex.base.support.ContactUsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import standin.server.ApiServer;

/**
 * The account hub, opened from the hall's avatar: the user changes the real name, the avatar and the e-mail, then verifies it;
 * until then the account may not buy tickets.
 */
@RunWith(StandInTestRunner.class)
public class AccountChangesJobTest {

    /** the hub's request for the change screen open now */
    private Intent request;

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void hubShowsEachChangeAndOffersToVerifyTheNewEmail() throws Exception {
        ApiServer.start();
        ApiServer.register("rosa", "lotus7");
        // Completing the registration gives the account the real name the hub shows.
        ApiServer.completeRegistration("rosa", "Rosa", "Lind");
        MainHallActivity hall = signIn("rosa", "lotus7");
        ManageAccountActivity hub = openHub(hall);
        // The hub loads the account asynchronously, so every check on its labels polls.
        waitFor(() -> text(hub, R.id.nameLabel).equals("Rosa Lind"));

        Activity name = change(hub, "Change name", ChangeNameActivity.class);
        ((EditText) name.findViewById(R.id.firstNameEdit)).setText("Rose");
        finish(hub, name);
        waitFor(() -> text(hub, R.id.nameLabel).equals("Rose Lind"));

        Activity icon = change(hub, "Change avatar", ChangeIconActivity.class);
        // The fifth built-in avatar. The hub must then show the very Bitmap that Avatar.getAvatar
        // returns, compared by identity.
        icon.findViewById(R.id.imageView5).performClick();
        finish(hub, icon);
        ImageView userIcon = hub.findViewById(R.id.userIcon);
        waitFor(() -> userIcon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) userIcon.getDrawable()).getBitmap() == Avatar.getAvatar(Player.AvatarSize.MEDIUM, 5));

        // a picture of the user's own, picked in the gallery, is uploaded; the avatar screen then marks the own slot
        Activity upload = change(hub, "Change avatar", ChangeIconActivity.class);
        // A 64-pixel square goes in and the hub shows 31 pixels wide, so the size check proves the
        // uploaded picture is the one shown.
        choosePicture(upload, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        finish(hub, upload);
        // the hub shows the uploaded picture, the avatar screen's 31-pixel square
        waitFor(() -> {
            Bitmap shown = ((BitmapDrawable) userIcon.getDrawable()).getBitmap();
            // A null bitmap keeps the wait going instead of failing.
            return shown != null && shown.getWidth() == 31;
        });
        // The avatar screen, opened again, marks the own-picture slot with a background.
        assertNotNull(change(hub, "Change avatar", ChangeIconActivity.class).findViewById(R.id.customIcon).getBackground());

        Activity email = change(hub, "Change email", ChangeEmailActivity.class);
        ((EditText) email.findViewById(R.id.emailEdit)).setText("rose@post.example");
        finish(hub, email);
        waitFor(() -> text(hub, R.id.emailLabel).equals("rose@post.example"));

        // the new address is unconfirmed: the hub, opened again, offers to verify it
        ManageAccountActivity again = openHub(hall);
        waitFor(() -> text(again, R.id.verifyLabel).equals("rose@post.example"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.verifyButton).getVisibility());
        again.findViewById(R.id.verifyButton).performClick();
        // nextStarted checks that the verify button starts the confirmation screen.
        nextStarted(again, ConfirmSignupActivity.class);

        // unconfirmed, the account may not buy tickets: the server's reason, with the Contact us button
        again.findViewById(R.id.buyTicketsButton).performClick();
        // A one-element array lets the lambda keep the dialog it found, because locals used in a
        // lambda must be effectively final.
        AlertDialog[] refused = new AlertDialog[1];
        // Matching on the message prefix keeps an earlier dialog from passing the wait.
        waitFor(() -> (refused[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && String.valueOf(shadowOf(refused[0]).getMessage()).startsWith("Please confirm your e-mail address"));
        // The positive button of the refusal is the Contact us button.
        Button contact = refused[0].getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(hub.getString(R.string.contact_us_title), contact.getText().toString());
        contact.performClick();
        nextStarted(again, ContactUsActivity.class);
    }

    /**
     * The hall's avatar opens the hub; the hub is built from the intent the hall started.
     */
    static ManageAccountActivity openHub(MainHallActivity hall) throws Exception {
        hall.findViewById(R.id.userAvatarView).performClick();
        return Robolectric.buildActivity(ManageAccountActivity.class, nextStarted(hall, ManageAccountActivity.class)).setup().get();
    }

    /** On the avatar screen, picks this picture in the gallery, as the user does. */
    static void choosePicture(Activity upload, Bitmap bitmap) throws Exception {
        upload.findViewById(R.id.choosePictureButton).performClick();
        Intent pick = next(upload);
        // The URI only has to match between the resolver registration and the result intent.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the screen reads back exactly these
        // pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(upload.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Answers the gallery pick with RESULT_OK and the picture's URI, as the gallery would.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private Activity change(ManageAccountActivity hub, String button, Class<? extends Activity> screen) throws Exception {
        withText(hub.findViewById(android.R.id.content), button).performClick();
        // Kept in the field because finish() must give receiveResult this same intent to pair the
        // result with its request.
        request = nextStarted(hub, screen);
        return Robolectric.buildActivity(screen, request).setup().get();
    }

    /** Submits the change screen and hands its result back to the hub, as Android does when it finishes. */
    private void finish(ManageAccountActivity hub, Activity change) throws Exception {
        change.findViewById(R.id.submitButton).performClick();
        // Submitting may wait on the server; the result code and intent are read only after the
        // screen is finishing.
        waitFor(change::isFinishing);
        // The result is handed back by hand, because the hub here never gets it from a real
        // finish.
        shadowOf(hub).receiveResult(request, shadowOf(change).getResultCode(),
                shadowOf(change).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
