package com.melvarel.fipiplayer;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppHarness {

    static List<String> names(List<SessionInfo> channels) {
        List<String> names = new ArrayList<>();
        for (SessionInfo channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    @Test
    public void moviesOpensTheFilmChannels() {
        AppUtils.save(app, "user_id", "u-trial");
        HomeActivity home = open(HomeActivity.class);
        home.openMovies(null);
        Intent intent = nextStarted(home);
        assertOpens(LiveStreamActivity.class, intent);
        LiveStreamActivity live = Robolectric.buildActivity(LiveStreamActivity.class, intent).setup().get();
        waitFor(() -> live.channels.size() == 2);
        assertEquals(List.of("Bioskop Dua", "Bioskop Satu"), names(live.channels));
        waitFor(() -> "http://streams.example/vod/film2.m3u8".equals(shadowOf(live.videoView).getVideoURIString()));
    }
}
