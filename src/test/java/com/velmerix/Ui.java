package com.velmerix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the program's windows from a test: finds them, reads and presses what a user would,
 * and answers the modal message boxes so that no test hangs on one.
 */
public class Ui {

    /**
     * Thirty seconds for every wait in this class.
     */
    private static final long TIMEOUT = 30_000;

    /** Runs on the event thread and waits for the result. */
    public static <T> T onEdt(Callable<T> task) {
        // Already on the event thread the task runs directly, since invokeAndWait cannot be called
        // from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    error.set(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // An exception from the task is thrown on the caller's thread, wrapped.
        if (error.get() != null) {
            throw new IllegalStateException(error.get());
        }
        return result.get();
    }

    /** Runs on the event thread without waiting: for actions that open a modal window. */
    public static void later(Runnable task) {
        // invokeAndWait would block until a modal window opened by the task closed.
        SwingUtilities.invokeLater(task);
    }

    /** Waits for a showing window of this type. */
    public static <T extends Window> T window(Class<T> type) {
        return window(type, w -> true);
    }

    public static <T extends Window> T window(Class<T> type, Predicate<T> condition) {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && condition.test(type.cast(w))) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    /** Waits until the call answers something other than null or false. */
    public static <T> T waitFor(Callable<T> probe) {
        // Polls every 100 ms, running the probe on the event thread each time.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(probe);
            // Boolean.FALSE counts as not yet, like null.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            sleep(100);
        }
        // An AssertionError fails the test that waited.
        throw new AssertionError("timed out waiting");
    }

    /** Waits for a message box, returns its text and presses its button with this text (or closes it). */
    public static String answer(String button) {
        // Any showing dialog that holds a JOptionPane.
        JDialog dialog = window(JDialog.class, d -> !all(d, JOptionPane.class, p -> true).isEmpty());
        return onEdt(() -> {
            JOptionPane pane = all(dialog, JOptionPane.class, p -> true).get(0);
            String text = text(pane.getMessage());
            // With a null button text, or when no button has that text, the dialog is disposed
            // instead.
            List<AbstractButton> buttons = button == null ? List.of() : all(pane, AbstractButton.class, b -> button.equals(b.getText()));
            if (buttons.isEmpty()) {
                dialog.dispose();
            } else {
                buttons.get(0).doClick();
            }
            return text;
        });
    }

    /** Closes the next message box and returns its text. */
    public static String dismiss() {
        return answer(null);
    }

    private static String text(Object message) {
        // A message can be a component; then the text of its text components is joined.
        if (message instanceof Container container) {
            StringBuilder text = new StringBuilder();
            all(container, JTextComponent.class, t -> true).forEach(t -> text.append(t.getText()));
            return text.toString();
        }
        return String.valueOf(message);
    }

    /** The components of this type under the container, in layout order. */
    public static <T> List<T> all(Component root, Class<T> type, Predicate<T> condition) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && condition.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(all(child, type, condition));
            }
        }
        // A JMenu keeps its items in a popup, not among its components, so they are walked
        // separately.
        if (root instanceof javax.swing.JMenu menu) {
            for (Component child : menu.getMenuComponents()) {
                found.addAll(all(child, type, condition));
            }
        }
        return found;
    }

    /** The button (or menu item) with this text. */
    public static AbstractButton button(Component root, String text) {
        return waitFor(() -> all(root, AbstractButton.class, b -> text.equals(b.getText())).stream().findFirst().orElse(null));
    }

    /** Presses the button (or menu item) with this text without waiting: it may open a modal window. */
    public static void press(Component root, String text) {
        AbstractButton button = button(root, text);
        // Clicked later, since a modal window it opens would block the caller.
        later(button::doClick);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception clears.
            Thread.currentThread().interrupt();
        }
    }
}
