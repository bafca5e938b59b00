/*
 * Builds a borderless Swing launcher window that fades in, lets the user log in or register
 * against an HTTP endpoint, and then starts the game as an external process. The linked account
 * and the chosen memory size are saved in files under a per-user app folder. The constructor
 * restores that saved state before building the components, so showCorrectScreen can choose
 * between the auth form and the signed-in label. currentUsername, isAccountLinked and
 * selectedRamIndex are shared by the auth, settings and launch paths. Network and process work run
 * on plain threads and report back to the event thread through invokeLater, while Swing timers
 * drive the opening animation and the initial Play lock.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class CreateLauncher extends JFrame {

    /**
     * Empty means no account. saveSession writes it to session.json and config.txt, and
     * loadSession restores it from session.json.
     */
    private String currentUsername = "";
    /**
     * Counts as signed in only together with a non-empty currentUsername; launchGame and
     * showCorrectScreen check both.
     */
    private boolean isAccountLinked = false;
    /**
     * Picks the register or login endpoint in submitAuth and the submit label; it is set only
     * through setAuthMode.
     */
    private boolean isRegisterMode = false;
    /**
     * Index into ramOptions and the value persisted as "ram=". loadSession resets any out-of-range
     * value to 1, so a saved "ram=9" comes back as 6G.
     */
    private int selectedRamIndex = 1; // default: 6G

    /**
     * Passed verbatim after "-Xmx" or "-Ram", so index 2 gives "-Xmx8G". Reordering the array
     * changes what a saved index means.
     */
    private final String[] ramOptions = {"4G", "6G", "8G", "12G", "16G"};
    private final JButton[] ramButtons = new JButton[ramOptions.length];

    // Цвета
    private final Color cBottomBar = new Color(12, 6, 20, 240);
    private final Color cViolet = new Color(139, 92, 246);
    private final Color cVioletDark = new Color(109, 40, 217);
    private final Color cComboBg = new Color(20, 10, 35);
    private final Color cComboBorder = new Color(76, 29, 149);

    // Компоненты
    private JPanel bodyPanel;
    /**
     * Holds the login/register form; showCorrectScreen hides it once an account is linked and
     * shows it otherwise.
     */
    private JPanel authModal;
    private JButton btnTabLogin, btnTabRegister;
    private JTextField inAuthNick;
    private JPasswordField inAuthPass;
    private JButton btnAuthSubmit;
    private JLabel txtAuthError;
    private JLabel txtBottomUser;
    private JButton btnPlay;
    private JLabel txtStatus;

    /**
     * Stays null when the resource is missing or unreadable, and the root panel then paints only
     * its flat fill and tint.
     */
    private Image bgImage = null;
    /**
     * Opacity of the whole content drawing, stepped from 0 to 1 by the startup timer.
     */
    private float globalAlpha = 0f;
    /**
     * Zoom factor for the content drawing; it starts at 0.95 and reaches 1 on the same tick as
     * globalAlpha.
     */
    private float globalScale = 0.95f;

    public static void main(String[] args) {
        // The look and feel is set on the event thread before any component exists; if that fails,
        // the default one stays.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception ignored) {}
            new CreateLauncher().setVisible(true);
        });
    }

    public CreateLauncher() {
        super("Create Community Launcher");
        setSize(960, 600);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setBackground(new Color(8, 4, 12));
        // setUndecorated must run before the frame becomes displayable, which here happens only
        // when main calls setVisible.
        setUndecorated(true);
        // Runs before buildUI and showCorrectScreen, so the saved account and memory index are
        // known when the first screen is chosen.
        loadSession();
        
        // Загрузка фона
        try {
            // A missing resource gives a null stream, ImageIO.read then throws, and the catch
            // leaves bgImage null.
            bgImage = ImageIO.read(getClass().getResourceAsStream("/launcher-bg.jpg"));
        } catch (Exception e) {}

        // buildUI must come first: showCorrectScreen and the lines below use txtBottomUser,
        // authModal, btnPlay and txtStatus, which it creates.
        buildUI();
        showCorrectScreen();

        // Анимация запуска (fade in + zoom)
        Timer animTimer = new Timer(16, null);
        // Each 16 ms tick adds 0.05 to alpha and 0.0025 to scale, so after about 20 ticks (about
        // 320 ms) alpha is 1 and scale is 0.95 + 0.05 = 1. Clamping both to exactly 1 absorbs
        // float drift before the timer stops.
        animTimer.addActionListener(e -> {
            globalAlpha += 0.05f;
            globalScale += 0.0025f;
            if (globalAlpha >= 1f) {
                globalAlpha = 1f;
                globalScale = 1f;
                animTimer.stop();
            }
            // Repainting the content pane reruns the root panel's paintComponent, which reads the
            // two animated fields.
            getContentPane().repaint();
        });
        animTimer.start();

        // Блокировка кнопки Play на 2.5 секунды после запуска
        btnPlay.setEnabled(false);
        btnPlay.setText("ЗАГРУЗКА...");
        txtStatus.setText("Проверка целостности файлов...");

        Timer bootTimer = new Timer(2500, e -> {
            btnPlay.setEnabled(true);
            btnPlay.setText("ВОЙТИ В ИГРУ");
            txtStatus.setText("Create Community | Готов");
        });
        // Without setRepeats(false) the timer would fire every 2.5 s and keep overwriting the
        // status text set by launchGame.
        bootTimer.setRepeats(false);
        bootTimer.start();
    }

    /**
     * On Windows the base is %APPDATA%, or the home folder if it is unset; elsewhere it is the
     * home folder. The folder is created on each call if absent, and the mkdirs result is not
     * checked.
     */
    private File getAppDataDir() {
        String home = System.getProperty("user.home");
        File dir;
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            String appData = System.getenv("APPDATA");
            dir = new File(appData != null ? appData : home, ".create-community");
        } else {
            dir = new File(home, ".create-community");
        }
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Resolves the game folder per OS without creating it; launchGame uses it as the working
     * directory and the folder button opens it.
     */
    private File getMinecraftDir() {
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return new File(appData != null ? appData : home, ".minecraft");
        } else if (os.contains("mac")) {
            return new File(home, "Library/Application Support/minecraft");
        } else {
            return new File(home, ".minecraft");
        }
    }

    /**
     * Reads each file whole and joins lines without separators before matching. The username is
     * restored only if both the username and an "isLinked": true are found; otherwise the defaults
     * stay. Any exception skips what remains, and the range check after the catch still runs.
     */
    private void loadSession() {
        try {
            File f = new File(getAppDataDir(), "session.json");
            if (f.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                String json = sb.toString();
                // The capture takes one or more characters that are either neither quote nor
                // backslash, or a backslash plus any character, so an escaped quote does not end
                // the value. An empty "" username does not match.
                Matcher mU = Pattern.compile("\"username\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)+)\"").matcher(json);
                Matcher mL = Pattern.compile("\"isLinked\"\\s*:\\s*true").matcher(json);
                if (mU.find() && mL.find()) {
                    // Undoes jsonEscape by replacing each backslash pair with the character after
                    // it, so a\"b\\c becomes a"b\c. Linking needs a non-empty result after trim.
                    currentUsername = mU.group(1).replaceAll("\\\\(.)", "$1").trim();
                    isAccountLinked = !currentUsername.isEmpty();
                }
            }
            File cfg = new File(getAppDataDir(), "config.txt");
            if (cfg.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(cfg, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    // The last "ram=" line wins and other keys are ignored. A non-numeric value
                    // throws into the catch, leaving the previous index.
                    if (line.startsWith("ram=")) selectedRamIndex = Integer.parseInt(line.substring(4).trim());
                }
                br.close();
            }
        } catch (Exception ignored) {}
        // Also catches negative or too-large saved numbers, falling back to index 1.
        if (selectedRamIndex < 0 || selectedRamIndex >= ramOptions.length) selectedRamIndex = 1;
    }

    /**
     * Overwrites both files; it is called after login, logout and every RAM click. Write errors
     * are swallowed, so the in-memory state can differ from disk.
     */
    private void saveSession() {
        try {
            File f = new File(getAppDataDir(), "session.json");
            BufferedWriter bw = new BufferedWriter(new FileWriter(f, StandardCharsets.UTF_8));
            // This shape is what loadSession's two patterns expect. For example, user a"b linked
            // gives {"username":"a\"b","isLinked":true}.
            bw.write(String.format("{\"username\":\"%s\",\"isLinked\":%s}", jsonEscape(currentUsername), isAccountLinked ? "true" : "false"));
            bw.close();

            File cfg = new File(getAppDataDir(), "config.txt");
            BufferedWriter bw2 = new BufferedWriter(new FileWriter(cfg, StandardCharsets.UTF_8));
            // loadSession reads back only the ram line from this file.
            bw2.write("nick=" + currentUsername + "\n");
            bw2.write("ram=" + selectedRamIndex + "\n");
            bw2.close();
        } catch (Exception ignored) {}
    }

    /**
     * Inner class so paint code can reach the frame's violet colors. The hover flag is flipped by
     * the mouse listener and decides which glow is drawn.
     */
    class NeonButton extends JButton {
        private boolean hover = false;
        public NeonButton(String text) {
            super(text);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorderPainted(false);
            setForeground(Color.WHITE);
            setFont(new Font("SansSerif", Font.BOLD, 16));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                public void mouseExited(MouseEvent e)  { hover = false; repaint(); }
            });
        }
        @Override
        protected void paintComponent(Graphics g) {
            // Rendering on a copy keeps the antialias hint off the caller's Graphics; the copy is
            // disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Hover draws a stronger, wider halo (alpha 120, inset 2) under the darker fill. For a
            // 260x60 button that is a 256x56 halo at (2,2) and a 248x48 fill at (6,6); the normal
            // state uses an inset-4 halo at alpha 60 with the lighter violet.
            if (hover) {
                // Неоновое свечение при наведении
                g2.setColor(new Color(139, 92, 246, 120));
                g2.fillRoundRect(2, 2, getWidth() - 4, getHeight() - 4, 8, 8);
                g2.setColor(cVioletDark);
                g2.fillRoundRect(6, 6, getWidth() - 12, getHeight() - 12, 8, 8);
            } else {
                // Обычное неоновое свечение
                g2.setColor(new Color(139, 92, 246, 60));
                g2.fillRoundRect(4, 4, getWidth() - 8, getHeight() - 8, 8, 8);
                g2.setColor(cViolet);
                g2.fillRoundRect(6, 6, getWidth() - 12, getHeight() - 12, 8, 8);
            }
            // With the content area unfilled, the superclass call paints only the label, on top of
            // the shapes drawn above.
            super.paintComponent(g);
            g2.dispose();
        }
    }

    private void buildUI() {
        JPanel root = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Scales about the centre by translating there, scaling and translating back. At
                // 0.95 a 960x600 area is drawn as 912x570, 24 px in from each side and 15 px from
                // the top and bottom.
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                
                int cx = getWidth() / 2;
                int cy = getHeight() / 2;
                g2.translate(cx, cy);
                g2.scale(globalScale, globalScale);
                g2.translate(-cx, -cy);
                
                // The composite uses globalAlpha, so the fills below fade in with the timer.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, globalAlpha));
                
                // The opaque dark fill goes first so the fade shows against a dark colour; the
                // image is stretched to the panel without keeping its aspect ratio, then tinted.
                g2.setColor(new Color(8, 4, 12));
                g2.fillRect(0, 0, getWidth(), getHeight());

                if (bgImage != null) {
                    g2.drawImage(bgImage, 0, 0, getWidth(), getHeight(), this);
                }
                
                // Полупрозрачный фиолетовый фон для всего окна
                g2.setColor(new Color(15, 5, 25, 120));
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        root.setBorder(BorderFactory.createLineBorder(cComboBorder, 1));
        setContentPane(root);

        // Title bar drag
        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(new Color(0, 0, 0, 160));
        titleBar.setPreferredSize(new Dimension(960, 28));
        // mousePressed records the grab point inside the title bar, and each drag moves the frame
        // so that point stays under the cursor. Grabbing at (100,10) and dragging to screen
        // (600,300) puts the frame at (500,290).
        MouseAdapter dragListener = new MouseAdapter() {
            int mx, my;
            public void mousePressed(MouseEvent e) { mx = e.getX(); my = e.getY(); }
            public void mouseDragged(MouseEvent e) {
                setLocation(e.getXOnScreen() - mx, e.getYOnScreen() - my);
            }
        };
        titleBar.addMouseListener(dragListener);
        titleBar.addMouseMotionListener(dragListener);

        JLabel tLabel = new JLabel("  Create Community Launcher");
        tLabel.setForeground(new Color(167, 139, 250));
        tLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
        titleBar.add(tLabel, BorderLayout.WEST);

        JPanel titleButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        titleButtons.setOpaque(false);
        JButton minB = new JButton("—");
        minB.setPreferredSize(new Dimension(36, 28));
        minB.setContentAreaFilled(false);
        minB.setFocusPainted(false);
        minB.setBorderPainted(false);
        minB.setForeground(Color.WHITE);
        minB.addActionListener(e -> setState(Frame.ICONIFIED));

        JButton closeB = new JButton("✕");
        closeB.setPreferredSize(new Dimension(36, 28));
        closeB.setContentAreaFilled(false);
        closeB.setFocusPainted(false);
        closeB.setBorderPainted(false);
        closeB.setForeground(Color.WHITE);
        closeB.addMouseListener(new MouseAdapter() {
            // Opaque is switched on only while hovered, so the red background shows only then.
            public void mouseEntered(MouseEvent e) { closeB.setOpaque(true); closeB.setBackground(new Color(220, 38, 38)); }
            public void mouseExited(MouseEvent e)  { closeB.setOpaque(false); closeB.setBackground(new Color(0,0,0,0)); }
        });
        closeB.addActionListener(e -> System.exit(0));

        titleButtons.add(minB);
        titleButtons.add(closeB);
        titleBar.add(titleButtons, BorderLayout.EAST);
        root.add(titleBar, BorderLayout.NORTH);

        // GridBagLayout with one child and default constraints keeps authModal centred in the
        // space between the two bars.
        bodyPanel = new JPanel(new GridBagLayout());
        bodyPanel.setOpaque(false);

        // ===== AUTH MODAL =====
        authModal = new JPanel();
        authModal.setLayout(new BoxLayout(authModal, BoxLayout.Y_AXIS));
        authModal.setBackground(new Color(15, 8, 25, 250));
        authModal.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(cViolet, 1),
            new EmptyBorder(24, 24, 24, 24)
        ));
        authModal.setPreferredSize(new Dimension(340, 320));

        JLabel aTitle = new JLabel("АВТОРИЗАЦИЯ");
        aTitle.setFont(new Font("SansSerif", Font.BOLD, 16));
        aTitle.setForeground(Color.WHITE);
        aTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        authModal.add(aTitle);
        authModal.add(Box.createVerticalStrut(16));

        JPanel tabPanel = new JPanel(new GridLayout(1, 2));
        tabPanel.setOpaque(false);

        btnTabLogin = new JButton("Вход");
        btnTabLogin.setFocusPainted(false); btnTabLogin.setBorder(null);
        btnTabLogin.setPreferredSize(new Dimension(0, 28));
        // The tabs only switch modes through setAuthMode; submitting is done by btnAuthSubmit.
        btnTabLogin.addActionListener(e -> setAuthMode(false));
        tabPanel.add(btnTabLogin);

        btnTabRegister = new JButton("Регистрация");
        btnTabRegister.setFocusPainted(false); btnTabRegister.setBorder(null);
        btnTabRegister.setPreferredSize(new Dimension(0, 28));
        btnTabRegister.addActionListener(e -> setAuthMode(true));
        tabPanel.add(btnTabRegister);

        authModal.add(tabPanel);
        authModal.add(Box.createVerticalStrut(16));

        JLabel nLabel = new JLabel("Никнейм:");
        nLabel.setForeground(new Color(167, 139, 250));
        nLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        authModal.add(nLabel);
        authModal.add(Box.createVerticalStrut(4));

        inAuthNick = new JTextField();
        inAuthNick.setBackground(new Color(10, 5, 15));
        inAuthNick.setForeground(Color.WHITE);
        inAuthNick.setCaretColor(Color.WHITE);
        inAuthNick.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(cComboBorder),
            new EmptyBorder(4, 6, 4, 6)
        ));
        inAuthNick.setPreferredSize(new Dimension(300, 32));
        authModal.add(inAuthNick);
        authModal.add(Box.createVerticalStrut(12));

        JLabel pLabel = new JLabel("Пароль:");
        pLabel.setForeground(new Color(167, 139, 250));
        pLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        authModal.add(pLabel);
        authModal.add(Box.createVerticalStrut(4));

        inAuthPass = new JPasswordField();
        inAuthPass.setBackground(new Color(10, 5, 15));
        inAuthPass.setForeground(Color.WHITE);
        inAuthPass.setCaretColor(Color.WHITE);
        inAuthPass.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(cComboBorder),
            new EmptyBorder(4, 6, 4, 6)
        ));
        inAuthPass.setPreferredSize(new Dimension(300, 32));
        authModal.add(inAuthPass);
        authModal.add(Box.createVerticalStrut(8));

        txtAuthError = new JLabel("");
        txtAuthError.setForeground(new Color(244, 63, 94));
        txtAuthError.setFont(new Font("SansSerif", Font.PLAIN, 11));
        txtAuthError.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Hidden until a check or request fails; setAuthMode and submitAuth hide it again before
        // new work.
        txtAuthError.setVisible(false);
        authModal.add(txtAuthError);
        authModal.add(Box.createVerticalStrut(8));

        // The initial text is replaced by setAuthMode at the end of buildUI.
        btnAuthSubmit = new NeonButton("ПРОДОЛЖИТЬ");
        btnAuthSubmit.setPreferredSize(new Dimension(300, 42));
        btnAuthSubmit.addActionListener(e -> submitAuth());
        authModal.add(btnAuthSubmit);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 0;
        bodyPanel.add(authModal, c);

        root.add(bodyPanel, BorderLayout.CENTER);

        // ===== BOTTOM BAR =====
        JPanel bar = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(cBottomBar);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Violet border top
                g.setColor(cViolet);
                g.fillRect(0, 0, getWidth(), 2);
            }
        };
        bar.setPreferredSize(new Dimension(960, 85));
        bar.setOpaque(false);

        JPanel dContent = new JPanel(new BorderLayout());
        dContent.setOpaque(false);
        dContent.setBorder(new EmptyBorder(0, 20, 0, 20));

        // LEFT: User panel
        JPanel userP = new JPanel(new GridBagLayout());
        userP.setOpaque(false);
        userP.setPreferredSize(new Dimension(220, 85));

        JPanel uBox = new JPanel(new BorderLayout());
        uBox.setBackground(cComboBg);
        uBox.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(cComboBorder),
            new EmptyBorder(0, 10, 0, 10)
        ));
        uBox.setPreferredSize(new Dimension(200, 40));

        JLabel uIco = new JLabel("👤   ");
        uIco.setForeground(new Color(167, 139, 250));
        txtBottomUser = new JLabel("Не авторизован");
        txtBottomUser.setForeground(Color.WHITE);
        txtBottomUser.setFont(new Font("SansSerif", Font.BOLD, 12));
        JPanel uContent = new JPanel(new BorderLayout());
        uContent.setOpaque(false);
        uContent.add(uIco, BorderLayout.WEST);
        uContent.add(txtBottomUser, BorderLayout.CENTER);
        JLabel uArr = new JLabel(" ▼");
        uArr.setForeground(cViolet);
        uArr.setFont(new Font("SansSerif", Font.PLAIN, 10));
        uBox.add(uContent, BorderLayout.CENTER);
        uBox.add(uArr, BorderLayout.EAST);
        uBox.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // When linked, a click opens the logout confirmation; otherwise it only shows the auth
        // form again.
        uBox.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (isAccountLinked) {
                    unlinkAccount();
                } else {
                    // Если не авторизован, просто показываем экран входа
                    showCorrectScreen();
                }
            }
        });
        userP.add(uBox);
        dContent.add(userP, BorderLayout.WEST);

        // CENTER: Toolbar (Version, Folder, Settings)
        JPanel toolP = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 22));
        toolP.setOpaque(false);

        JPanel vBox = new JPanel(new BorderLayout());
        vBox.setBackground(cComboBg);
        vBox.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(cComboBorder),
            new EmptyBorder(0, 10, 0, 10)
        ));
        vBox.setPreferredSize(new Dimension(260, 40));
        JLabel vL = new JLabel("🟢  Версия: NeoForge 1.21.1");
        vL.setForeground(Color.WHITE);
        vL.setFont(new Font("SansSerif", Font.BOLD, 12));
        JLabel vA = new JLabel(" ▼");
        vA.setForeground(cViolet);
        vA.setFont(new Font("SansSerif", Font.PLAIN, 10));
        vBox.add(vL, BorderLayout.WEST);
        vBox.add(vA, BorderLayout.EAST);
        toolP.add(vBox);

        JButton folderB = new JButton("📁");
        folderB.setPreferredSize(new Dimension(40, 40));
        folderB.setBackground(cComboBg);
        folderB.setForeground(Color.WHITE);
        folderB.setBorder(BorderFactory.createLineBorder(cComboBorder));
        folderB.setFocusPainted(false);
        folderB.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Desktop.open throws if the folder does not exist or opening is unsupported; the error is
        // swallowed and nothing is shown.
        folderB.addActionListener(e -> {
            try { Desktop.getDesktop().open(getMinecraftDir()); } catch (Exception ignored) {}
        });
        toolP.add(folderB);

        JButton settingsB = new JButton("⚙");
        settingsB.setPreferredSize(new Dimension(40, 40));
        settingsB.setBackground(cComboBg);
        settingsB.setForeground(Color.WHITE);
        settingsB.setBorder(BorderFactory.createLineBorder(cComboBorder));
        settingsB.setFocusPainted(false);
        settingsB.setCursor(new Cursor(Cursor.HAND_CURSOR));
        settingsB.addActionListener(e -> showSettingsDialog());
        toolP.add(settingsB);

        dContent.add(toolP, BorderLayout.CENTER);

        // RIGHT: Play panel
        JPanel playP = new JPanel(new GridBagLayout());
        playP.setOpaque(false);
        playP.setPreferredSize(new Dimension(260, 85));
        JPanel pCol = new JPanel();
        pCol.setLayout(new BoxLayout(pCol, BoxLayout.Y_AXIS));
        pCol.setOpaque(false);

        btnPlay = new NeonButton("ВОЙТИ В ИГРУ");
        btnPlay.setPreferredSize(new Dimension(260, 60));
        // The maximum size keeps the vertical BoxLayout from stretching the button to the column's
        // width.
        btnPlay.setMaximumSize(new Dimension(260, 60));
        btnPlay.addActionListener(e -> launchGame());
        pCol.add(btnPlay);

        txtStatus = new JLabel("Create Community | Готов");
        txtStatus.setForeground(new Color(167, 139, 250));
        txtStatus.setFont(new Font("SansSerif", Font.PLAIN, 11));
        txtStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
        txtStatus.setBorder(new EmptyBorder(4, 0, 0, 0));
        pCol.add(txtStatus);

        playP.add(pCol);
        dContent.add(playP, BorderLayout.EAST);

        bar.add(dContent, BorderLayout.CENTER);
        root.add(bar, BorderLayout.SOUTH);

        // Called last because it touches the tab buttons and btnAuthSubmit; it also makes login
        // the default tab.
        setAuthMode(false);
    }

    /**
     * Swaps which tab looks selected, clears any old error and sets the submit label for the mode.
     */
    private void setAuthMode(boolean reg) {
        isRegisterMode = reg;
        txtAuthError.setVisible(false);
        if (reg) {
            btnTabRegister.setBackground(cComboBg);
            btnTabRegister.setForeground(Color.WHITE);
            btnTabLogin.setBackground(new Color(0, 0, 0, 0));
            btnTabLogin.setForeground(Color.GRAY);
            btnAuthSubmit.setText("ЗАРЕГИСТРИРОВАТЬСЯ");
        } else {
            btnTabLogin.setBackground(cComboBg);
            btnTabLogin.setForeground(Color.WHITE);
            btnTabRegister.setBackground(new Color(0, 0, 0, 0));
            btnTabRegister.setForeground(Color.GRAY);
            btnAuthSubmit.setText("ВОЙТИ В АККАУНТ");
        }
    }

    // Show auth modal directly when not logged in
    private void showCorrectScreen() {
        // Both checks must pass to show the name; otherwise the form is shown. It is used at
        // startup, after login and logout, on a blocked launch and on a click on the user box.
        if (isAccountLinked && !currentUsername.isEmpty()) {
            txtBottomUser.setText(currentUsername);
            authModal.setVisible(false);
        } else {
            txtBottomUser.setText("Аккаунты...");
            authModal.setVisible(true);
        }
    }

    private void showSettingsDialog() {
        // A modal dialog, so setVisible at the end blocks the caller until the dialog is disposed.
        JDialog dialog = new JDialog(this, "Настройки", true);
        dialog.setSize(400, 220);
        dialog.setLocationRelativeTo(this);
        // Like the frame, the dialog must be made undecorated before it is shown.
        dialog.setUndecorated(true);
        dialog.getContentPane().setBackground(new Color(15, 10, 25));
        ((JComponent) dialog.getContentPane()).setBorder(BorderFactory.createLineBorder(cViolet, 1));

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        content.setBorder(new EmptyBorder(24, 24, 24, 24));

        JLabel lTitle = new JLabel("НАСТРОЙКИ");
        lTitle.setFont(new Font("SansSerif", Font.BOLD, 16));
        lTitle.setForeground(Color.WHITE);
        content.add(lTitle);
        content.add(Box.createVerticalStrut(16));

        JLabel ramLabel = new JLabel("Выделение оперативной памяти (RAM):");
        ramLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        ramLabel.setForeground(new Color(167, 139, 250));
        content.add(ramLabel);
        content.add(Box.createVerticalStrut(8));

        JPanel ramP = new JPanel(new GridLayout(1, ramOptions.length, 8, 0));
        ramP.setOpaque(false);
        for (int i = 0; i < ramOptions.length; i++) {
            final int index = i;
            JButton b = new JButton(ramOptions[i]);
            b.setFont(new Font("SansSerif", Font.BOLD, 12));
            b.setFocusPainted(false);
            // The selected size gets a violet fill and border; the rest use the dark fill and
            // border.
            b.setBackground(index == selectedRamIndex ? cViolet : cComboBg);
            b.setForeground(Color.WHITE);
            b.setBorder(BorderFactory.createLineBorder(index == selectedRamIndex ? cViolet : cComboBorder));
            // A click saves the new index at once, then closes this dialog and opens a fresh one
            // so the highlight shows the choice.
            b.addActionListener(e -> {
                selectedRamIndex = index;
                saveSession();
                dialog.dispose();
                showSettingsDialog(); // Refresh
            });
            ramP.add(b);
        }
        content.add(ramP);
        content.add(Box.createVerticalStrut(20));

        NeonButton btnSave = new NeonButton("СОХРАНИТЬ");
        btnSave.setPreferredSize(new Dimension(400, 40));
        // Only closes the dialog, because every RAM click has already been saved.
        btnSave.addActionListener(e -> dialog.dispose());
        content.add(btnSave);

        dialog.add(content);
        dialog.setVisible(true);
    }

    // Escapes backslashes and quotes for a JSON string value
    private static String jsonEscape(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again: a"b\ becomes a\"b\\. In the reverse order a quote would come out as \\".
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ===== HTTP Auth =====
    private void submitAuth() {
        // Both values are trimmed before checking and sending; the length tests alone already
        // reject empty input.
        String nick = inAuthNick.getText().trim();
        String pass = new String(inAuthPass.getPassword()).trim();
        txtAuthError.setVisible(false);
        if (nick.isEmpty() || nick.length() < 2) {
            txtAuthError.setText("Введите никнейм (от 2 символов)");
            txtAuthError.setVisible(true);
            return;
        }
        if (pass.isEmpty() || pass.length() < 3) {
            txtAuthError.setText("Введите пароль (от 3 символов)");
            txtAuthError.setVisible(true);
            return;
        }
        // Disabling the button blocks a second request while this one is running; each result path
        // below enables it again.
        btnAuthSubmit.setEnabled(false);
        btnAuthSubmit.setText("ПРОВЕРКА...");

        new Thread(() -> {
            try {
                // The base address comes from the auth.url system property, with a built-in
                // default. In register mode, -Dauth.url=X gives X/api/register.
                String endp = System.getProperty("auth.url", "https://auth-service.example") + (isRegisterMode ? "/api/register" : "/api/login");
                URL url = new URI(endp).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                // The 8 s connect and read timeouts make a server that does not answer end in the
                // catch below instead of hanging the thread.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                String json = String.format("{\"username\":\"%s\",\"password\":\"%s\"}", jsonEscape(nick), jsonEscape(pass));
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int respCode = conn.getResponseCode();
                // A 2xx status reads the normal body; any other status reads the error body.
                InputStream is = (respCode >= 200 && respCode < 300) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                String resp = sb.toString();
                // Success is a substring match on either spacing of "success":true in the body,
                // checked apart from the status code.
                if (resp.contains("\"success\":true") || resp.contains("\"success\": true")) {
                    // State and UI changes run on the event thread. The stored name is the typed
                    // nickname, not a value from the response.
                    SwingUtilities.invokeLater(() -> {
                        currentUsername = nick;
                        isAccountLinked = true;
                        saveSession();
                        showCorrectScreen();
                        btnAuthSubmit.setEnabled(true);
                        btnAuthSubmit.setText(isRegisterMode ? "ЗАРЕГИСТРИРОВАТЬСЯ" : "ВОЙТИ В АККАУНТ");
                    });
                } else {
                    String err = "Ошибка авторизации";
                    // Shows the first "error" string value from the body if there is one, and
                    // otherwise a generic failure text.
                    Matcher m = Pattern.compile("\"error\"\\s*:\\s*\"([^\"]+)\"").matcher(resp);
                    if (m.find()) err = m.group(1);
                    final String finalErr = err;
                    SwingUtilities.invokeLater(() -> {
                        btnAuthSubmit.setEnabled(true);
                        btnAuthSubmit.setText(isRegisterMode ? "ЗАРЕГИСТРИРОВАТЬСЯ" : "ВОЙТИ В АККАУНТ");
                        txtAuthError.setText(finalErr);
                        txtAuthError.setVisible(true);
                    });
                }
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    btnAuthSubmit.setEnabled(true);
                    btnAuthSubmit.setText(isRegisterMode ? "ЗАРЕГИСТРИРОВАТЬСЯ" : "ВОЙТИ В АККАУНТ");
                    txtAuthError.setText("Ошибка связи с сервером");
                    txtAuthError.setVisible(true);
                });
            }
        }).start();
    }

    private void unlinkAccount() {
        // Only a Yes answer logs out; saving then writes an empty username and isLinked false, so
        // the next loadSession starts signed out.
        if (JOptionPane.showConfirmDialog(this, "Выйти из аккаунта " + currentUsername + "?", "Менеджер аккаунтов", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            isAccountLinked = false;
            currentUsername = "";
            inAuthNick.setText("");
            inAuthPass.setText("");
            saveSession();
            showCorrectScreen();
        }
    }

    // Execute .ps1 or fall back to java
    private void launchGame() {
        // Without a linked account the launch stops and shows the form with an error instead of
        // starting a thread.
        if (!isAccountLinked || currentUsername.isEmpty()) {
            showCorrectScreen();
            txtAuthError.setText("Сначала выберите аккаунт");
            txtAuthError.setVisible(true);
            return;
        }

        btnPlay.setEnabled(false);
        btnPlay.setText("ЗАПУСК...");
        txtStatus.setText("Инициализация запуска...");

        new Thread(() -> {
            try {
                // The index is always in range here, since loadSession clamps it and the settings
                // buttons set only valid indices.
                String ramSetting = ramOptions[selectedRamIndex];
                File mcDir = getMinecraftDir();
                boolean isWin = System.getProperty("os.name").toLowerCase().contains("win");

                if (isWin) {
                    // Ищем Launch-NeoForge.ps1 в разных локациях
                    File ps1 = new File("launcher/windows/Launch-NeoForge.ps1");
                    if (!ps1.exists()) ps1 = new File("Launch-NeoForge.ps1");
                    if (!ps1.exists()) ps1 = new File("../windows/Launch-NeoForge.ps1");

                    if (ps1.exists()) {
                        // Passes the account name and memory size as script arguments and runs it
                        // from the game folder. start() does not wait for the process or check its
                        // exit code.
                        ProcessBuilder pb = new ProcessBuilder("powershell", "-ExecutionPolicy", "Bypass", "-NoProfile", "-File", ps1.getAbsolutePath(), "-Username", currentUsername, "-Ram", ramSetting);
                        pb.directory(mcDir);
                        pb.start();
                    } else {
                        // Fallback to direct java launch
                        ProcessBuilder pb = new ProcessBuilder("javaw", "-Xmx" + ramSetting, "-version");
                        pb.directory(mcDir);
                        pb.start();
                    }
                } else {
                    // Mac/Linux fallback
                    ProcessBuilder pb = new ProcessBuilder("java", "-Xmx" + ramSetting, "-version");
                    pb.directory(mcDir);
                    pb.start();
                }

                // The "started" status follows a fixed 2 s pause and does not depend on the child
                // process's state.
                Thread.sleep(2000);
                SwingUtilities.invokeLater(() -> {
                    txtStatus.setText("Игра запущена!");
                    btnPlay.setEnabled(true);
                    btnPlay.setText("ВОЙТИ В ИГРУ");
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this, "Ошибка запуска: " + e.getMessage());
                    btnPlay.setEnabled(true);
                    btnPlay.setText("ВОЙТИ В ИГРУ");
                    txtStatus.setText("Ошибка запуска");
                });
            }
        }).start();
    }
}
