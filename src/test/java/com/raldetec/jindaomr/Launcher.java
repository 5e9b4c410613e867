package com.raldetec.jindaomr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, and prints what the main screen shows:
 *   mvn test -Dtest=Launcher [-Dcode=18-character download code]
 * With a code (and the card server of stubs/ running) it types the code into the 获取答题卡 dialog,
 * confirms it and prints the status once the download has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void launch() throws Exception {
        MainActivity main = Driver.startMain().get();
        Driver.previewReady(main);
        boolean opened = Driver.poll(() -> Driver.logCount("onCameraOpened") > 0);

        System.out.println("== Main screen ==");
        System.out.println("status: \"" + main.statusView.getText() + "\"");
        System.out.println("buttons:");
        printButtons(main.getWindow().getDecorView());
        System.out.println("camera opened: " + opened);

        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            System.out.println("== 获取答题卡: " + code + " ==");
            Driver.enterCode(main, code);
            Driver.poll(() -> !main.statusView.getText().toString().equals("下载中..."));
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("status:\n" + main.statusView.getText());
        }
    }
}
