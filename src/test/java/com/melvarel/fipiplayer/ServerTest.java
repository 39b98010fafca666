package com.melvarel.fipiplayer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The backend stand-in's account rules that the jobs rest on
public class ServerTest extends AppHarness {

    String post(String endpoint, String... params) {
        return AppUtils.postRequest(AppUtils.baseUrl + endpoint, params);
    }

    String session(String email, String device) {
        return post("check-device-session.php", "email", email, "last_update", "" + System.currentTimeMillis(), "device_id", device);
    }

    @Test
    public void oneDeviceHoldsTheSessionUntilLogout() throws Exception {
        assertEquals("1", session("trial@example.com", "device-1"));
        assertEquals(1, server.user("u-trial").getInt("active_connections"));
        // the same device again is fine, another device is refused while the session is fresh
        assertEquals("1", session("trial@example.com", "device-1"));
        assertEquals("-1", session("trial@example.com", "device-2"));
        assertEquals("device-1", server.user("u-trial").getString("device_id"));

        assertEquals("1", post("logout.php", "user_id", "u-trial"));
        assertEquals(0, server.user("u-trial").getInt("active_connections"));
        assertEquals("1", session("trial@example.com", "device-2"));
        assertEquals("device-2", server.user("u-trial").getString("device_id"));
        assertEquals("-1", session("nobody@example.com", "device-1"));
    }

    @Test
    public void signUpRefusesTakenEmailOrUsername() throws Exception {
        assertEquals("-1", post("add-user.php", "user_id", "x1", "email", "TRIAL@example.com", "username", "fresh",
                "password", "p", "device_id", "device-1"));
        assertEquals("-2", post("add-user.php", "user_id", "x2", "email", "fresh@example.com", "username", "trialuser",
                "password", "p", "device_id", "device-1"));
        assertEquals("0", post("add-user.php", "user_id", "x3", "email", "fresh@example.com", "username", "fresh",
                "password", "p", "device_id", "device-1"));
        assertEquals(0, server.user("x3").getInt("confirmed"));
        assertEquals(1, server.user("fresh").getInt("is_trial"));
    }
}
