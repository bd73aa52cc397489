/*
 * Runs one social-network login and returns its credentials to the caller. The network id arrives
 * in the soc_id extra. Once SocialManager reports its networks ready, auth runs at most once. The
 * success or error callback then sets the result (token, secret and id, or a cancel) and finishes.
 * Permission and activity results are passed on so the login flow can continue.
 */
package com.syvavex.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenberel.utils.Log;
import com.zenberel.utils.social.SocialManager;

public class SocialAuthActivity extends AppCompatActivity {
	private SocialManager socialManager;

	private int socialNetworkId;

	private boolean isAlreadyInited = false;

	public static final String PARAM_SOCIAL_ID = "soc_id";
	public static final String PARAM_TOKEN = "token";
	public static final String PARAM_TOKEN_SECRET = "secret";
	private static final int RC_PERMISSION_ACCOUNTS = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.main_back));
		// A missing extra gives 0, which matches no branch in auth, so no login is started from
		// there.
		socialNetworkId = getIntent().getIntExtra(PARAM_SOCIAL_ID, 0);

		this.socialManager = new SocialManager(this, new SocialManager.SocialManagerOnCompleteListener() {

			@Override
			public void onLoginSuccess(int socialNetworkId, String token, String tokenSecret) {
				Log.d("LoginActivity", "login success");
				Intent intent = new Intent();
				intent.putExtra(PARAM_TOKEN, token);
				intent.putExtra(PARAM_TOKEN_SECRET, tokenSecret);
				intent.putExtra(PARAM_SOCIAL_ID, socialNetworkId);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onLoginError() {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}

			@Override
			public void onNetworksInitialized() {
				// The flag keeps a repeated initialization callback from starting a second login.
				if (!isAlreadyInited) {
					isAlreadyInited = true;
					auth(socialNetworkId);
				}
			}
		});
	}

	private void auth(int socialNetworkId) {
		// Only ids 4 and 1 are handled here; each logs out of that network before starting its
		// login.
		if (socialNetworkId == 4) {
			socialManager.logoutFromNetwork(4);
			socialManager.authViaNetwork(4);
		} else if (socialNetworkId == 1) {
			socialManager.logoutFromNetwork(1);
			socialManager.authViaNetwork(1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Network 3 is started only from here, once the request with this code is granted. An
		// empty or denied result does nothing.
		if (requestCode == RC_PERMISSION_ACCOUNTS) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				socialManager.authViaNetwork(3);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Results are passed on to the fragment tagged "soc_network_tag" when one is attached.
			Fragment fb = getSupportFragmentManager().findFragmentByTag("soc_network_tag");
			if (fb != null) {
				fb.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
