/*
 * Shows a top-players ranking downloaded from a web portal in a WebView, split into three tables
 * that the user switches between with buttons. onResume checks connectivity and starts a
 * background task that fetches the page, rewrites its popup links and cuts each matching table
 * into the tables array. onPostExecute then shows the first table or an error box and dismisses
 * the progress dialog opened in onCreate. The button handlers reuse the stored tables and do not
 * download again.
 */
package com.syvavex.base.highscore;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;
import com.zenberel.utils.SharedHTTPClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class TopPlayersActivity extends BaseActivity {

    WebView webview;
    ProgressDialog progressDialog;
    Button miniTourneysButton;
    Button tourneysButton;
    Button freeGamesButon;
    /**
     * Filled by index in page order; index 0 is shown first, and the three button handlers read
     * indexes 0, 1 and 2.
     */
    String tables[] = new String[3];

    public static final int GC_GAMEID = 5;

    public static final String GC_URL_TOP_PLAYERS = "https://www.board-portal.example/cgi-bin/top_players.plx?gameid=5&partner=GC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_players_layout);

        progressDialog = SafeProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.wait));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no connection, the download is skipped for this resume; each later resume starts a
        // new download.
        if (InternetConnection.Companion.getInstant().notifyUserIfNoConnection(this))
            return;

        AsyncTask<Void, Void, Boolean> task = new DownloadPageTask();
        task.execute();
    }

    private class DownloadPageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpResponse response = SharedHTTPClient.executeGet(GC_URL_TOP_PLAYERS, null);
                // Any status other than 200 falls through to return false, which shows the error
                // box.
                if (response.getStatusLine().getStatusCode() == 200) {
                    StringBuilder html = new StringBuilder();
                    InputStream in = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, so the whole page is one string for
                        // the replacements and searches that follow.
                        html.append(line);
                    }
                    reader.close();
                    in.close();

                    String prepared;
                    prepared = html.toString();
                    // Together these two replacements strip the popup wrapper, so a link such as
                    // javascript:OpenW('page',300,40) becomes plain page, which the WebView client
                    // can open.
                    prepared = prepared.replaceAll("',300,40\\)", "");
                    prepared = prepared.replaceAll("javascript:OpenW\\('", "");

                    int tableStart = -1;

                    // Each pass searches from one past the previous table start, so each matching
                    // table tag is found once. The loop returns true when no further tag exists,
                    // including when the page has none.
                    for (int i =  0; ; i++) {
                        tableStart = prepared.indexOf("<table border=\"1\" leftmargin=\"20\" align=center>", tableStart + 1);
                        if (tableStart == -1) {
                            return true;
                        }
                        // If a table has no closing tag, substring throws and the catch turns the
                        // result into false.
                        int tableEnd = prepared.indexOf("</table>", tableStart + 1);
                        String table = prepared.substring(tableStart, tableEnd);
                        table = table.replaceAll("<BR>", "");
                        int captionStart = table.indexOf("caption");
                        // Joins the text before the first "caption" with the text from seven
                        // characters after "</caption" and drops what lies between.
                        if (captionStart > -1) {
                            tables[i] = table.substring(0, captionStart);
                            int captionEnd = table.indexOf("</caption");
                            tables[i] += table.substring(captionEnd + 7);
                        }
                        else {
                            tables[i] = table;
                        }
                    }
                }

                return false;
            }
            catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot download top players");
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                webview = TopPlayersActivity.this.findViewById(R.id.webview);
                webview.setWebViewClient(new UserProfileWebViewClient());
                // JavaScript stays off; the OpenW calls were already stripped from the links.
                webview.getSettings().setJavaScriptEnabled(false);
                webview.getSettings().setLoadWithOverviewMode(true);
                webview.getSettings().setUseWideViewPort(true);
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setBuiltInZoomControls(true);
                // The base URL lets relative links and images in the table resolve against the
                // portal.
                webview.loadDataWithBaseURL("https://www.board-portal.example/", tables[0], "text/html", "UTF-8", null);
            }
            else {
                MessageBox.show(TopPlayersActivity.this, getString(R.string.error), getString(R.string.try_again));
            }
            // Runs on both outcomes, closing the dialog opened in onCreate.
            progressDialog.dismiss();
        }
    }

    /**
     * Uses webview, which is assigned only after a successful download, so a button tapped earlier
     * does nothing.
     */
    private void showTable(int table) {
        if (webview == null)
            return;
        webview.loadDataWithBaseURL("https://www.board-portal.example/", tables[table], "text/html", "UTF-8", null);
    }

    public void showMiniTourneys(View v) {
        showTable(0);
    }

    public void showTourneys(View v) {
        showTable(1);
    }

    public void showFreeGames(View v) {
        showTable(2);
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    class UserProfileWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Followed links open inside the same WebView instead of an external browser;
            // returning true tells the WebView the load is handled.
            view.loadUrl(url);
            return true;
        }

    }
}
