package live.vcan.android;

import android.app.Activity;
import android.content.Intent;

import campaign.api.ApiServer;

import java.io.File;

import live.vcan.android.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the campaign API stand-in on a free loopback port, points
 * remote config's prod_api_android at it, then starts the app under Robolectric as its host does
 * (App, then the launcher SplashActivity, then each activity the app starts) and prints the screen
 * it lands on with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0, new File("stubs/campaign/api/seed.json"));
        System.setProperty("remoteconfig.prod_api_android", server.baseUrl());
        System.out.println("API server stand-in at " + server.baseUrl());
        try {
            Activity screen = Host.launch(SplashActivity.class, new Intent());
            for (Activity next; (next = Host.follow(5)) != null; ) {
                screen = next;
            }
            Host.settle(1);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : Host.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }
}
