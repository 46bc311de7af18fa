/*
 * Starts the app on Robolectric, its host here, and plays a session file line by line as the page's
 * user would, printing what the page receives (see README, "Start"). It stands in for the page in
 * the WebView and the phone around the app; the labels are StandInLabel. Lines:
 *   label MAC TYPE POWER            a stand-in label in range (TYPE as in DeviceType, 0x allowed)
 *   grant                           the user allows the permissions the app asked for
 *   startScan | stopScan | toast TEXT
 *   qrcodeScan PICTURE              the camera sees PICTURE
 *   display MAC TYPE PICTURE PERIOD VERSION TEXT
 *   wait SECONDS
 * Run as: mvn -B -q test -Dtest=SessionRunner -Dsession=FILE
 */
package com.prileren.host;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SessionRunner {
    private static final int RSSI = -60;

    private static synchronized void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        Path session = Paths.get(System.getProperty("session")).toAbsolutePath();
        Phone phone = new Phone(SessionRunner::print);
        for (String line : Files.readAllLines(session)) {
            String[] word = line.trim().split("\\s+", 7);
            if (word[0].isEmpty() || word[0].startsWith("#"))
                continue;
            print("> " + line.trim());
            switch (word[0]) {
                case "label":
                    new StandInLabel(phone.activity, word[1], Integer.decode(word[2]), Integer.parseInt(word[3]), RSSI, SessionRunner::print);
                    break;
                case "grant":
                    phone.grant();
                    break;
                case "startScan":
                    phone.call(word[0], page -> page.startScan());
                    break;
                case "stopScan":
                    phone.call(word[0], page -> page.stopScan());
                    break;
                case "toast":
                    String text = line.trim().substring(word[0].length()).trim();
                    phone.call(word[0], page -> page.toast(text));
                    break;
                case "qrcodeScan":
                    System.setProperty("camera.frame", session.resolveSibling(word[1]).toString());
                    phone.call(word[0], page -> page.qrcodeScan());
                    phone.answerCapture();
                    break;
                case "display":
                    String picture = "data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(session.resolveSibling(word[3])), Base64.NO_WRAP);
                    String label = word.length > 6 ? word[6] : "";
                    phone.call(word[0], page -> page.display(word[1], Integer.decode(word[2]), picture, label,
                            Integer.parseInt(word[4]), Long.parseLong(word[5])));
                    break;
                case "wait":
                    phone.run((long) (Double.parseDouble(word[1]) * 1000));
                    break;
                default:
                    print("unknown line: " + line);
            }
        }
    }
}
