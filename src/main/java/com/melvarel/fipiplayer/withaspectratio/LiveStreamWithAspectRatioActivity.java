/*
 * Loads a playlist from the server, keeps the channels whose group-title matches the category
 * passed in the intent, and plays one of them in an embedded ScalableVideoView whose width can be
 * reshaped to a stored ratio. onCreate wires the views and buttons, starts a 10-second session
 * timer and calls loadChannelList. loadChannelList fetches on a worker thread, then parses, sorts
 * and starts playback on the UI thread. Each channel change stops and removes the current player,
 * then posts the inflation of a fresh player view, its start, and a one-shot layout listener that
 * does the resize. The channels list, currentChannel, currentIndex, player and handler are shared
 * by the click handlers and lifecycle methods: onPause releases the player and onResume rebuilds
 * it from currentChannel. The category buttons and several menu items act on HomeActivityWeb's
 * WebView through its static instance and then finish this activity.
 */
package com.melvarel.fipiplayer.withaspectratio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.BaseActivity;
import com.melvarel.fipiplayer.ChannelAdapter;
import com.melvarel.fipiplayer.HomeActivityWeb;
import com.melvarel.fipiplayer.R;
import com.melvarel.fipiplayer.SessionInfo;
import com.melvarel.fipiplayer.SessionUpdater;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain fields hold the playing channel, its player view and the loaded playlist. Click handlers,
 * lifecycle callbacks and the UI half of loadChannelList read and replace them on the main thread,
 * while the session timer task touches none of them.
 */
public class LiveStreamWithAspectRatioActivity extends BaseActivity {

    /**
     * Parent of the inflated player view. It is emptied with removeAllViews before each new player
     * view is added.
     */
    RelativeLayout playersContainer;
    ImageView playerBackground;
    RecyclerView channelsView;
    RelativeLayout mainLayout;
    RelativeLayout nextCategoryButton;
    RelativeLayout prevCategoryButton;
    RelativeLayout fullscreenButton;
    ChannelAdapter channelAdapter;
    RelativeLayout playerContainer;
    RelativeLayout menuButton;
    RelativeLayout searchButton;
    TextView dateView;
    ImageView logoView;
    private final int viewMode = 1;
    TextView categoryNameView;
    LinearLayout leftPanel;
    LinearLayout rightPanel;
    View dividerView;
    /**
     * The embedded player. Each rebuild takes a fresh instance from the inflated layout. Teardowns
     * stop, reset and release it and then set it to null, so it stays null from a teardown until
     * the next posted build runs.
     */
    ScalableVideoView player;
    /**
     * The adapter reads this same list instance, which loadChannelList refills and sorts.
     */
    ArrayList<SessionInfo> channels = new ArrayList<>();
    int pendingIndex = 0;
    int retryCount = 0;
    boolean refreshing = false;
    boolean fullscreenOpen = false;
    boolean pendingRefresh = false;
    int categoryId = 0;
    /**
     * Lowercased category name from the launching intent. loadChannelList compares each entry's
     * group-title with it, ignoring case, and the value semua selects the branch that keeps every
     * group except vip and film.
     */
    String categoryName = "";
    LinearLayoutManager layoutManager;
    /**
     * Replaced by a new Handler before each player build is posted. Teardowns call
     * removeCallbacksAndMessages(null) on the old one to drop work still queued on it.
     */
    Handler handler;
    /**
     * Channel that is playing or last played. onResume and the fullscreen button read its URL. It
     * stays null until loadChannelList, a search hit or a list selection sets it.
     */
    SessionInfo currentChannel;
    /**
     * Row of currentChannel in channels, passed to focusRow after each build. It starts at 0, the
     * same value loadChannelList gives its first channel, and playChannel compares a selection
     * against it.
     */
    int currentIndex = 0;
    /**
     * One Timer per activity instance. A java.util.Timer cannot take new tasks once cancelled, so
     * the repeating task set up in onCreate ends for good at onBackPressed or onDestroy.
     */
    Timer sessionTimer = new Timer();

    /**
     * Counts non-overlapping matches of regex in text. Each Matcher.find call resumes after the
     * previous match, so the literal #EXTINF yields the number of playlist entries, which bounds
     * the parse loops. The pattern is compiled anew on every call.
     */
    public int countOccurrences(String text, String regex) {
        int count = 0;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        while (m.find()) {
            count ++;
        }
        return count;
    }

    /**
     * Called from the adapter's onChannelSelected. Tears down the current player at once, then
     * posts the build of a new player view, so the build runs as a later message on the new
     * handler's looper and not inside the click itself.
     */
    public void playChannel(int position, SessionInfo channel) {
        // A position equal to currentIndex leaves playback alone. For example, selecting row 0
        // while the first channel plays after a load is ignored.
        if (currentIndex == position) {
            return;
        }
        currentIndex = position;
        currentChannel = channel;
        final String url = currentChannel.getUrl();
        // The old player is stopped, reset and released before the reference is dropped, and only
        // then is queued work cleared. When player is null, as before the first build, the first
        // call throws, and the catch skips the rest of this block and goes on to emptying the
        // container.
        try {
            player.stop();
            player.reset();
            player.release();
            player = null;
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removes the old player view, so the container holds only the view that the posted build
        // adds.
        playersContainer.removeAllViews();
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Inflated with a null parent, so the root's layout attributes are not applied,
                // and addView below gives the root the container's default params. player is the
                // video view found inside that root.
                final View playerView = LayoutInflater.from(LiveStreamWithAspectRatioActivity.this).inflate(R.layout.video_with_aspect_ratio, null);
                player = playerView.findViewById(R.id.video);
                // Keeps the video view from taking focus, so D-pad or keyboard focus stays on the
                // channel list. setFocusedByDefault exists only from API 26, hence the version
                // check.
                player.setFocusable(false);
                player.setFocusableInTouchMode(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    player.setFocusedByDefault(false);
                }
                playersContainer.addView(playerView);
                // The view is attached before focusRow is given the shared layoutManager and the
                // row of the channel being built.
                focusRow(layoutManager, currentIndex);
                try {
                    // setDataSource, prepare and start run in that order on the handler's thread.
                    // An IOException, as for an unreachable URL, is printed, and the attached view
                    // stays in the container without playback.
                    player.setDataSource(url);
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The resize must wait for the view's real size. The listener is
                        // registered here, and requestLayout below forces a pass that reports it.
                        player.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Gets called after layout has been done but before display
                                // We can now get the final width
                                if (player.getWidth() > 0 && player.getHeight() > 0) {
                                    // Layout can report 0 before the view is measured. The
                                    // listener stays registered until a pass gives both sides a
                                    // positive size, then removes itself, so the resize runs once
                                    // per player. Before API 16 the removal method has the older
                                    // name.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        player.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        } else {
                                        player.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        }
                                        // The cast requires the video view's layout params to be
                                        // RelativeLayout params, that is, a RelativeLayout parent
                                        // in video_with_aspect_ratio.
                                        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) player.getLayoutParams();
                                        // The stored ratio is read at resize time, so a change in
                                        // settings applies to the next player built, not to one
                                        // already sized.
                                        int aspectRatioWidth = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "aspect_ratio_1", 0);
                                        int aspectRatioHeight = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "aspect_ratio_2", 0);

                                        // A stored value of 0 for either part turns the resize off
                                        // and leaves the layout params untouched. 0 is also the
                                        // default when nothing is stored. A video width of 0, as
                                        // for a stream without a picture, does the same.
                                        if (aspectRatioWidth != 0 && aspectRatioHeight != 0 && player.getVideoWidth() > 0) {
                                        int neededWidth = player.getVideoWidth();
                                        // neededHeight is the video width rescaled to the stored
                                        // ratio. With 16:9 and a 1280-pixel-wide video it is 1280
                                        // * 9 / 16 = 720. Integer division truncates.
                                        int neededHeight = (player.getVideoWidth() * aspectRatioHeight) / aspectRatioWidth;

                                        // The video width cancels out, so the result is the view
                                        // height times the stored ratio. For a 540-pixel-tall view
                                        // that is 1280 * 540 / 720 = 960.
                                        int newWidth = (neededWidth * player.getHeight()) / neededHeight;
                                        int newHeight = player.getHeight();
                                        // leftMargin centres the new width within the old view
                                        // width. A 1000-pixel-wide view and the 960 above give 500
                                        // - 480 = 20. A new width larger than the view gives a
                                        // negative margin.
                                        int leftMargin = player.getWidth() / 2 - newWidth / 2;
                                        // topMargin always comes out as 0, because newHeight is
                                        // the view height itself. Only the width and the left
                                        // margin change.
                                        int topMargin = player.getHeight() / 2 - newHeight / 2;

                                        rParams.width = newWidth;
                                        rParams.height = newHeight;
                                        rParams.leftMargin = leftMargin;
                                        rParams.topMargin = topMargin;
                                        // setLayoutParams starts another layout pass. The listener
                                        // has already removed itself, so its own change does not
                                        // resize the view again.
                                        player.setLayoutParams(rParams);
                                    }
                                }
                            }
                        });
                        // Forces a layout pass, so the listener above runs even when nothing else
                        // would lay out the new view.
                        player.requestLayout();
                    }
                });
            }
        });
    }

    /**
     * Fetches the playlist off the UI thread and parses it on the UI thread, refilling
     * channels. Each entry is expected to carry group-title, tvg-name and tvg-logo values in
     * double quotes after its #EXTINF marker, with the stream URL on the line after the
     * group-title line.
     */
    public void loadChannelList() {
        // The inherited fetch runs on a plain new Thread. Every field access, parse step and view
        // change is handed to runOnUiThread. A second call while one is pending starts another
        // thread, and its result also clears and refills channels.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = fetch(AppUtils.baseUrl + "get-channels.php");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A reload replaces the list rather than adding to it
                            channels.clear();
                            // The marker count bounds both loops, so each #EXTINF marker is
                            // visited at most once, whether its entry is kept or skipped.
                            int occurrences = countOccurrences(response, "#EXTINF");
                            AppUtils.logError("Response: " + response);
                            AppUtils.logError("Occurenses: " + occurrences);
                            // semua keeps every group except vip and film, compared trimmed and in
                            // lowercase. Any other category name keeps only entries whose group
                            // equals it.
                            if (categoryName.equalsIgnoreCase("semua")) {
                                AppUtils.logError("This line");
                                int pos = 0;
                                String name;
                                String logo;
                                for (int i = 0; i < occurrences; i ++) {
                                    AppUtils.logError("i: " + i);
                                    try {
                                        // Adding 7, the length of #EXTINF, starts the next search
                                        // just after this marker. Every key lookup below searches
                                        // from pos, so it finds the first such key after the
                                        // marker.
                                        pos = response.indexOf("#EXTINF", pos) + 7;
                                        int j, k;
                                        String groupTitle, channelUrl;
                                        // 13 is the length of group-title plus the = and the
                                        // opening quote, so j + 13 is the first character of the
                                        // value and k is the closing quote. With
                                        // group-title="News" starting at index 100, the value runs
                                        // from 113 to 117.
                                        j = response.indexOf("group-title", pos);
                                        k = response.indexOf("\"", j + 13);
                                        groupTitle = response.substring(j + 13, k);
                                        // A continue leaves pos just after this marker. The
                                        // skipped entry uses up one count, and the next iteration
                                        // finds the next marker.
                                        if (groupTitle.trim().toLowerCase().equals("vip")) {
                                            continue;
                                        }
                                        else if (groupTitle.trim().toLowerCase().equals("film")) {
                                            continue;
                                        }
                                        // tvg-name and tvg-logo are 8 characters each, so after
                                        // the = and the quote the value starts at j + 10.
                                        j = response.indexOf("tvg-name", pos);
                                        k = response.indexOf("\"", j + 10);
                                        name = response.substring(j + 10, k);
                                        j = response.indexOf("tvg-logo", pos);
                                        k = response.indexOf("\"", j + 10);
                                        logo = response.substring(j + 10, k);
                                        // The URL sits on the line after the one holding
                                        // group-title: k is the end of that line and j the start
                                        // of the next. pos moves back to the group-title index, so
                                        // the next marker search starts inside this entry's
                                        // header, past its own marker.
                                        j = response.indexOf("group-title", pos);
                                        k = response.indexOf("\n", j + 1);
                                        pos = j;
                                        j = k + 1;
                                        // The last URL line may end without a newline.
                                        k = response.indexOf("\n", j);
                                        if (k == -1) k = response.length();
                                        // trim also strips a carriage return left by CRLF line
                                        // ends, along with surrounding spaces.
                                        channelUrl = response.substring(j, k).trim();
                                        AppUtils.logError("Channel URL: " + channelUrl);
                                        SessionInfo si = new SessionInfo();
                                        si.setName(name);
                                        si.setGroup(groupTitle);
                                        si.setLogo(logo);
                                        si.setUrl(channelUrl);
                                        channels.add(si);
                                    } catch (Exception e) {
                                        // Any exception inside one entry drops only that entry,
                                        // for example substring throwing when an entry has no
                                        // closing quote. pos has already moved past the marker, so
                                        // the loop goes on with the next one.
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else {
                                AppUtils.logError("This line 2");
                                int pos = 0;
                                String name;
                                String logo;
                                for (int i = 0; i < occurrences; i ++) {
                                    try {
                                        pos = response.indexOf("#EXTINF", pos) + 7;
                                        int j, k;
                                        String groupTitle, channelUrl;
                                        j = response.indexOf("group-title", pos);
                                        k = response.indexOf("\"", j + 13);
                                        groupTitle = response.substring(j + 13, k);
                                        // An entry with an empty group-title gets the label Tidak
                                        // terdefinisi. Lowercased, that label is what a category
                                        // of that name matches.
                                        if (groupTitle.equals("")) {
                                            groupTitle = "Tidak terdefinisi";
                                        }
                                        // In this branch the stored group is lowercase, while the
                                        // "semua" branch keeps the title's own case.
                                        groupTitle = groupTitle.toLowerCase();
                                        // categoryName was lowercased in onCreate and the match
                                        // ignores case, so group News matches category news, and a
                                        // non-matching entry is skipped before its name, logo and
                                        // URL are read.
                                        if (!groupTitle.equalsIgnoreCase(categoryName)) {
                                            continue;
                                        }
                                        j = response.indexOf("tvg-name", pos);
                                        k = response.indexOf("\"", j + 10);
                                        name = response.substring(j + 10, k);
                                        j = response.indexOf("tvg-logo", pos);
                                        k = response.indexOf("\"", j + 10);
                                        logo = response.substring(j + 10, k);
                                        j = response.indexOf("group-title", pos);
                                        k = response.indexOf("\n", j + 1);
                                        pos = j;
                                        j = k + 1;
                                        // Same URL step as in the semua branch, including the
                                        // end-of-text case for a last line without a newline.
                                        k = response.indexOf("\n", j);
                                        if (k == -1) k = response.length();
                                        channelUrl = response.substring(j, k).trim();
                                        SessionInfo si = new SessionInfo();
                                        si.setName(name);
                                        si.setGroup(groupTitle);
                                        si.setLogo(logo);
                                        si.setUrl(channelUrl);
                                        channels.add(si);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The adapter reads this same list instance. The sort below rearranges
                            // that instance in place.
                            channelAdapter.notifyDataSetChanged();
                            // sort_type values match the positions in the sort dialog: 0 keeps
                            // playlist order, 1 sorts names A to Z, 2 sorts Z to A, and 1 applies
                            // when nothing is saved. String.compareTo is case-sensitive, so Zeta
                            // sorts before alpha.
                            int sort = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "sort_type", 1);
                            if (sort == 1) {
                                Collections.sort(channels, new Comparator<SessionInfo>() {
                                    @Override
                                    public int compare(SessionInfo s1, SessionInfo s2) {
                                        return s1.getName().compareTo(s2.getName());
                                    }
                                });
                            }
                            else if (sort == 2) {
                                // To sort the list in descending order

                                Collections.sort(channels, new Comparator<SessionInfo>() {
                                    @Override
                                    public int compare(SessionInfo s1, SessionInfo s2) {
                                        return s2.getName().compareTo(s1.getName());
                                    }

                                });
                            }
                            // default_player decides where playback goes. 0 plays the first
                            // channel of the sorted list in the embedded view. 1 and 2 show a
                            // dialog with a playlist URL to copy into an external app, each
                            // checking its own package ids. Any other value only shows the list.
                            int defaultPlayer = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "default_player", 0);
                            if (defaultPlayer == 0) {
                                currentIndex = 0;
                                // On an empty list, as for a category with no entries, get(0)
                                // throws before any teardown. The outer catch ends the handler,
                                // the previous player keeps running, and currentIndex is already
                                // 0.
                                currentChannel = channels.get(0);
                                final String url = currentChannel.getUrl();
                                // A reload releases the player that is playing
                                try {
                                    player.stop();
                                    player.reset();
                                    player.release();
                                    player = null;
                                    handler.removeCallbacksAndMessages(null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The rebuild below repeats playChannel's sequence but does not
                                // use its same-index check, so a reload always restarts the first
                                // channel.
                                playersContainer.removeAllViews();
                                handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final View playerView = LayoutInflater.from(LiveStreamWithAspectRatioActivity.this).inflate(R.layout.video_with_aspect_ratio, null);
                                        player = playerView.findViewById(R.id.video);
                                        player.setFocusable(false);
                                        player.setFocusableInTouchMode(false);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            player.setFocusedByDefault(false);
                                        }
                                        playersContainer.addView(playerView);
                                        focusRow(layoutManager, currentIndex);
                                        try {
                                            player.setDataSource(url);
                                            player.prepare();
                                            player.start();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                player.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        // Gets called after layout has been done but before display
                                                        // We can now get the final width
                                                        if (player.getWidth() > 0 && player.getHeight() > 0) {
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                player.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                            } else {
                                                                player.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                            }
                                                            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) player.getLayoutParams();
                                                            int aspectRatioWidth = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "aspect_ratio_1", 0);
                                                            int aspectRatioHeight = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "aspect_ratio_2", 0);

                                                            // Same resize as in playChannel. With a 4:3 setting,
                                                            // a 1920-wide video and a 720-tall view:
                                                            // neededHeight = 1920 * 3 / 4 = 1440, and newWidth =
                                                            // 1920 * 720 / 1440 = 960, which equals 720 * 4 / 3.
                                                            if (aspectRatioWidth != 0 && aspectRatioHeight != 0 && player.getVideoWidth() > 0) {
                                                                int neededWidth = player.getVideoWidth();
                                                                int neededHeight = (player.getVideoWidth() * aspectRatioHeight) / aspectRatioWidth;

                                                                int newWidth = (neededWidth * player.getHeight()) / neededHeight;
                                                                int newHeight = player.getHeight();
                                                                int leftMargin = player.getWidth() / 2 - newWidth / 2;
                                                                int topMargin = player.getHeight() / 2 - newHeight / 2;

                                                                rParams.width = newWidth;
                                                                rParams.height = newHeight;
                                                                rParams.leftMargin = leftMargin;
                                                                rParams.topMargin = topMargin;
                                                                player.setLayoutParams(rParams);
                                                            }
                                                        }
                                                    }
                                                });
                                                player.requestLayout();
                                            }
                                        });
                                    }
                                });
                            }
                            else if (defaultPlayer == 1) {
                                try {
                                    // Both external-player dialogs inflate edittext_dialog_2: the
                                    // EditText holds the playlist URL for the user to copy, and
                                    // the TextView holds the instruction.
                                    View inflate = LayoutInflater.from(LiveStreamWithAspectRatioActivity.this).inflate(R.layout.edittext_dialog_2, null);
                                    final TextView tv = inflate
                                            .findViewById(R.id.text1);
                                    EditText et = inflate
                                            .findViewById(R.id.et);
                                    et.setText("https://streams.example/iptv/channels.m3u");
                                    tv.setText("Salin dan tempel URL berikut di kotak yang tersedia di aplikasi VLC");
                                    // language 1 switches the cancel label to Cancel. Any other
                                    // value, including the default 0, keeps Batal.
                                    int language = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "language", 0);
                                    String negativeButtonText = "Batal";
                                    if (language == 1) {
                                        negativeButtonText = "Cancel";
                                    }
                                    // setCancelable(false) means back presses and outside taps do
                                    // not close the dialog; only OK or the cancel button do.
                                    AlertDialog dialog = new AlertDialog.Builder(LiveStreamWithAspectRatioActivity.this)
                                            .setView(inflate)
                                            .setTitle("")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // The package is checked at click time. If it is
                                                    // installed, its launch intent is started. Otherwise
                                                    // a second dialog offers AppUtils.openPlayStore for
                                                    // the same package.
                                                    if (AppUtils.isPackageInstalled("org.videolan.vlc", getPackageManager())) {
                                                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("org.videolan.vlc");
                                                        startActivity(launchIntent);
                                                    } else {
                                                        new AlertDialog.Builder(LiveStreamWithAspectRatioActivity.this)
                                                                .setMessage("VLC Player belum dipasang. Pasang sekarang?")
                                                                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        AppUtils.openPlayStore(LiveStreamWithAspectRatioActivity.this, "org.videolan.vlc");
                                                                    }
                                                                }).setNegativeButton("Tidak", null).create().show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(negativeButtonText, null)
                                            .setCancelable(false)
                                            .create();
                                    dialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else if (defaultPlayer == 2) {
                                try {
                                    View inflate = LayoutInflater.from(LiveStreamWithAspectRatioActivity.this).inflate(R.layout.edittext_dialog_2, null);
                                    final TextView tv = inflate
                                            .findViewById(R.id.text1);
                                    EditText et = inflate
                                            .findViewById(R.id.et);
                                    et.setText("https://streams.example/iptv/channels.m3u");
                                    tv.setText("Salin dan tempel URL berikut di kotak yang tersedia di aplikasi MX Player");
                                    int language = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "language", 0);
                                    String negativeButtonText = "Batal";
                                    if (language == 1) {
                                        negativeButtonText = "Cancel";
                                    }
                                    AlertDialog dialog = new AlertDialog.Builder(LiveStreamWithAspectRatioActivity.this)
                                            .setView(inflate)
                                            .setTitle("")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Two package ids are tried in order, and the first
                                                    // wins when both are installed. The install dialog
                                                    // offers only the first id.
                                                    if (AppUtils.isPackageInstalled("com.mxtech.videoplayer.ad", getPackageManager())) {
                                                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.mxtech.videoplayer.ad");
                                                        startActivity(launchIntent);
                                                    } else if (AppUtils.isPackageInstalled("com.mxtech.videoplayer.pro", getPackageManager())) {
                                                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.mxtech.videoplayer.pro");
                                                        startActivity(launchIntent);
                                                    } else {
                                                        new AlertDialog.Builder(LiveStreamWithAspectRatioActivity.this)
                                                                .setMessage("MX Player belum dipasang. Pasang sekarang?")
                                                                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        AppUtils.openPlayStore(LiveStreamWithAspectRatioActivity.this, "com.mxtech.videoplayer.ad");
                                                                    }
                                                                }).setNegativeButton("Tidak", null).create().show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(negativeButtonText, null)
                                            .setCancelable(false)
                                            .create();
                                    dialog.show();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // One catch covers the whole parse, sort and start, so an error there
                            // leaves channels holding whatever had been added before it.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Stops the session timer and the player and finishes, without calling the default back
     * handling. onDestroy cancels the timer again, which java.util.Timer allows.
     */
    @Override
    public void onBackPressed() {
        try {
            sessionTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            player.stop();
            player.reset();
            player.release();
            player = null;
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        playersContainer.removeAllViews();
        finish();
    }

    /**
     * Covers exits that bypass onBackPressed, such as the finish called by the category buttons
     * and the menu, so the timer thread stops with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessionTimer.cancel();
    }

    /**
     * Order here: views and adapter first, then listeners, then intent extras, then the timer, and
     * loadChannelList last. Its UI half needs categoryName, channelAdapter, layoutManager and
     * playersContainer to be set already.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_stream_with_aspect_ratio);
        playersContainer = findViewById(R.id.players);
        playerBackground = findViewById(R.id.player_bg);
        channelsView = findViewById(R.id.channels);
        mainLayout = findViewById(R.id.main_layout);
        nextCategoryButton = findViewById(R.id.next_category);
        prevCategoryButton = findViewById(R.id.prev_category);
        fullscreenButton = findViewById(R.id.fullscreen);
        // A Handler made here on the main thread is bound to the main looper. Teardowns may call
        // it before any build replaces it.
        handler = new Handler();
        layoutManager = new LinearLayoutManager(this);
        channelsView.setLayoutManager(layoutManager);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        channelsView.setItemAnimator(animator);
        // The adapter is given the channels instance itself, so loadChannelList's clear, add and
        // sort are exactly what it shows.
        channelAdapter = new ChannelAdapter(this, channels, new ChannelAdapter.OnChannelClickListener() {
            @Override
            public void onChannelSelected(int position, SessionInfo channel) {
                playChannel(position, channel);
            }

            // Opens the full-screen activity for the tapped channel with request code 1, without
            // touching currentChannel. onPause then releases the embedded player, and on return
            // onResume rebuilds currentChannel, not the maximized one.
            @Override
            public void onMaximizeClick(SessionInfo channel) {
                Intent intent = new Intent(LiveStreamWithAspectRatioActivity.this, ViewFullScreenWithAspectRatioActivity.class);
                intent.putExtra("url", channel.getUrl());
                intent.putExtra("recording", false);
                startActivityForResult(intent, 1);
            }
        });
        channelsView.setAdapter(channelAdapter);
        playerContainer = findViewById(R.id.player_container);
        menuButton = findViewById(R.id.menu);
        searchButton = findViewById(R.id.search);
        dateView = findViewById(R.id.date);
        logoView = findViewById(R.id.logo);
        categoryNameView = findViewById(R.id.category_name_2);
        leftPanel = findViewById(R.id.ll1);
        rightPanel = findViewById(R.id.ll2);
        dividerView = findViewById(R.id.view1);
        // Unlike the maximize path, this releases the embedded player itself before starting the
        // full-screen activity for currentChannel. onResume builds a new one on return.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // no channel plays yet: the playlist is loading, or the category is empty
                if (currentChannel == null) {
                    return;
                }
                try {
                    player.stop();
                    player.reset();
                    player.release();
                    player = null;
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set to null again because the try block stops at its first exception and can
                // skip its own assignment.
                player = null;
                playersContainer.removeAllViews();
                Intent intent = new Intent(LiveStreamWithAspectRatioActivity.this, ViewFullScreenWithAspectRatioActivity.class);
                intent.putExtra("url", currentChannel.getUrl());
                intent.putExtra("recording", false);
                startActivityForResult(intent, 1);
            }
        });
        // first_time defaults to true, so the notice appears on each open until OK stores false.
        // With setCancelable(false), OK is the only way to dismiss it.
        if (AppUtils.getBoolean(this, "first_time", true)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.text1)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppUtils.save(LiveStreamWithAspectRatioActivity.this, "first_time", false);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
        // Looks for a channel whose whole name equals the input, ignoring case; part of a name
        // does not match. The first match in list order plays, and empty input or no match changes
        // nothing.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View inflate = LayoutInflater.from(LiveStreamWithAspectRatioActivity.this)
                        .inflate(R.layout.edittext_dialog_3, null);
                TextView text = inflate.findViewById(R.id.text1);
                int language = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "language", 0);
                String negativeButtonText = "Batal";
                // language 0 and 1 set the prompt text. Other values leave the TextView as
                // inflated.
                if (language == 0) {
                    text.setText("Cari channel:");
                }
                else if (language == 1) {
                    text.setText("Find channel:");
                }
                final EditText et = inflate.findViewById(R.id.et);
                if (language == 1) {
                    negativeButtonText = "Cancel";
                }
                new AlertDialog.Builder(LiveStreamWithAspectRatioActivity.this)
                        .setView(inflate)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String name = et.getText().toString();
                                if (name.equals("")) {
                                    return;
                                }
                                name = name.toLowerCase();
                                try {
                                    int counter = 0;
                                    // counter follows the row of the current loop item, so
                                    // currentIndex matches the channel's position in the sorted
                                    // list.
                                    for (SessionInfo channel : channels) {
                                        if (channel.getName().equalsIgnoreCase(name)) {
                                            currentIndex = counter;
                                            currentChannel = channels.get(currentIndex);
                                            // This rebuild does not go through playChannel, so
                                            // picking the channel that is already playing restarts
                                            // it.
                                            try {
                                                player.stop();
                                                player.reset();
                                                player.release();
                                                player = null;
                                                handler.removeCallbacksAndMessages(null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            playersContainer.removeAllViews();
                                            final String url = currentChannel.getUrl();
                                            handler = new Handler();
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final View playerView = LayoutInflater.from(LiveStreamWithAspectRatioActivity.this).inflate(R.layout.video_with_aspect_ratio, null);
                                                    player = playerView.findViewById(R.id.video);
                                                    player.setFocusable(false);
                                                    player.setFocusableInTouchMode(false);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        player.setFocusedByDefault(false);
                                                    }
                                                    playersContainer.addView(playerView);
                                                    focusRow(layoutManager, currentIndex);
                                                    try {
                                                        player.setDataSource(url);
                                                        player.prepare();
                                                        player.start();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            player.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                                                                @Override
                                                                public void onGlobalLayout() {
                                                                    // Gets called after layout has been done but before display
                                                                    // We can now get the final width
                                                                    if (player.getWidth() > 0 && player.getHeight() > 0) {
                                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                            player.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                                        } else {
                                                                            player.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                                        }
                                                                        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) player.getLayoutParams();
                                                                        int aspectRatioWidth = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "aspect_ratio_1", 0);
                                                                        int aspectRatioHeight = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "aspect_ratio_2", 0);

                                                                        if (aspectRatioWidth != 0 && aspectRatioHeight != 0 && player.getVideoWidth() > 0) {
                                                                            int neededWidth = player.getVideoWidth();
                                                                            // Same resize as in playChannel. A 1:1 setting with
                                                                            // a 640-wide video in a 480-tall view gives
                                                                            // neededHeight 640 and newWidth 640 * 480 / 640 =
                                                                            // 480, a square.
                                                                            int neededHeight = (player.getVideoWidth() * aspectRatioHeight) / aspectRatioWidth;

                                                                            int newWidth = (neededWidth * player.getHeight()) / neededHeight;
                                                                            int newHeight = player.getHeight();
                                                                            int leftMargin = player.getWidth() / 2 - newWidth / 2;
                                                                            int topMargin = player.getHeight() / 2 - newHeight / 2;

                                                                            rParams.width = newWidth;
                                                                            rParams.height = newHeight;
                                                                            rParams.leftMargin = leftMargin;
                                                                            rParams.topMargin = topMargin;
                                                                            player.setLayoutParams(rParams);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            player.requestLayout();
                                                        }
                                                    });
                                                }
                                            });
                                            // Ends the loop at the first match, so later channels
                                            // with the same name are never reached.
                                            break;
                                        }
                                        counter ++;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .create()
                        .show();
            }
        });
        // Both category buttons close this activity, then call a JavaScript function in the home
        // activity's WebView through its static instance. If that instance or its WebView is null,
        // the call throws and is printed, and only the finish takes effect.
        nextCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                try {
                    HomeActivityWeb.instance.webView.loadUrl("javascript:toNextCategory()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        prevCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                try {
                    HomeActivityWeb.instance.webView.loadUrl("javascript:toPrevCategory()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // current_category defaults to 0. current_category_name must be present in the intent,
        // since it is lowercased directly.
        categoryId = getIntent().getIntExtra("current_category", 0);
        categoryName = getIntent().getStringExtra("current_category_name").toLowerCase();
        AppUtils.logError("Current category: " + categoryId);
        AppUtils.logError("Current category name: " + categoryName);
        // Shows the lowercased name with its first letter raised, so news becomes News.
        // substring(0, 1) needs a name of at least one character.
        categoryNameView.setText(categoryName.substring(0, 1).toUpperCase() + categoryName.substring(1, categoryName.length()));
        // Runs on the Timer's own thread, first at once and then every 10000 ms, until
        // onBackPressed or onDestroy cancels it.
        sessionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // postForm sends user_id, which is an empty string when none is saved. Running
                    // on the timer thread keeps the network call off the main thread. The catch
                    // matters because an exception escaping a TimerTask cancels the whole Timer.
                    postForm(AppUtils.baseUrl + "refresh-last-session.php", "user_id", AppUtils.getString(LiveStreamWithAspectRatioActivity.this, "user_id", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 10000);
        // Runs after categoryName is set, because the parse filters on it.
        loadChannelList();
    }

    /**
     * Releases the player whenever the activity leaves the foreground, for example when the
     * full-screen activity or an external app starts.
     */
    @Override
    protected void onPause() {
        try {
            player.stop();
            player.reset();
            player.release();
            player = null;
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        playersContainer.removeAllViews();
        super.onPause();
    }

    /**
     * Builds a player for currentChannel with no teardown first; the onPause before it has already
     * emptied the container. On the first resume currentChannel is still null, so getUrl throws
     * before anything is posted, and playback waits for loadChannelList.
     */
    @Override
    protected void onResume() {
        try {
            final String url = currentChannel.getUrl();
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final View playerView = LayoutInflater.from(LiveStreamWithAspectRatioActivity.this).inflate(R.layout.video_with_aspect_ratio, null);
                    player = playerView.findViewById(R.id.video);
                    player.setFocusable(false);
                    player.setFocusableInTouchMode(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        player.setFocusedByDefault(false);
                    }
                    playersContainer.addView(playerView);
                    focusRow(layoutManager, currentIndex);
                    try {
                        player.setDataSource(url);
                        player.prepare();
                        player.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            player.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Gets called after layout has been done but before display
                                    // We can now get the final width
                                    if (player.getWidth() > 0 && player.getHeight() > 0) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            player.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        } else {
                                            player.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        }
                                        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) player.getLayoutParams();
                                        int aspectRatioWidth = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "aspect_ratio_1", 0);
                                        int aspectRatioHeight = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "aspect_ratio_2", 0);

                                        // Same resize once more. A stored 0 for either ratio part
                                        // skips it, and the view keeps the params it got from
                                        // addView.
                                        if (aspectRatioWidth != 0 && aspectRatioHeight != 0 && player.getVideoWidth() > 0) {
                                            int neededWidth = player.getVideoWidth();
                                            int neededHeight = (player.getVideoWidth() * aspectRatioHeight) / aspectRatioWidth;

                                            int newWidth = (neededWidth * player.getHeight()) / neededHeight;
                                            int newHeight = player.getHeight();
                                            int leftMargin = player.getWidth() / 2 - newWidth / 2;
                                            int topMargin = player.getHeight() / 2 - newHeight / 2;

                                            rParams.width = newWidth;
                                            rParams.height = newHeight;
                                            rParams.leftMargin = leftMargin;
                                            rParams.topMargin = topMargin;
                                            player.setLayoutParams(rParams);
                                        }
                                    }
                                }
                            });
                            player.requestLayout();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Starts SessionUpdater only when its static running flag is false, since startService on a
     * service that is already running would deliver one more start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!SessionUpdater.running) {
            Intent intent = new Intent(this, SessionUpdater.class);
            startService(intent);
        }
    }

    /**
     * Stops SessionUpdater each time the activity stops being visible, including when the
     * full-screen activity covers it. onStart starts it again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Intent intent = new Intent(this, SessionUpdater.class);
        stopService(intent);
    }

    /**
     * Every item handler returns false. home, refresh_panel, settings and exit fall through to the
     * finish at the end, while refresh_channels and sort return early and keep this activity open.
     * An unknown id returns without finishing.
     */
    public void showMenu(View view) {
        PopupMenu popup = new PopupMenu(LiveStreamWithAspectRatioActivity.this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.category_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.home) {
                    try {
                        // Loads a bundled asset page in the home activity's WebView. If the
                        // instance is null, the call throws and is printed, and the finish below
                        // still runs.
                        HomeActivityWeb.instance.webView.loadUrl("file:///android_asset/iptv/index.html");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (itemId == R.id.refresh_channels) {
                    loadChannelList();
                    return false;
                }
                else if (itemId == R.id.refresh_panel) {
                    try {
                        // Finishes the current home instance, then starts a fresh one before this
                        // activity finishes.
                        HomeActivityWeb.instance.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(new Intent(LiveStreamWithAspectRatioActivity.this, HomeActivityWeb.class));
                }
                else if (itemId == R.id.sort) {
                    int language = AppUtils.getInt(LiveStreamWithAspectRatioActivity.this, "language", 0);
                    String text = "Standar";
                    if (language == 1) {
                        text = "Default";
                    }
                    new AlertDialog.Builder(LiveStreamWithAspectRatioActivity.this)
                            .setItems(new String[]{text, "A - Z", "Z - A"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The clicked position is saved as sort_type as is: 0 for the default
                            // label, 1 for A - Z, 2 for Z - A. loadChannelList then fetches again
                            // and applies it.
                            AppUtils.save(LiveStreamWithAspectRatioActivity.this, "sort_type", which);
                            loadChannelList();
                        }
                    }).create().show();
                    return false;
                } else if (itemId == R.id.settings) {
                    try {
                        HomeActivityWeb.instance.webView.loadUrl("file:///android_asset/iptv/settings.html");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (itemId == R.id.exit) {
                    // Finishes the home activity first. The shared finish below then closes this
                    // one.
                    try {
                        HomeActivityWeb.instance.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    return false;
                }
                // Reached only by home, refresh_panel, settings and exit, each of which acts on
                // the home activity first.
                finish();
                return false;
            }
        });
        popup.show();
    }
}
