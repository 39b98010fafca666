/*
 * Shows the channels of one category beside an embedded video player and plays the selected one.
 * onCreate builds the views, then waits for the player's first nonzero layout to wire the buttons,
 * read the category from the intent, start a ten-second session refresh and call loadChannels.
 * loadChannels fetches an extended M3U playlist on a worker thread and parses it on the main
 * thread into channels. Each channel switch, search hit, full-screen return or resume discards the
 * VideoView and inflates a fresh one, which starts its stream only after it has been laid out.
 * currentIndex, currentChannel, videoView and handler are the state shared by these paths; onPause
 * tears the player down and onResume rebuilds it from currentChannel.
 */
package com.melvarel.fipiplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveStreamActivity extends BaseActivity{

    /**
     * Passed with a row index to focusRow after each player rebuild, so the list follows the
     * channel that is playing.
     */
    LinearLayoutManager layoutManager;
    ChannelAdapter channelAdapter;
    /**
     * The embedded player. It is replaced rather than reused, and it is null between a teardown
     * and the next inflate, for example while full screen is open or the activity is paused.
     */
    VideoView videoView;
    RelativeLayout menuButton, searchButton, fullscreenButton, nextCategoryButton, prevCategoryButton, playersContainer;
    LinearLayout leftPanel, rightPanel;
    RecyclerView channelList;
    TextView dateText, categoryNameText;
    RelativeLayout mainLayout, playerContainer;
    ImageView logoImage, playerBackground;
    View dividerView;
    /**
     * Main-looper handler that carries the posted stream start. Each playback start makes a new
     * one, and the teardowns clear its queue so that a start posted for an old player is dropped.
     */
    Handler handler;
    /**
     * Tags the full-screen startActivityForResult calls so that onActivityResult rebuilds the
     * player only for that return.
     */
    private final int requestCode = 1;
    int currentCategoryId, pendingCount;
    String currentCategoryName = "";
    /**
     * The list handed to the adapter in onCreate. loadChannels clears it, refills it on the main
     * thread and then calls notifyDataSetChanged.
     */
    ArrayList<SessionInfo> channels = new ArrayList<>();
    int pendingIndex = 0;
    boolean ready = false;
    boolean dialogShown = false;
    /**
     * Null until a channel is chosen or auto-played; the full-screen button and onResume both
     * check or read it.
     */
    SessionInfo currentChannel;
    boolean isFullScreen = false;
    /**
     * Position in channels of the playing channel. playChannel, the search, loadChannels and
     * onActivityResult all read or set it.
     */
    int currentIndex = 0;
    /**
     * Drives the periodic session refresh. It is cancelled in onBackPressed and onDestroy.
     */
    Timer refreshTimer = new Timer();

    /**
     * Opens the category popup anchored at view. The refresh and sort actions stay on this screen;
     * the home, settings, exit and panel-refresh actions act on the home screen and then finish
     * this one.
     */
    public void showMenu(View view){
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenuInflater().inflate(R.menu.category_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // HomeActivityWeb.instance is a static reference. If it is null or the load fails,
                // the exception is only logged and this screen still finishes.
                if(item.getItemId() == R.id.home){
                    try {
                        HomeActivityWeb.instance.webView.loadUrl("file:///android_asset/iptv/index.html");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }else if(item.getItemId() == R.id.settings){
                    try {
                        HomeActivityWeb.instance.webView.loadUrl("file:///android_asset/iptv/settings.html");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }else if(item.getItemId() == R.id.exit){
                    try {
                        HomeActivityWeb.instance.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }else if(item.getItemId() == R.id.refresh_channels){
                    loadChannels();
                }else if(item.getItemId() == R.id.refresh_panel){
                    try {
                        HomeActivityWeb.instance.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(new Intent(LiveStreamActivity.this, HomeActivityWeb.class));
                    finish();
                }else if(item.getItemId() == R.id.sort){
                    // The chosen item's index is what gets stored as sort_type: 0 keeps playlist
                    // order, 1 sorts ascending and 2 sorts descending. Only the first label
                    // depends on the language setting: value 1 gives one spelling and every other
                    // value the other.
                    String[] texts = {"Default", "A - Z", "Z - A"};
                    if(AppUtils.getInt(LiveStreamActivity.this, "language", 0) != 1){
                        texts = new String[]{"Standar", "A - Z", "Z - A"};
                    }
                    new AlertDialog.Builder(LiveStreamActivity.this).setItems(texts, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving and then reloading means the new order is applied by a full
                            // refetch and reparse, not by reordering the current list.
                            AppUtils.save(LiveStreamActivity.this, "sort_type", which);
                            loadChannels();
                        }
                    }).create().show();
                }
                // Returning false reports the click as not consumed; the chosen action has already
                // run by this point.
                return false;
            }
        });
        menu.show();
    }

    /**
     * Switches to the channel at position in channels by replacing the player view. The URL is
     * read from the channel's url field.
     */
    public void playChannel(int position, SessionInfo channel){
        // A repeat selection of the row already at currentIndex is ignored, so its running stream
        // is not restarted.
        if(currentIndex == position) {
            return;
        }
        currentIndex = position;
        currentChannel = channel;
        String playUrl = currentChannel.getUrl();
        // The old player is stopped, reset, suspended and released, in that order, and then
        // dropped. Any exception on the way, such as a player that is already null after a pause
        // or full screen, is only logged.
        try{
            videoView.stopPlayback();
            videoView.reset();
            videoView.suspend();
            videoView.release();
            videoView = null;
            // Clearing the queue drops a start that is still posted for the old player.
            handler.removeCallbacksAndMessages(null);
        }catch(Exception e){
            e.printStackTrace();
        }
        // The container is emptied before the new player goes in, so it holds at most one
        // VideoView along this path.
        playersContainer.removeAllViews();
        // A fresh VideoView is inflated with no parent and made unfocusable, so it cannot take
        // focus away from the channel rows.
        videoView = (VideoView) LayoutInflater.from(LiveStreamActivity.this).inflate(R.layout.video, null);
        videoView.setFocusable(false);
        videoView.setFocusableInTouchMode(false);
        // setFocusedByDefault exists only from API 26, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            videoView.setFocusedByDefault(false);
        }
        playersContainer.addView(videoView);
        focusRow(layoutManager, position);
        // The stream is set only after a layout pass gives the new player a nonzero width and
        // height. The listener removes itself at that point, so the start runs once.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(videoView.getWidth() > 0 && videoView.getHeight() > 0) {
                    // removeOnGlobalLayoutListener exists from API 16; older releases use the
                    // earlier method name.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }else{
                        videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // The prepared listener is set before the URI, so the stream starts as soon as
                    // the player reports it is prepared.
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoView.setOnPreparedListener(new OnPreparedListener() {
                                @Override
                                public void onPrepared() {
                                    videoView.start();
                                }
                            });
                            // playUrl was captured when playChannel ran, so a later change to
                            // currentChannel does not change what this start plays.
                            videoView.setVideoURI(Uri.parse(playUrl));
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_stream);
        playersContainer = findViewById(R.id.players);
        playerBackground = findViewById(R.id.player_bg);
        channelList = findViewById(R.id.channels);
        mainLayout = findViewById(R.id.main_layout);
        nextCategoryButton = findViewById(R.id.next_category);
        prevCategoryButton = findViewById(R.id.prev_category);
        fullscreenButton = findViewById(R.id.fullscreen);
        // A handler exists from the start, so teardowns that run before any playback still have
        // one to clear.
        handler = new Handler(Looper.getMainLooper());
        layoutManager = new LinearLayoutManager(this);
        channelList.setLayoutManager(layoutManager);
        channelList.setItemAnimator(new DefaultItemAnimator());
        // Row selection goes to playChannel. The maximize button opens full screen for that row's
        // URL, without touching currentIndex or the embedded player first.
        channelAdapter = new ChannelAdapter(this, channels, new ChannelAdapter.OnChannelClickListener() {
            @Override
            public void onChannelSelected(int position, SessionInfo channel) {
               playChannel(position, channel);
            }

            @Override
            public void onMaximizeClick(SessionInfo channel) {
                Intent intent = new Intent(LiveStreamActivity.this, ViewFullScreenActivity.class);
                intent.putExtra("url", channel.getUrl());
                intent.putExtra("recording", false);
                startActivityForResult(intent, requestCode);
            }
        });
        channelList.setAdapter(channelAdapter);
        playerContainer = findViewById(R.id.player_container);
        menuButton = findViewById(R.id.menu);
        searchButton = findViewById(R.id.search);
        dateText = findViewById(R.id.date);
        logoImage = findViewById(R.id.logo);
        categoryNameText = findViewById(R.id.category_name_2);
        leftPanel = findViewById(R.id.ll1);
        rightPanel = findViewById(R.id.ll2);
        dividerView = findViewById(R.id.view1);
        // The first player is built the same way but gets no URI here; loadChannels gives it the
        // first channel later.
        videoView = (VideoView) LayoutInflater.from(LiveStreamActivity.this).inflate(R.layout.video, null);
        videoView.setFocusable(false);
        videoView.setFocusableInTouchMode(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            videoView.setFocusedByDefault(false);
        }
        playersContainer.addView(videoView);
        // Everything else in setup waits for this player's first nonzero layout: the button
        // listeners, the first-run notice, the category header, the refresh timer and the first
        // loadChannels.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(videoView.getWidth() > 0 && videoView.getHeight() > 0) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }else{
                        videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Full screen releases the embedded player before opening the other screen for
                    // currentChannel. videoView stays null until onActivityResult or onResume
                    // builds a new one.
                    fullscreenButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // no channel plays yet: the playlist is loading, or the category is empty
                            if(currentChannel == null){
                                return;
                            }
                            try{
                                videoView.stopPlayback();
                                videoView.reset();
                                videoView.suspend();
                                videoView.release();
                                videoView = null;
                                handler.removeCallbacksAndMessages(null);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // Set again here because the teardown can throw before it reaches its
                            // own null assignment.
                            videoView = null;
                            playersContainer.removeAllViews();
                            Intent intent = new Intent(LiveStreamActivity.this, ViewFullScreenActivity.class);
                            intent.putExtra("url", currentChannel.getUrl());
                            intent.putExtra("recording", false);
                            startActivityForResult(intent, requestCode);
                        }
                    });
                    // The notice shows while first_time is unset or true. It cannot be cancelled,
                    // and only pressing OK stores false, so it appears again on later visits until
                    // OK is pressed.
                    if(AppUtils.getBoolean(LiveStreamActivity.this, "first_time", true)){
                        new AlertDialog.Builder(LiveStreamActivity.this).setMessage(R.string.text1)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.save(LiveStreamActivity.this, "first_time", false);
                                    }
                                }).setCancelable(false).create().show();
                    }
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View view = LayoutInflater.from(LiveStreamActivity.this).inflate(R.layout.edittext_dialog_3, null);
                            TextView textView = view.findViewById(R.id.text1);
                            int lang = AppUtils.getInt(LiveStreamActivity.this, "language", 0);
                            // Language 0 and 1 each set the prompt; any other value leaves the
                            // layout's own text. Only language 1 changes the cancel label.
                            if(lang == 0){ // indonesian
                                textView.setText("Cari channel:");
                            }else if(lang == 1){ // english
                                textView.setText("Find channel:");
                            }
                            EditText et = view.findViewById(R.id.et);
                            String text = "Batal";
                            if(lang == 1){
                                text = "Cancel";
                            }
                            new AlertDialog.Builder(LiveStreamActivity.this).
                                    setView(view).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String query = et.getText().toString();
                                    // An empty query closes the dialog and leaves playback
                                    // unchanged.
                                    if(query.equals("")){
                                        return;
                                    }
                                    query = query.toLowerCase();
                                    try{
                                        int i = 0;
                                        // The search picks the first channel whose whole name
                                        // equals the query, ignoring case; a partial name matches
                                        // nothing. The steps that follow repeat playChannel
                                        // without its same-index check, so searching for the
                                        // playing channel restarts it.
                                        for(SessionInfo channel : channels){
                                            if(channel.getName().equalsIgnoreCase(query)){
                                                currentIndex = i;
                                                currentChannel = channels.get(i);
                                                try{
                                                    videoView.stopPlayback();
                                                    videoView.reset();
                                                    videoView.suspend();
                                                    videoView.release();
                                                    videoView = null;
                                                    handler.removeCallbacksAndMessages(null);
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                                playersContainer.removeAllViews();
                                                final String playUrl = currentChannel.getUrl();
                                                videoView = (VideoView) LayoutInflater.from(LiveStreamActivity.this).inflate(R.layout.video, null);
                                                videoView.setFocusable(false);
                                                videoView.setFocusableInTouchMode(false);
                                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                    videoView.setFocusedByDefault(false);
                                                }
                                                playersContainer.addView(videoView);
                                                focusRow(layoutManager, currentIndex);
                                                videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        if(videoView.getWidth() > 0 && videoView.getHeight() > 0) {
                                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                            }else{
                                                                videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                            }
                                                            handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    videoView.setOnPreparedListener(new OnPreparedListener() {
                                                                        @Override
                                                                        public void onPrepared() {
                                                                            videoView.start();
                                                                        }
                                                                    });
                                                                    videoView.setVideoURI(Uri.parse(playUrl));
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                                // Only the first match is played; later channels
                                                // with the same name are never reached.
                                                break;
                                            }
                                            // i counts positions in channels, so on a match it
                                            // equals that channel's index.
                                            i++;
                                        }

                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton(text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                        }
                    });

                    // This screen finishes, and the category change is left to the home web view's
                    // toNextCategory function. A missing home instance is only logged.
                    nextCategoryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            try {
                                HomeActivityWeb.instance.webView.loadUrl("javascript:toNextCategory()");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Mirrors the next-category button, calling toPrevCategory instead.
                    prevCategoryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            try {
                                HomeActivityWeb.instance.webView.loadUrl("javascript:toPrevCategory()");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Defaults to 0 when the extra is absent; in this class it is only logged.
                    currentCategoryId = getIntent().getIntExtra("current_category", 0);
                    // Lowercased so that both branches in loadChannels compare against a lowercase
                    // value.
                    currentCategoryName = getIntent().getStringExtra("current_category_name").toLowerCase();
                    AppUtils.logError("Current category: "+currentCategoryId);
                    AppUtils.logError("Current category name: "+currentCategoryName);
                    // The header shows the name with its first letter raised, for example news
                    // becomes News.
                    categoryNameText.setText(currentCategoryName.substring(0,1).toUpperCase() + currentCategoryName.substring(1,currentCategoryName.length()));

                    // The first run is immediate (delay 0), and later runs follow every 10000 ms
                    // on the Timer's own thread, not the main thread. Each run posts the stored
                    // user_id, or an empty string if none is saved. Exceptions are caught, so
                    // later runs still happen.
                    refreshTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            try{
                                postForm(AppUtils.baseUrl+"refresh-last-session.php", "user_id", AppUtils.getString(LiveStreamActivity.this, "user_id", ""));
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, 0,10000);
                    // The first load runs only after the category name is set, because the parser
                    // filters by it.
                    loadChannels();
                }
            }
        });
    }

    /**
     * Fetches the playlist off the main thread, then on the main thread rebuilds channels,
     * notifies the adapter, sorts and starts playback according to default_player. The menu
     * refresh and the sort choice both come back through here.
     */
    public void loadChannels(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the response is handed to the main thread, and
                // channels is only touched there.
                final String response = fetch(AppUtils.baseUrl+"get-channels.php");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int i = 0;
                            int pos = 0;
                            // A reload replaces the list rather than adding to it
                            channels.clear();
                            // The number of #EXTINF markers bounds the loop. Each pass handles one
                            // entry, and skipped or failed entries still use up a pass.
                            int occurrences = countMatches(response, "#EXTINF");
                            AppUtils.logError("Response: "+response);
                            AppUtils.logError("Occurenses: "+occurrences);
                            // For the category semua, every entry is kept except those whose
                            // trimmed group-title is vip or film, in any case. Other categories
                            // keep only entries whose group-title matches the category name.
                            if(currentCategoryName.equalsIgnoreCase("semua")) {
                                AppUtils.logError("This line");
                                for (i = 0; i < occurrences; i++) {
                                    AppUtils.logError("i: "+i);
                                    try {
                                        // pos moves past the 7 characters of #EXTINF. group-title,
                                        // tvg-name and tvg-logo are then searched forward from
                                        // that point.
                                        pos = response.indexOf("#EXTINF", pos);
                                        pos += 7;
                                        int gIndex = response.indexOf("group-title", pos);
                                        // Adding 13 skips the 11 letters of group-title plus the
                                        // equals sign and the opening quote. So for
                                        // group-title="News", gIndex lands on N, and the value
                                        // runs to the next quote, giving News.
                                        gIndex += 13;
                                        final String groupTitle = response.substring(gIndex, response.indexOf("\"", gIndex));
                                        // A skipped entry leaves pos just past its own #EXTINF
                                        // marker, so the next pass finds the following marker.
                                        if(groupTitle.trim().toLowerCase().equals("vip")){
                                            continue;
                                        }
                                        if(groupTitle.trim().toLowerCase().equals("film")){
                                            continue;
                                        }
                                        int nIndex = response.indexOf("tvg-name", pos);
                                        // Adding 10 skips tvg-name plus =" (8 + 2). tvg-logo below
                                        // uses the same width.
                                        nIndex += 10;
                                        final String name = response.substring(nIndex, response.indexOf("\"", nIndex));
                                        int iIndex = response.indexOf("tvg-logo", pos);
                                        iIndex += 10;
                                        final String image = response.substring(iIndex, response.indexOf("\"", iIndex));
                                        // The group-title position found again here anchors both
                                        // the stream line and the start of the next search.
                                        int uIndex = response.indexOf("group-title", pos);
                                        try {
                                            // The stream address is the whole line after the line
                                            // holding group-title, trimmed so that a trailing
                                            // carriage return is dropped. The last line may end
                                            // without a newline.
                                            pos = response.indexOf("\n", uIndex);
                                            pos += 1;
                                            int posEnd = response.indexOf("\n", pos);
                                            if(posEnd == -1) posEnd = response.length();
                                            String url = response.substring(pos, posEnd).trim();
                                            AppUtils.logError("Channel URL: "+url);
                                            SessionInfo channel = new SessionInfo();
                                            channel.setName(name);
                                            channel.setGroup(groupTitle);
                                            channel.setLogo(image);
                                            channel.setUrl(url);
                                            channels.add(channel);
                                        } finally {
                                            // the next entry is searched from this entry's group-title
                                            pos = uIndex;
                                        }
                                    } catch (Exception e) {
                                        // A malformed entry is logged and skipped, and the loop
                                        // carries on with the next marker. For example, with no
                                        // closing quote indexOf returns -1 and substring throws.
                                        e.printStackTrace();
                                    }
                                }
                            }else{
                                AppUtils.logError("This line 2");
                                for (i = 0; i < occurrences; i++) {
                                    try {
                                        pos = response.indexOf("#EXTINF", pos);
                                        pos += 7;
                                        int gIndex = response.indexOf("group-title", pos);
                                        gIndex += 13;
                                        String groupTitle = response.substring(gIndex, response.indexOf("\"", gIndex));
                                        // An empty group-title is given a fixed placeholder name
                                        // before matching, so a category with that name collects
                                        // the unlabelled entries.
                                        if(groupTitle.equals("")){
                                            groupTitle = "Tidak terdefinisi";
                                        }
                                        // Lowercasing also stores the group in lowercase on every
                                        // channel from this branch, while the other branch keeps
                                        // the playlist's case.
                                        groupTitle = groupTitle.toLowerCase();
                                        if(!groupTitle.equalsIgnoreCase(currentCategoryName)){
                                            continue;
                                        }
                                        int nIndex = response.indexOf("tvg-name", pos);
                                        nIndex += 10;
                                        final String name = response.substring(nIndex, response.indexOf("\"", nIndex));
                                        int iIndex = response.indexOf("tvg-logo", pos);
                                        iIndex += 10;
                                        final String image = response.substring(iIndex, response.indexOf("\"", iIndex));
                                        int uIndex = response.indexOf("group-title", pos);
                                        try {
                                            pos = response.indexOf("\n", uIndex);
                                            pos += 1;
                                            int posEnd = response.indexOf("\n", pos);
                                            if(posEnd == -1) posEnd = response.length();
                                            String url = response.substring(pos, posEnd).trim();
                                            SessionInfo channel = new SessionInfo();
                                            channel.setName(name);
                                            channel.setGroup(groupTitle);
                                            channel.setLogo(image);
                                            channel.setUrl(url);
                                            channels.add(channel);
                                        } finally {
                                            // the next entry is searched from this entry's group-title
                                            pos = uIndex;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The adapter is notified before sorting; the sort then reorders the
                            // same list in place.
                            channelAdapter.notifyDataSetChanged();
                            // sort_type defaults to 1 when it was never chosen, so lists start in
                            // ascending order; 0 or any other value keeps playlist order.
                            // String.compareTo orders by character code, so uppercase names come
                            // first, for example Zeta before alpha.
                            int sortType = AppUtils.getInt(LiveStreamActivity.this, "sort_type", 1);
                            if(sortType == 1){
                                Collections.sort(channels, new Comparator<SessionInfo>() {
                                    // compare only delegates to this helper, which orders names
                                    // ascending.
                                    public int compareChannels(SessionInfo first, SessionInfo second) {
                                        return first.getName().compareTo(second.getName());
                                    }

                                    @Override
                                    public int compare(SessionInfo sessionInfo, SessionInfo other) {
                                        return compareChannels(sessionInfo, other);
                                    }
                                });
                            }else if(sortType == 2){
                                // Descending order comes from swapping the operands of the same
                                // name comparison.
                                Collections.sort(channels, new Comparator<SessionInfo>() {
                                    public int compareChannels(SessionInfo first, SessionInfo second) {
                                        return second.getName().compareTo(first.getName());
                                    }

                                    @Override
                                    public int compare(SessionInfo sessionInfo, SessionInfo other) {
                                        return compareChannels(sessionInfo, other);
                                    }
                                });
                            }
                            // Value 0 plays in the embedded view. Values 1 and 2 each show a
                            // copyable playlist address and hand off to an outside player app. Any
                            // other value starts nothing.
                            int player = AppUtils.getInt(LiveStreamActivity.this, "default_player", 0);
                            if(player == 0){
                                // The first channel after sorting plays automatically, and
                                // currentIndex follows it. If no channel was parsed, get(0) throws
                                // and the outer catch leaves the player idle.
                                currentIndex = 0;
                                currentChannel = channels.get(0);
                                final String playUrl = currentChannel.getUrl();
                                // No layout wait here: the first call comes from inside the
                                // player's own layout pass, and later calls reuse the player that
                                // is already placed.
                                handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A screen that was paused or left for full screen
                                        // meanwhile has no player; onResume or the return plays
                                        // this channel.
                                        if(videoView == null){
                                            return;
                                        }
                                        videoView.setOnPreparedListener(new OnPreparedListener() {
                                            @Override
                                            public void onPrepared() {
                                                videoView.start();
                                            }
                                        });
                                        videoView.setVideoURI(Uri.parse(playUrl));
                                    }
                                });
                            }else if(player == 1){ // VLC
                                // The dialog can only be closed with its buttons. OK launches the
                                // app through its package's launch intent; if the package is not
                                // installed, a second dialog offers AppUtils.openPlayStore for it.
                                try{
                                    View view = LayoutInflater.from(LiveStreamActivity.this).inflate(R.layout.edittext_dialog_2, null);
                                    TextView textView = view.findViewById(R.id.text1);
                                    EditText editText = view.findViewById(R.id.et);
                                    editText.setText("https://streams.example/playlist/channels.m3u");
                                    textView.setText("Salin dan tempel URL berikut di kotak yang tersedia di aplikasi VLC");
                                    String cancelText = "Batal";
                                    if(AppUtils.getInt(LiveStreamActivity.this, "language", 0) == 1){
                                        cancelText = "Cancel";
                                    }
                                    new AlertDialog.Builder(LiveStreamActivity.this).setView(view).setTitle("")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (AppUtils.isPackageInstalled("org.videolan.vlc", getPackageManager())) {
                                                        Intent intent = getPackageManager().getLaunchIntentForPackage("org.videolan.vlc");
                                                        startActivity(intent);
                                                    } else {
                                                        new AlertDialog.Builder(LiveStreamActivity.this)
                                                                .setMessage("VLC Player belum dipasang. Pasang sekarang?")
                                                                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        AppUtils.openPlayStore(LiveStreamActivity.this, "org.videolan.vlc");
                                                                    }
                                                                }).setNegativeButton("Tidak", null).create().show();
                                                    }
                                                }
                                            }).setNegativeButton(cancelText, null).setCancelable(false).create().show();

                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }else if(player == 2){ // MX Player
                                // Same flow as the previous branch, but two package names are
                                // tried in order, and the install offer passes the first one.
                                try{
                                    View view = LayoutInflater.from(LiveStreamActivity.this).inflate(R.layout.edittext_dialog_2, null);
                                    TextView textView = view.findViewById(R.id.text1);
                                    EditText editText = view.findViewById(R.id.et);
                                    editText.setText("https://streams.example/playlist/channels.m3u");
                                    textView.setText("Salin dan tempel URL berikut di kotak yang tersedia di aplikasi MX Player");
                                    String cancelText = "Batal";
                                    if(AppUtils.getInt(LiveStreamActivity.this, "language", 0) == 1){
                                        cancelText = "Cancel";
                                    }
                                    new AlertDialog.Builder(LiveStreamActivity.this).setView(view).setTitle("")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The first installed package wins; the second is
                                                    // checked only when the first is absent.
                                                    if (AppUtils.isPackageInstalled("com.mxtech.videoplayer.ad", getPackageManager())) {
                                                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.mxtech.videoplayer.ad");
                                                        startActivity(intent);
                                                    } else if (AppUtils.isPackageInstalled("com.mxtech.videoplayer.pro", getPackageManager())) {
                                                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.mxtech.videoplayer.pro");
                                                        startActivity(intent);
                                                    }else {
                                                        new AlertDialog.Builder(LiveStreamActivity.this)
                                                                .setMessage("MX Player belum dipasang. Pasang sekarang?")
                                                                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        AppUtils.openPlayStore(LiveStreamActivity.this, "com.mxtech.videoplayer.ad");
                                                                    }
                                                                }).setNegativeButton("Tidak", null).create().show();
                                                    }
                                                }
                                            }).setNegativeButton(cancelText, null).setCancelable(false).create().show();

                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions from the parse setup, the sort or building the dialogs
                            // all end here and are only logged.
                            e.printStackTrace();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Runs when full-screen playback returns, and acts on request code 1 only. It builds a new
     * embedded player and, once that player is laid out, plays the channel at currentIndex.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode){
            // The player was normally released before leaving, so this teardown usually throws at
            // its first call; the exception is only logged.
            try{
                videoView.stopPlayback();
                videoView.reset();
                videoView.suspend();
                videoView.release();
                videoView = null;
                handler.removeCallbacksAndMessages(null);
            }catch(Exception e){
                e.printStackTrace();
            }
            videoView = (VideoView) LayoutInflater.from(LiveStreamActivity.this).inflate(R.layout.video, null);
            videoView.setFocusable(false);
            videoView.setFocusableInTouchMode(false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                videoView.setFocusedByDefault(false);
            }
            // The container was emptied by the full-screen button before leaving; this call does
            // not clear it again.
            playersContainer.addView(videoView);
            focusRow(layoutManager, currentIndex);
            videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(videoView.getWidth() > 0 && videoView.getHeight() > 0) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }else{
                            videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.setOnPreparedListener(new OnPreparedListener() {
                                    @Override
                                    public void onPrepared() {
                                        videoView.start();
                                    }
                                });
                                // The URL is read from channels when the posted start runs, so a
                                // list reloaded in the meantime supplies whatever entry is now at
                                // currentIndex.
                                videoView.setVideoURI(Uri.parse(channels.get(currentIndex).getUrl()));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Stops the session refresh and the player, empties the container and finishes.
     */
    @Override
    public void onBackPressed() {
        try{
            // A cancelled Timer accepts no further tasks; this screen finishes right after.
            refreshTimer.cancel();
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            videoView.stopPlayback();
            videoView.reset();
            videoView.suspend();
            videoView.release();
            videoView = null;
            handler.removeCallbacksAndMessages(null);
        }catch(Exception e){
            e.printStackTrace();
        }
        playersContainer.removeAllViews();
        finish();
    }

    /**
     * Cancels the timer again for exits that skip onBackPressed, such as the menu or category
     * buttons, which only call finish. A second cancel has no effect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshTimer.cancel();
    }

    /**
     * Paired with onStart, so SessionUpdater runs only while this screen is visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopService(new Intent(this, SessionUpdater.class));
    }

    /**
     * The service is started only when its static running flag is false, so a service that is
     * already running is not started a second time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!SessionUpdater.running) {
            startService(new Intent(this, SessionUpdater.class));
        }
    }

    /**
     * The player is released on every pause, so it never plays behind another screen. Emptying the
     * container leaves room for the player onResume builds.
     */
    @Override
    protected void onPause() {
        try{
            videoView.stopPlayback();
            videoView.reset();
            videoView.suspend();
            videoView.release();
            videoView = null;
            handler.removeCallbacksAndMessages(null);
        }catch(Exception e){
            e.printStackTrace();
        }
        playersContainer.removeAllViews();
        super.onPause();
    }

    /**
     * Before any channel is chosen, currentChannel is null: getUrl throws, nothing is inflated,
     * and the player from onCreate stays. Otherwise a new player for currentChannel is built and
     * started after layout.
     */
    @Override
    protected void onResume() {
        try{
            // Read before inflating, so a null channel exits before a player is added to the
            // container.
            final String playUrl = currentChannel.getUrl();
            videoView = (VideoView) LayoutInflater.from(LiveStreamActivity.this).inflate(R.layout.video, null);
            videoView.setFocusable(false);
            videoView.setFocusableInTouchMode(false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                videoView.setFocusedByDefault(false);
            }
            playersContainer.addView(videoView);
            focusRow(layoutManager, currentIndex);
            videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(videoView.getWidth() > 0 && videoView.getHeight() > 0) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }else{
                            videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.setOnPreparedListener(new OnPreparedListener() {
                                    @Override
                                    public void onPrepared() {
                                        videoView.start();
                                    }
                                });
                                videoView.setVideoURI(Uri.parse(playUrl));
                            }
                        });
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

        // The base onResume is called only after the rebuild has been attempted.
        super.onResume();
    }


    /**
     * Counts non-overlapping matches of regex in text by calling find repeatedly, and compiles the
     * pattern on each call. #EXTINF, the caller's pattern, has no special regex characters, so it
     * counts literal occurrences. Text with no match gives 0, and a null text throws.
     */
    public int countMatches(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        int count = 0;
        while(matcher.find()) {
            count++;
        }
        return count;
    }

}
