/*
 * Modal Swing dialog shown when the application appears to be running already. It displays a fixed
 * message and offers Get support and Close buttons. It adds a Copy to clipboard button when
 * non-blank error text is supplied. The error text is trimmed on construction, with blank text
 * turned into null, and it is never displayed, only copied. All buttons report to the single
 * actionPerformed, which dispatches by comparing the event source to each button.
 */
package com.garlania.service.business;

import com.garlania.OSUtils;
import com.garlania.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlreadyRunningFrame extends JDialog implements ActionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlreadyRunningFrame.class);

    private static final String ICON_IMAGE_LOCATION = "icon/64.png";
    /**
     * This is the only text placed in the text area. The error text goes to the clipboard only.
     */
    private static final String STATIC_TEXT = "Could not start anyLogistix. " +
            "It seems to be running already. If it is not, restart your computer to end the running " +
            "processes, then try again.\n" +
            "Contact our support if the issue remains.\n";
    private static final Float FONT_SIZE = 12f;
    private static final int FRAME_WIDTH = 640;
    /**
     * Subtracted from the width for the scroll pane's preferred size: 640 - 25 = 615 wide, and 200
     * - 60 = 140 high.
     */
    private static final int FRAME_OFFSET = 25;
    private static final int FRAME_HEIGHT = 200;
    private static final int FRAME_POS_X = 200;
    private static final int FRAME_POS_Y = 200;

    private final JButton buttonGetSupport;
    private final JButton buttonClose;
    /**
     * Created only when error text is present, and stays null otherwise.
     */
    private JButton buttonCopyToClipboard;
    JTextArea staticTextArea;

    private final String errorText;

    /**
     * Tells the user that the application seems to be running already
     */
    public AlreadyRunningFrame(String title, String errorText) {
        // The cast selects the JDialog constructor that takes a Dialog owner, giving a dialog with
        // no owner.
        super((Dialog) null);
        // Normalised before anything else runs, because every hasErrorText check reads this field.
        this.errorText = normalize(errorText);
        if (OSUtils.getOS().equals(OperatingSystem.WINDOWS)) {
            try {
                // The look and feel is set before any component is created, so the components
                // below pick it up. On failure the default look and feel stays.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
                LOGGER.info("Windows look and feel unsupported");
            }
        }
        setTitle(title);
        setBounds(FRAME_POS_X, FRAME_POS_Y, FRAME_WIDTH, FRAME_HEIGHT);
        setResizable(false);
        // Being modal, showDialog blocks the calling thread until the dialog is hidden.
        setModal(true);

        setLayout(new BorderLayout());


        // The icon is read from the classpath. An IOException is only logged, and the window keeps
        // its default icon.
        try (InputStream fileInputStream = getClass().getClassLoader().getResourceAsStream(ICON_IMAGE_LOCATION)) {
            setIconImage(ImageIO.read(Objects.requireNonNull(fileInputStream)));
        } catch (IOException e) {
            LOGGER.info("Can not load the icon image");
        }

        buttonGetSupport = new JButton("Get support");
        buttonGetSupport.addActionListener(this);

        buttonClose = new JButton("Close");
        buttonClose.addActionListener(this);

        if (hasErrorText()) {
            buttonCopyToClipboard = new JButton("Copy to clipboard");
            buttonCopyToClipboard.addActionListener(this);
        }

        staticTextArea = new JTextArea();
        staticTextArea.setLineWrap(true);
        staticTextArea.setWrapStyleWord(true);
        staticTextArea.setText(STATIC_TEXT);
        staticTextArea.setEditable(false);
        staticTextArea.setFont(staticTextArea.getFont().deriveFont(FONT_SIZE));
        JScrollPane messageScrollPane = new JScrollPane(staticTextArea);
        messageScrollPane.setPreferredSize(new Dimension(FRAME_WIDTH - FRAME_OFFSET, FRAME_HEIGHT - 60));
        messageScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        messageScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // The grid gets three columns with the copy button and two without. The buttons are added
        // in the order Get support, Copy to clipboard, Close.
        int cols = hasErrorText() ? 3 : 2;
        JPanel buttonsGridPanel = new JPanel(new GridLayout(1, cols, 5, 0));
        buttonsGridPanel.add(buttonGetSupport);
        if (hasErrorText()) {
            buttonsGridPanel.add(buttonCopyToClipboard);
        }
        buttonsGridPanel.add(buttonClose);

        // Wrapping the grid in a centred FlowLayout keeps the buttons at their preferred size
        // instead of stretching them across the dialog's south edge.
        JPanel buttonsFlowArea = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsFlowArea.add(buttonsGridPanel);

        Container container = getContentPane();
        container.add(buttonsFlowArea, BorderLayout.SOUTH);
        container.add(messageScrollPane, BorderLayout.CENTER);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Buttons are matched by reference. Get support also copies the error text, when present,
        // before opening the browser.
        if (event.getSource() == buttonGetSupport) {
            if (hasErrorText()) {
                copyToSystemClipboard(errorText);
            }
            openSystemWebBrowser();
        } else if (hasErrorText() && event.getSource() == buttonCopyToClipboard) {
            copyToSystemClipboard(errorText);
        } else if (event.getSource() == buttonClose) {
            closeDialog();
        }
    }

    private void copyToSystemClipboard(String text) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection stringSelection = new StringSelection(text);
        // The selection also acts as the clipboard owner.
        clipboard.setContents(stringSelection, stringSelection);
    }

    private void openSystemWebBrowser() {
        Desktop desktop = Desktop.getDesktop();
        // When browsing is not supported, nothing happens. A failure while opening the page is
        // rethrown as an unchecked exception.
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(URI.create("https://www.support.example/company/contact-us/"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void showDialog() {
        setVisible(true);
    }

    public void closeDialog() {
        // Hides the dialog without disposing it, so showDialog can display it again.
        setVisible(false);
    }

    public static AlreadyRunningFrame create(String title, String errorText) {
        return new AlreadyRunningFrame(title, errorText);
    }

    private boolean hasErrorText() {
        return this.errorText != null && !this.errorText.isEmpty();
    }

    /**
     * For example, "  boom \n" becomes "boom", while "   " becomes null and so counts as having no
     * error text.
     */
    private static String normalize(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
