/*
 * Robolectric tests of the live category list screen. categories opens the screen and waits until
 * all seven categories show, shown renders each visible category as its name and channel count,
 * and menu opens the screen's popup menu and fires one item's click listener. The tests cover the
 * counts read from the playlist, opening a category, sorting, searching, showing all again,
 * refreshing and closing.
 */
package com.melvarel.fipiplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveCategoriesTest extends AppHarness {

    /**
     * The name and count pair makes one string per row, so a single list equality checks names,
     * counts and order together.
     */
    static List<String> shown(LiveCategoriesActivity screen) {
        List<String> shown = new ArrayList<>();
        for (Category category : screen.visibleCategories) {
            shown.add(category.name + " " + category.channelCount);
        }
        return shown;
    }

    LiveCategoriesActivity categories() {
        LiveCategoriesActivity screen = open(LiveCategoriesActivity.class);
        // Seven is the full category count, including the first entry that counts all eight
        // channels; waiting for it keeps assertions from running against a list still loading.
        waitFor(() -> screen.visibleCategories.size() == 7);
        return screen;
    }

    static void menu(LiveCategoriesActivity screen, int item) {
        // The popup is opened from the list view, and the latest popup recorded by the shadow is
        // the one just shown, so its listener gets the chosen item directly.
        screen.openMenu(screen.findViewById(R.id.categories));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void categoriesComeFromThePlaylistWithTheirCounts() {
        LiveCategoriesActivity screen = categories();
        assertEquals(List.of("Semua 8", "Anak 1", "Berita 2", "Olahraga 1", "Tidak terdefinisi 1", "film 2", "vip 1"), shown(screen));
        RecyclerView list = screen.findViewById(R.id.categories);
        // Position 4 is the category listed with one channel; the live screen it opens then holds
        // only Lokal TV.
        click(list, 4);
        Intent intent = nextStarted(screen);
        assertOpens(LiveStreamActivity.class, intent);
        LiveStreamActivity live = open(LiveStreamActivity.class, intent);
        waitFor(() -> live.channels.size() == 1);
        assertEquals("Lokal TV", live.channels.get(0).getName());
    }

    @Test
    public void sortSearchShowAllAndRefresh() {
        LiveCategoriesActivity screen = categories();
        menu(screen, R.id.sort);
        AlertDialog sort = waitForDialog();
        ((RadioButton) sort.findViewById(R.id.option3)).setChecked(true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(screen).equals(List.of("Semua 8", "vip 1", "film 2", "Tidak terdefinisi 1", "Olahraga 1", "Berita 2", "Anak 1")));

        // With the keyword left empty the search is refused with a toast, so the dialog is opened
        // a second time.
        screen.search(null);
        AlertDialog search = waitForDialog();
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Mohon masukkan nama kategori");
        screen.search(null);
        search = waitForDialog();
        ((EditText) search.findViewById(R.id.keyword)).setText("RIT");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(screen).equals(List.of("Berita 2")));
        // The show-all control appears only while a search filter is in place and hides again once
        // all seven are back.
        View showAll = screen.findViewById(R.id.display_all_categories);
        assertEquals(View.VISIBLE, showAll.getVisibility());
        showAll.performClick();
        waitFor(() -> screen.visibleCategories.size() == 7);
        assertEquals(View.GONE, showAll.getVisibility());

        // Narrowing the list first shows that a refresh restores all seven categories, not only
        // the filtered ones.
        screen.filterCategories("olah");
        menu(screen, R.id.refresh_channels);
        waitFor(() -> screen.visibleCategories.size() == 7);
        menu(screen, R.id.home);
        assertTrue(screen.isFinishing());
        // The home item finishes the screen, and destroying it must cancel its refresh timer.
        assertTimerCancelledOnDestroy(screen, screen.refreshTimer);
    }
}
