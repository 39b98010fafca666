/*
 * Shows live-stream categories in a two-column grid, built by downloading a playlist from the
 * server and grouping its #EXTINF entries by their group-title. loadCategories fetches on a
 * background thread, then on the main thread parses, sorts by sortMode, puts an aggregate entry
 * first and copies everything into visibleCategories, the list the adapter is constructed with.
 * filterCategories narrows that same list by keyword, and allCategoriesView lets the user go back
 * to the full list. Tapping a category opens LiveStreamActivity. While the activity lives, a Timer
 * posts the stored user id to a session-refresh endpoint every ten seconds, and it is cancelled on
 * back press and on destroy.
 */
package com.melvarel.fipiplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class LiveCategoriesActivity extends BaseActivity
{
    RecyclerView categoryList;
    /**
     * Shown only after a keyword filter. Tapping it hides it again and reloads the full list.
     */
    RelativeLayout allCategoriesView;
    CategoryAdapter adapter;
    ProgressBar progressBar;

    /**
     * Values of sortMode, chosen through the three radio buttons of the sort dialog. In
     * loadCategories both SORT_DEFAULT and SORT_ASC sort names ascending, and SORT_DESC sorts them
     * descending.
     */
    private final int SORT_DEFAULT = 0;
    private final int SORT_ASC = 1;
    private final int SORT_DESC = 2;

    /**
     * Group names already turned into a Category, used to skip repeated groups while parsing.
     * Index 0 receives "" when the aggregate entry is inserted, so positions line up with
     * allCategories.
     */
    ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * allCategories holds every parsed category in sorted order. visibleCategories is the object
     * handed to the adapter, so it is only ever cleared and refilled in place, with
     * notifyDataSetChanged after each change.
     */
    ArrayList<Category> allCategories = new ArrayList<>();
    ArrayList<Category> visibleCategories = new ArrayList<>();

    int sortMode = SORT_DEFAULT;

    Timer refreshTimer = new Timer();

    /**
     * Keeps the entries of allCategories whose name contains the keyword, ignoring case, so "spo"
     * matches "Sports". The result stays in the current sort order. The aggregate entry is kept
     * only if its own name matches.
     */
    public void filterCategories(String keyword) {
        allCategoriesView.setVisibility(View.VISIBLE);

        visibleCategories.clear();
        adapter.notifyDataSetChanged();

        for(int i = 0;i < allCategories.size();i++) {
            if(allCategories.get(i).name.toLowerCase().contains(keyword.toLowerCase())) {
                visibleCategories.add(allCategories.get(i));
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Clears all three lists and shows the progress bar at once, so the old grid disappears while
     * the download runs. Parsing is posted back to the main thread because it rewrites the lists
     * the adapter reads.
     */
    public void loadCategories() {
        categoryNames.clear();
        allCategories.clear();
        visibleCategories.clear();

        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.VISIBLE);

        runInBackground(new Runnable() {
            @Override
            public void run() {
                String contents = fetch(AppUtils.baseUrl + "get-channels.php");

                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // One count of "#EXTINF" markers sets how many times the loop below runs,
                        // and it is also the channel count of the aggregate entry.
                        int totalChannels = org.apache.commons.lang3.StringUtils.countMatches(contents, "#EXTINF");
                        // a load that was still running when this one started may have filled them
                        categoryNames.clear();
                        allCategories.clear();
                        visibleCategories.clear();

                        try {
                            logError("Occurences: " + totalChannels);

                            // Every search starts at cursor, and cursor is moved to the end of
                            // each entry's URL line, so the next indexOf finds the following
                            // entry.
                            int cursor = 0;

                            // parse each #EXTINF entry of the playlist, one category per group title
                            for(int i = 0;i < totalChannels;i++) {
                                int ei = contents.indexOf("#EXTINF", cursor);

                                // The offset skips the attribute name plus '=' and the opening
                                // quote: "tvg-name" is 8 characters, plus 2 gives 10. For
                                // tvg-name="News 1", ti1 lands on 'N' and ti2 on the closing
                                // quote, which yields "News 1". tvg-logo uses the same offset of
                                // 10, and "group-title" (11 characters) uses 13.
                                int ti1 = contents.indexOf("tvg-name", ei) + 10;
                                int ti2 = contents.indexOf("\"", ti1);

                                String title = contents.substring(ti1, ti2);

                                int li1 = contents.indexOf("tvg-logo", ei) + 10;
                                int li2 = contents.indexOf("\"", li1);

                                String logo = contents.substring(li1, li2);

                                int gi1 = contents.indexOf("group-title", ei) + 13;
                                int gi2 = contents.indexOf("\"", gi1);

                                String group = contents.substring(gi1, gi2);

                                String findgroup = "group-title=\"" + group + "\"";

                                // Counts the exact group-title="X" attribute across the whole
                                // playlist, so a category's channel count is known when its group
                                // is first seen. It runs before the empty name is replaced, so
                                // ungrouped channels are counted through group-title="".
                                int groupChannels = org.apache.commons.lang3.StringUtils.countMatches(contents, findgroup);

                                // entries without a group title are listed under this name on the live-stream screens
                                if(group.equals("")) {
                                    group = "Tidak terdefinisi";
                                }

                                // The URL is the whole line that follows the line holding the
                                // group-title attribute.
                                int ui1 = contents.indexOf("\n", gi2) + 1;
                                int ui2 = contents.indexOf("\n", ui1);
                                // the last line may end without a newline
                                if(ui2 == -1) ui2 = contents.length();

                                String url = contents.substring(ui1, ui2);

                                cursor = ui2;

                                logError("URL: " + url);

                                // Only the first entry of each group creates a Category, so the
                                // category's logo and url come from that group's first channel.
                                if(!categoryNames.contains(group)) {
                                    Category newCategory = new Category();

                                    newCategory.name = group;
                                    newCategory.logo = logo;
                                    newCategory.url = url;
                                    newCategory.channelCount = groupChannels;

                                    allCategories.add(newCategory);

                                    categoryNames.add(group);
                                }
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }

                        // String.compareTo is case-sensitive, so uppercase names come before
                        // lowercase ones: "Zebra" sorts ahead of "apple".
                        if(sortMode == SORT_DEFAULT) {
                            Collections.sort(allCategories, new Comparator<Category>() {
                                @Override
                                public int compare(Category c1, Category c2) {
                                    return c1.name.compareTo(c2.name);
                                }
                            });
                        }
                        else if(sortMode == SORT_ASC) {
                            Collections.sort(allCategories, new Comparator<Category>() {
                                @Override
                                public int compare(Category c1, Category c2) {
                                    return c1.name.compareTo(c2.name);
                                }
                            });
                        }
                        else if(sortMode == SORT_DESC) {
                            Collections.sort(allCategories, new Comparator<Category>() {
                                @Override
                                public int compare(Category c1, Category c2) {
                                    return c2.name.compareTo(c1.name);
                                }
                            });
                        }

                        // first entry covers every channel
                        Category allCategory = new Category();

                        allCategory.name = "Semua";
                        allCategory.logo = "";
                        allCategory.url = "";
                        allCategory.channelCount = totalChannels;

                        // The aggregate entry is inserted after sorting so it stays at position 0
                        // whatever the sort mode.
                        allCategories.add(0, allCategory);

                        categoryNames.add(0, "");

                        visibleCategories.addAll(allCategories);

                        progressBar.setVisibility(View.GONE);

                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * The Timer is cancelled here and again in onDestroy. Timer.cancel has no effect on a second
     * call, so both paths are harmless.
     */
    @Override
    public void onBackPressed() {
        try {
            refreshTimer.cancel();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the refresh thread however the activity ends, not only through the back button.
        refreshTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_categories);

        categoryList = findViewById(R.id.categories);
        progressBar = findViewById(R.id.progress);
        allCategoriesView = findViewById(R.id.display_all_categories);

        allCategoriesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allCategoriesView.setVisibility(View.GONE);
                loadCategories();
            }
        });

        categoryList.setLayoutManager(new GridLayoutManager(LiveCategoriesActivity.this, 2));
        categoryList.setItemAnimator(new DefaultItemAnimator());

        allCategories = new ArrayList<>();

        // The Category is passed as an object extra, which requires it to be Serializable or
        // Parcelable. Its name is also sent separately as a string.
        adapter = new CategoryAdapter(LiveCategoriesActivity.this, visibleCategories, new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(Category category) {
                Intent intent = new Intent(LiveCategoriesActivity.this, LiveStreamActivity.class);

                intent.putExtra("current_category", category);
                intent.putExtra("current_category_name", category.name);

                startActivity(intent);
            }
        });

        categoryList.setAdapter(adapter);

        loadCategories();

        // The task starts immediately and repeats every 10000 ms on the Timer's own thread, so the
        // network call in postForm stays off the main thread. The user id comes from stored
        // settings, with "" if it was never saved.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    postForm(AppUtils.baseUrl + "refresh-last-session.php", "user_id", AppUtils.getString(LiveCategoriesActivity.this, "user_id", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 10000);
    }

    /**
     * Popup actions: home finishes this screen. Settings calls openSettings on
     * HomeActivityWeb.instance, prints any exception and then finishes. Sort opens a dialog, the
     * refresh items reload, and exit closes the task.
     */
    public void openMenu(View v) {
        PopupMenu pm = new PopupMenu(LiveCategoriesActivity.this, v);
        MenuInflater inflater = pm.getMenuInflater();

        inflater.inflate(R.menu.category_menu, pm.getMenu());

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.home:
                        finish();
                        break;
                    case R.id.settings:
                        try {
                            HomeActivityWeb.instance.openSettings();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        finish();
                        break;
                    case R.id.sort:
                        View dialogView = LayoutInflater.from(LiveCategoriesActivity.this).inflate(R.layout.sort, null);

                        RadioGroup radioGroup = dialogView.findViewById(R.id.options);
                        RadioButton option1 = dialogView.findViewById(R.id.option1);
                        RadioButton option2 = dialogView.findViewById(R.id.option2);
                        RadioButton option3 = dialogView.findViewById(R.id.option3);

                        // On OK, sortMode follows whichever radio button is checked, and stays
                        // unchanged if none is. A full reload follows because sorting happens only
                        // inside loadCategories.
                        new android.support.v7.app.AlertDialog.Builder(LiveCategoriesActivity.this).setView(dialogView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(option1.isChecked()) {
                                    sortMode = SORT_DEFAULT;
                                }
                                else if(option2.isChecked()) {
                                    sortMode = SORT_ASC;
                                }
                                else if(option3.isChecked()) {
                                    sortMode = SORT_DESC;
                                }

                                loadCategories();
                            }
                        }).setNegativeButton("Batal", null).create().show();

                        break;
                    // Both refresh items download and parse the playlist again.
                    case R.id.refresh_channels:
                    case R.id.refresh_panel:
                        loadCategories();

                        break;
                    case R.id.exit:
                        // finishAffinity closes this activity along with the activities below it
                        // in the same task.
                        finishAffinity();
                        break;
                }

                return false;
            }
        });

        pm.show();
    }

    /**
     * The keyword is trimmed. An empty keyword shows a toast and leaves the current list
     * unchanged.
     */
    public void search(View v) {
        View searchView = LayoutInflater.from(LiveCategoriesActivity.this).inflate(R.layout.search, null);
        final EditText keyword = searchView.findViewById(R.id.keyword);

        new android.support.v7.app.AlertDialog.Builder(LiveCategoriesActivity.this).setView(searchView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String key = keyword.getText().toString().trim();

                if(key.equals("")) {
                    Toast.makeText(LiveCategoriesActivity.this, "Mohon masukkan nama kategori", Toast.LENGTH_SHORT).show();
                }
                else {
                    filterCategories(key);
                }
            }
        }).setNegativeButton("Batal", null).create().show();
    }
}
