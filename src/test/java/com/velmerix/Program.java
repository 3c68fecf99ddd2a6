package com.velmerix;

import com.velmerix.gui.App;
import com.velmerix.gui.MainFrame;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.gui.message.MessageScheduler;
import com.velmerix.gui.registration.RegistrationDialog;
import com.velmerix.stubs.StandInServer;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.prefs.Preferences;

/**
 * Starts the program as its users do, against the stand-in server, for the job tests.
 */
public class Program {

    public static final String SHOP = "MPLE-1042-AUTOBODY";

    public static final String WORKSTATION = "FRONT-DESK";

    private static StandInServer server;

    /**
     * Synchronized, so the tests in one JVM share a single server.
     */
    public static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start();
        }
        return server;
    }

    public static Preferences prefs() {
        return AppUtils.getDbPrefs(AppUtils.isSystemWideInstall());
    }

    /** Runs App.main and waits for the main window it creates. */
    public static MainFrame start() {
        server();
        // The frames that already exist are remembered, so a main window left by an earlier test
        // is not returned.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        App.main(new String[0]);
        return Ui.waitFor(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof MainFrame && !before.contains(f)).map(f -> (MainFrame) f).findFirst().orElse(null));
    }

    /**
     * Begins behind the licence check: the program starts with a saved identity, the stand-in refuses it and the
     * registration dialog opens; the test closes that dialog and calls what follows a passed check.
     */
    public static MainFrame startBehindTheCheck() {
        // Written before start, so that startup reads this identity.
        prefs().put(MainFrame.CLIENT_ID_KEY, SHOP);
        prefs().put(MainFrame.WORKSTATION_KEY, WORKSTATION);
        // the in-app message stays shut unless a test asks for it
        prefs().putLong(EmsSettingsDialog.MESSAGE_STOPPED_AT_KEY, System.currentTimeMillis());
        MainFrame frame = start();
        RegistrationDialog registration = Ui.window(RegistrationDialog.class);
        Ui.onEdt(() -> {
            registration.dispose();
            return true;
        });
        // The main window is no longer displayable once the refused check has closed it; only then
        // is startMain called.
        Ui.waitFor(() -> !frame.isDisplayable());
        Ui.onEdt(() -> {
            frame.startMain();
            return true;
        });
        return frame;
    }

    /** Closes the main window and stops what it started, without ending the test's JVM. */
    public static void close(MainFrame frame) {
        // The fields are private and are read by name; a renamed field makes this throw
        // IllegalStateException.
        for (String name : new String[] {"messageScheduler", "syncScheduler"}) {
            try {
                Field field = MainFrame.class.getDeclaredField(name);
                field.setAccessible(true);
                Object scheduler = field.get(frame);
                // A field that is null or of another type is left alone.
                if (scheduler instanceof MessageScheduler messages) {
                    messages.shutdown();
                } else if (scheduler instanceof ExecutorService executor) {
                    executor.shutdownNow();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Ui.onEdt(() -> {
            frame.dispose();
            return true;
        });
    }
}
