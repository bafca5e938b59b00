/*
 * Drives a CreateLauncher window through start, saved session, settings, play, title-bar drag,
 * register, log-in and log-out paths. It reads the window's private fields by reflection and finds
 * its buttons and dialogs by walking the component tree. Before each test, user.home points at a
 * fresh temporary folder, so session.json and config.txt written by save sit in the
 * .create-community folder the tests read back. Swing calls run on the event thread through edt.
 * Clicks that may open a modal dialog are queued with invokeLater, so the test thread can keep
 * polling through waitFor. Tests that need the sign-in service share one child process, started by
 * authUrl and destroyed after all tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test drives the launcher's own window under a temporary user.home. */
class CreateLauncherTest {

    /**
     * The background the tests expect on the highlighted RAM button in the settings dialog,
     * compared with equals against getBackground.
     */
    static final Color VIOLET = new Color(139, 92, 246);
    /**
     * A session with isLinked true, which the tests pair with a config to make the launcher open
     * already logged in.
     */
    static final String LINKED = "{\"username\":\"Steve\",\"isLinked\":true}";
    /**
     * Static, so every test of the class shares one server and its in-memory accounts; each test
     * therefore registers a different nickname.
     */
    static Process authServer;
    static String authServerUrl;

    /**
     * JUnit creates a new empty directory for each test, so no session or config leaks from one
     * test to the next.
     */
    @TempDir Path home;
    Path appData;

    @BeforeEach
    void pointHome() {
        // Set before any open() call, so the launcher builds its paths from the temporary folder.
        System.setProperty("user.home", home.toString());
        appData = home.resolve(".create-community");
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes the launcher and any dialog left open, so shownDialog in the next test cannot
        // return a leftover window.
        edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
        // Cleared so a later test that never sets auth.url does not reach a server or port left
        // over from an earlier test.
        System.clearProperty("auth.url");
    }

    @AfterAll
    static void stopAuthServer() {
        if (authServer != null) authServer.destroy();
    }

    // ===== start =====
    @Test
    void startFadesInOverBackgroundWithPlayLockedThenReady() throws Exception {
        CreateLauncher l = open();
        assertTrue(l.isUndecorated());
        assertEquals(new Dimension(960, 600), l.getSize());
        // The second argument is only the assertion message; the check is that bgImage is
        // non-null.
        assertNotNull(field(l, "bgImage"), "/launcher-bg.jpg");
        assertTrue(this.<Component>field(l, "authModal").isVisible());
        assertEquals("Аккаунты...", label(l, "txtBottomUser"));
        JButton play = field(l, "btnPlay");
        assertEquals("ЗАГРУЗКА...", edt(play::getText));
        assertFalse(edt(play::isEnabled));
        // Both values reaching exactly 1f marks the end of the fade-in and scale animation.
        waitFor(() -> (float) field(l, "globalAlpha") == 1f && (float) field(l, "globalScale") == 1f);
        ready(l);
    }

    // ===== saved session =====
    @Test
    void savedSessionOpensLoggedInWithSavedRam() throws Exception {
        save(LINKED, "nick=Steve\nram=3\n");
        CreateLauncher l = open();
        assertFalse(this.<Component>field(l, "authModal").isVisible());
        assertEquals("Steve", label(l, "txtBottomUser"));
        click(button(l, "⚙"));
        // The test expects ram=3 from config.txt to select the 12G button, shown in VIOLET.
        assertEquals(VIOLET, button(waitFor(CreateLauncherTest::shownDialog), "12G").getBackground());
    }

    @Test
    void sessionNeedsLinkedFlagAndRamInRange() throws Exception {
        // A session with isLinked false and a ram value of 7 are both rejected: the auth modal
        // stays open and selectedRamIndex keeps 1.
        save("{\"username\":\"Steve\",\"isLinked\":false}", "ram=7\n");
        CreateLauncher l = open();
        assertTrue(this.<Component>field(l, "authModal").isVisible());
        assertEquals("Аккаунты...", label(l, "txtBottomUser"));
        assertEquals(1, (int) field(l, "selectedRamIndex"));
    }

    // ===== settings =====
    @Test
    void settingsSavesRamAtOnceAndReopensHighlighted() throws Exception {
        CreateLauncher l = open();
        click(button(l, "⚙"));
        JDialog first = waitFor(CreateLauncherTest::shownDialog);
        click(button(first, "16G"));
        // Waits for a dialog other than the first, meaning the RAM click closed and reopened
        // settings; the next checks show that 16G is stored as ram=4 straight away.
        JDialog second = waitFor(() -> shownDialog() != first ? shownDialog() : null);
        assertEquals(VIOLET, button(second, "16G").getBackground());
        assertTrue(Files.readString(appData.resolve("config.txt")).contains("ram=4"));
        click(button(second, "СОХРАНИТЬ"));
        waitFor(() -> shownDialog() == null);
    }

    // ===== play =====
    @Test
    void playStartsTheGameWithALinkedAccount() throws Exception {
        save(LINKED, "ram=0\n");
        // With the .minecraft folder present, the launch reaches the "started" status. The second
        // play test leaves it out to get the error dialog.
        Files.createDirectories(home.resolve(".minecraft"));
        CreateLauncher l = open();
        click(ready(l));
        waitFor(() -> "Игра запущена!".equals(label(l, "txtStatus")));
        ready(l);
    }

    @Test
    void playRefusesWithoutAccountAndReportsAMissingGameFolder() throws Exception {
        CreateLauncher l = open();
        click(ready(l));
        waitFor(() -> "Сначала выберите аккаунт".equals(label(l, "txtAuthError")));
        assertTrue(this.<Component>field(l, "authModal").isVisible());
        l.dispose();

        save(LINKED, "ram=1\n");
        CreateLauncher linked = open();
        click(ready(linked));
        JOptionPane pane = find(waitFor(CreateLauncherTest::shownDialog), JOptionPane.class, p -> true);
        String message = String.valueOf(pane.getMessage());
        assertTrue(message.startsWith("Ошибка запуска: ") && message.contains(".minecraft"), message);
        // Setting the value closes the option pane's dialog just as pressing OK would, which lets
        // the launcher's code after the dialog run.
        edt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
        waitFor(() -> "Ошибка запуска".equals(label(linked, "txtStatus")));
        ready(linked);
    }

    // ===== window =====
    @Test
    void titleBarDragMovesTheWindow() throws Exception {
        CreateLauncher l = open();
        // The drag handler is expected on the parent of the title label, not on the label itself.
        Component bar = find(l, JLabel.class, t -> t.getText().contains("Create Community Launcher")).getParent();
        edt(() -> {
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 10, 1, false, MouseEvent.BUTTON1));
            // The press is at (30, 10) inside the bar and the drag ends at screen point (230,
            // 110), so the window should land at (230 − 30, 110 − 10) = (200, 100).
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, 30, 10, 230, 110, 0, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(new Point(200, 100), l.getLocation());
    }

    // ===== register =====
    @Test
    void registerLinksTheAccountAndSavesTheSession() throws Exception {
        System.setProperty("auth.url", authUrl());
        CreateLauncher l = open();
        click(field(l, "btnTabRegister"));
        waitFor(() -> "ЗАРЕГИСТРИРОВАТЬСЯ".equals(edt(this.<JButton>field(l, "btnAuthSubmit")::getText)));
        submit(l, "Alex", "secret");
        waitFor(() -> "Alex".equals(label(l, "txtBottomUser")));
        assertFalse(this.<Component>field(l, "authModal").isVisible());
        String session = Files.readString(appData.resolve("session.json"));
        assertTrue(session.contains("\"username\":\"Alex\"") && session.contains("\"isLinked\":true"), session);

        // Deleting the session makes the next window open with the auth modal again. Registering
        // the same nick then gets the server's duplicate-name error.
        Files.delete(appData.resolve("session.json"));
        CreateLauncher again = open();
        click(field(again, "btnTabRegister"));
        submit(again, "Alex", "other");
        waitFor(() -> "Никнейм уже занят".equals(label(again, "txtAuthError")));
    }

    // ===== log in =====
    @Test
    void loginShowsTheServersErrorThenLinksWithTheRightPassword() throws Exception {
        System.setProperty("auth.url", authUrl());
        CreateLauncher reg = open();
        click(field(reg, "btnTabRegister"));
        submit(reg, "Bob", "pw123");
        waitFor(() -> "Bob".equals(label(reg, "txtBottomUser")));
        reg.dispose();
        Files.delete(appData.resolve("session.json"));

        CreateLauncher l = open();
        submit(l, "Bob", "wrong");
        waitFor(() -> "Неверный никнейм или пароль".equals(label(l, "txtAuthError")));
        // After the failed log-in, the submit button must return to its idle text before the
        // second attempt.
        waitFor(() -> "ВОЙТИ В АККАУНТ".equals(edt(this.<JButton>field(l, "btnAuthSubmit")::getText)));
        submit(l, "Bob", "pw123");
        waitFor(() -> "Bob".equals(label(l, "txtBottomUser")));
        assertTrue(Files.readString(appData.resolve("session.json")).contains("\"isLinked\":true"));
    }

    @Test
    void tooShortNickOrPasswordIsRefusedBeforeSending() throws Exception {
        CreateLauncher l = open();
        JButton submit = field(l, "btnAuthSubmit");
        submit(l, "a", "secret");
        assertEquals("Введите никнейм (от 2 символов)", label(l, "txtAuthError"));
        // "  12  " is six characters but is still refused, so the test expects the password to be
        // trimmed to "12" before the length check.
        submit(l, "ab", "  12  ");
        assertEquals("Введите пароль (от 3 символов)", label(l, "txtAuthError"));
        // Local validation sends nothing, so the button is neither disabled nor relabelled.
        assertTrue(edt(submit::isEnabled));
        assertEquals("ВОЙТИ В АККАУНТ", edt(submit::getText));
    }

    @Test
    void unreachableServiceShowsConnectionError() throws Exception {
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("auth.url", "http://127.0.0.1:" + s.getLocalPort());
        }
        CreateLauncher l = open();
        submit(l, "Alex", "secret");
        waitFor(() -> "Ошибка связи с сервером".equals(label(l, "txtAuthError")));
        assertTrue(edt(this.<JButton>field(l, "btnAuthSubmit")::isEnabled));
    }

    // ===== log out =====
    @Test
    void accountBoxLogsOutOnlyWhenConfirmed() throws Exception {
        save(LINKED, "ram=1\n");
        CreateLauncher l = open();
        // The click listener is expected two levels above the user label, on the account box.
        Component box = this.<Component>field(l, "txtBottomUser").getParent().getParent();
        // NO first must keep "Steve" shown; YES then logs out and brings back the auth modal.
        for (int answer : new int[] {JOptionPane.NO_OPTION, JOptionPane.YES_OPTION}) {
            // Queued rather than run through edt, because the confirm dialog is modal and would
            // block the event thread until answered.
            SwingUtilities.invokeLater(() -> box.dispatchEvent(
                    new MouseEvent(box, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
            JOptionPane pane = find(waitFor(CreateLauncherTest::shownDialog), JOptionPane.class, p -> true);
            assertEquals("Выйти из аккаунта Steve?", pane.getMessage());
            edt(() -> { pane.setValue(answer); return null; });
            waitFor(() -> shownDialog() == null);
            assertEquals(answer == JOptionPane.YES_OPTION ? "Аккаунты..." : "Steve", label(l, "txtBottomUser"));
        }
        assertTrue(this.<Component>field(l, "authModal").isVisible());
        assertTrue(Files.readString(appData.resolve("session.json")).contains("\"isLinked\":false"));
    }

    // ===== helpers =====

    /** The sign-in stand-in, started once as a child process on a free port. */
    static synchronized String authUrl() throws Exception {
        // The method is synchronized and checks for null, so at most one server process is started
        // per test run.
        if (authServer == null) {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // Runs the stub as a single-file source program on port 0. Merged stderr means a
            // startup failure shows up as the first line and fails the assertion. The stub path is
            // relative to the working directory.
            authServer = new ProcessBuilder(java, "stubs/AuthServer.java", "0").redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(authServer.getInputStream())).readLine();
            assertTrue(line != null && line.startsWith("AuthServer: "), line);
            authServerUrl = line.substring("AuthServer: ".length());
        }
        return authServerUrl;
    }

    void save(String session, String config) throws Exception {
        Files.createDirectories(appData);
        Files.writeString(appData.resolve("session.json"), session);
        Files.writeString(appData.resolve("config.txt"), config);
    }

    static CreateLauncher open() throws Exception {
        // The window is built and shown on the event thread; the launcher itself is returned for
        // later field reads.
        return edt(() -> {
            CreateLauncher l = new CreateLauncher();
            l.setVisible(true);
            return l;
        });
    }

    /** Waits out the 2.5 s lock after start and returns the Play button. */
    JButton ready(CreateLauncher l) throws Exception {
        JButton play = field(l, "btnPlay");
        // Polls both the enabled state and the text, since the tests expect both to change once
        // the start lock ends.
        waitFor(() -> edt(play::isEnabled) && "ВОЙТИ В ИГРУ".equals(edt(play::getText)));
        return play;
    }

    void submit(CreateLauncher l, String nick, String pass) throws Exception {
        edt(() -> {
            this.<JTextField>field(l, "inAuthNick").setText(nick);
            this.<JPasswordField>field(l, "inAuthPass").setText(pass);
            // doClick runs the handler at once on the event thread, so checks made without waiting
            // see its result when validation sends no request.
            this.<JButton>field(l, "btnAuthSubmit").doClick();
            return null;
        });
    }

    /** Clicks later on the event thread, since a click may open a modal dialog. */
    static void click(JButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    String label(CreateLauncher l, String name) throws Exception {
        JLabel label = field(l, name);
        // A hidden label reads as null, so waitFor keeps polling and equals checks fail until the
        // label is both shown and holding the text.
        return edt(() -> label.isVisible() ? label.getText() : null);
    }

    @SuppressWarnings("unchecked")
    <T> T field(CreateLauncher l, String name) throws Exception {
        // getDeclaredField finds only fields declared in CreateLauncher itself and throws
        // NoSuchFieldException if the name is absent.
        Field f = CreateLauncher.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(l);
    }

    static JDialog shownDialog() {
        // Returns the first showing JDialog in getWindows order, or null when none is showing.
        for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
        return null;
    }

    static JButton button(Container c, String text) {
        return find(c, JButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Searches depth-first: each child is tested before its own subtree, and that subtree before
     * the next sibling. The container passed in is never tested itself.
     */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T edt(Callable<T> call) throws Exception {
        // One-element arrays carry the result and error out of the lambda, which cannot assign
        // local variables.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { result[0] = call.call(); } catch (Exception e) { error[0] = e; }
        });
        // An exception from the call is rethrown on the test thread instead of being lost on the
        // event thread.
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /** Polls until the call gives something other than null or false; fails after 15 s. */
    static <T> T waitFor(Callable<T> call) throws Exception {
        // Polls every 50 ms, so a 15 s deadline allows about 300 attempts.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T v = call.call();
            // Treating Boolean.FALSE like null lets the same helper wait both on boolean
            // conditions and on returned objects such as a dialog.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("timed out waiting");
    }
}
