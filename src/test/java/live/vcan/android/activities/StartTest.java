package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import live.vcan.android.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void withoutTokenTheSplashOpensLogin() {
        Activity screen = startApp();
        assertTrue(screen instanceof LoginActivity);
        assertEquals(server.baseUrl(), app.getSettings().getApiBaseUrl());
    }

    @Test
    public void loginOpensTheProfile() {
        Activity screen = login(CANVASSER, CANVASSER_PASSWORD);
        assertTrue(screen instanceof ProfileActivity);
        assertEquals("Nimal\nPerera", text(screen, live.vcan.android.R.id.tvName));
    }
}
