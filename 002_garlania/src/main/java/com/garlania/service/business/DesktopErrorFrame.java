/*
 * Shows a modal Swing error dialog with a message and its reason, plus three buttons: copy the
 * details to the system clipboard, copy them and open the support contact page in the desktop
 * browser, or hide the dialog. The constructor stores the three texts, switches to the Windows
 * look and feel on that OS, builds the layout and registers the dialog itself as the listener of
 * every button. actionPerformed then routes clicks by comparing event sources. Callers build it
 * with create or the constructor and then call showDialog, which blocks while the modal dialog
 * stays visible.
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
import java.awt.Image;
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
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopErrorFrame extends JDialog implements ActionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopErrorFrame.class);
    private static final String ICON_IMAGE_LOCATION = "icon/64.png";

    /**
     * Shown below the error text in the dialog, because createMessage appends it after the message
     * and reason.
     */
    private static final String GET_SUPPORT_MESSAGE = "If you need assistance, please include this error message in your email to support@vendor.example or in the MESSAGE section of the Get Support page.";

    private static final Float FONT_SIZE = 12f;
    private static final int FRAME_WIDTH = 640;
    /**
     * Subtracted from FRAME_WIDTH to size the message scroll pane: 640 - 25 = 615 pixels wide.
     */
    private static final int FRAME_OFFSET = 25;
    private static final int FRAME_HEIGHT = 480;
    private static final int FRAME_POS_X = 200;
    private static final int FRAME_POS_Y = 200;
    private static final int MESSAGE_SCROLL_PANE_HEIGHT = 400;

    /**
     * Package-private, and compared by identity in actionPerformed to tell which button was
     * clicked.
     */
    JButton buttonGetSupport;
    JButton buttonCopyToClipboard;
    JButton buttonClose;
    JTextArea messageTextArea;

    private final String reason;
    /**
     * Goes only into the clipboard text and never into the visible text area.
     */
    private final String log;
    private final String message;

    private Image icon;

    public DesktopErrorFrame(String title, String message, String reason, String log) {
        // A null owner gives an ownerless dialog; the cast selects the JDialog(Dialog)
        // constructor, because a bare null would be ambiguous among the overloads.
        super((Dialog) null);

        this.reason = reason;
        this.log = log;
        this.message = message;

        // The look and feel is set before any component is created so that the buttons and text
        // area pick it up; if it fails, the default stays and only an info line is logged.
        if (OSUtils.getOS().equals(OperatingSystem.WINDOWS)) {
            try {
                UIManager.setLookAndFeel ("com.sun.java.swing.plaf.windows."
                        + "WindowsLookAndFeel");
            } catch (final Exception e) {
                LOGGER.info("Windows look and feel unsupported");
            }
        }

        setTitle(title);
        setBounds(FRAME_POS_X, FRAME_POS_Y, FRAME_WIDTH, FRAME_HEIGHT);
        setResizable(false);
        // Being modal makes showDialog block its caller until closeDialog or the window's close
        // button hides the dialog.
        setModal(true);
        setLayout(new BorderLayout());

        // Reads the icon from the classpath, and try-with-resources closes the stream. Only an
        // IOException is caught, which leaves the dialog without an icon.
        try (InputStream fileInputStream = getClass().getClassLoader().getResourceAsStream(ICON_IMAGE_LOCATION)) {
            icon = ImageIO.read(Objects.requireNonNull(fileInputStream));
            setIconImage(icon);
        } catch (IOException e) {
            LOGGER.info("Can not load the icon image");
        }


        buttonGetSupport = new JButton("Get support");
        buttonGetSupport.addActionListener(this);

        buttonCopyToClipboard = new JButton("Copy to clipboard");
        buttonCopyToClipboard.addActionListener(this);

        buttonClose = new JButton("Close");
        buttonClose.addActionListener(this);

        messageTextArea = new JTextArea();
        messageTextArea.setLineWrap(true);
        messageTextArea.setWrapStyleWord(true);
        // The text area gets message, reason and support note, but not the log.
        messageTextArea.setText(createMessage(message, reason));
        messageTextArea.setEditable(false);
        messageTextArea.setFont(messageTextArea.getFont().deriveFont(FONT_SIZE));

        JScrollPane messageScrollPane = new JScrollPane(messageTextArea);
        // Preferred size 615 x 400. With horizontal scrolling turned off, the word wrap set above
        // breaks long lines at word boundaries instead.
        messageScrollPane.setPreferredSize(new Dimension(FRAME_WIDTH - FRAME_OFFSET, MESSAGE_SCROLL_PANE_HEIGHT));
        messageScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        messageScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // One row, three columns, 5-pixel horizontal gaps, so the three buttons get equal widths.
        JPanel buttonsGridPanel = new JPanel(new GridLayout(1, 3, 5, 0));
        buttonsGridPanel.add(buttonGetSupport);
        buttonsGridPanel.add(buttonCopyToClipboard);
        buttonsGridPanel.add(buttonClose);

        JPanel messageGridArea = new JPanel(new GridLayout(1, 1, 5, 0));
        messageGridArea.add(messageScrollPane);

        // The FlowLayout wrappers keep both grids at their preferred size and centred, instead of
        // being stretched across the BorderLayout regions.
        JPanel buttonsFlowArea = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsFlowArea.add(buttonsGridPanel);

        JPanel messageFlowArea = new JPanel(new FlowLayout(FlowLayout.CENTER));
        messageFlowArea.add(messageGridArea);

        Container container = getContentPane();

        container.add(buttonsFlowArea, BorderLayout.SOUTH);
        container.add(messageFlowArea, BorderLayout.NORTH);

    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Get support copies the details first and then opens the browser, so the text is already
        // on the clipboard when the contact page appears.
        if (event.getSource() == buttonGetSupport) {
            copyToSystemClipboard(message, reason, log);
            openSystemWebBrowser();
        } else if (event.getSource() == buttonCopyToClipboard) {
            copyToSystemClipboard(message, reason, log);
        }

        // A separate check, since Close neither copies nor browses; it only hides the dialog.
        if (event.getSource() == buttonClose) {
            closeDialog();
        }
    }

    private void copyToSystemClipboard(String message, String reason, String log) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringBuilder sb = new StringBuilder();
        // Example: message "Save failed" and reason "disk full" with an empty log give "Message:
        // Save failed. \nReason: disk full"; a log "x" adds ". \nInfo: x". A null message or
        // reason is appended as "null".
        sb.append("Message: ").append(message).append(". \nReason: ").append(reason);
        if (log != null && !log.isEmpty()) {
            sb.append(". \nInfo: ").append(log);
        }
        StringSelection stringSelection = new StringSelection(sb.toString());

        // The StringSelection is passed as both the contents and the clipboard owner.
        clipboard.setContents(stringSelection, stringSelection);
    }

    private String createMessage(String message, String reason) {
        // Example: "Save failed" and "disk full" give "Save failed: disk full", a newline, then
        // the support note.
        return message + ": " + reason + "\n" + GET_SUPPORT_MESSAGE;
    }

    private void openSystemWebBrowser() {
        Desktop desktop = Desktop.getDesktop();
        // Where browsing is unsupported nothing opens, but the clipboard copy has already
        // happened.
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(URI.create("https://www.vendor.example/company/contact-us/"));
            } catch (IOException e) {
                // The IOException is wrapped in an unchecked exception, which propagates out of
                // actionPerformed on the event thread.
                throw new RuntimeException(e);
            }
        }
    }

    public void showDialog() {
        setVisible(true);
    }

    public void closeDialog() {
        // Hiding the modal dialog returns control to the caller blocked in showDialog.
        setVisible(false);
    }

    /**
     * Static factory with the same arguments and effect as the constructor.
     */
    public static DesktopErrorFrame create(String title, String message, String reason, String log) {
        return new DesktopErrorFrame(title, message, reason, log);
    }
}
