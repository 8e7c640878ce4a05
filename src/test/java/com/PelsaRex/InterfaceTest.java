/*
 * Exercises the Interface window through its Swing components. Each test builds a fresh window on
 * the event thread, finds buttons, fields and areas by type and text, and clicks them there. It
 * then checks the status field, the serial data area, captured standard output or a log file
 * written by a helper process. Tests that need a port start that process at /dev/ttyUSB<n>, each
 * test with its own n, and connect by pressing Refresh, then the port's radio button, then
 * Connect. Results that arrive asynchronously are polled through await.
 */
package com.PelsaRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window as Main makes it, under Xvfb; the serial jobs talk to stubs/tiny-device.
 */
class InterfaceTest {

    /**
     * JUnit gives each test a fresh directory, so every test's device.log and blink.hex start new.
     */
    @TempDir
    Path dir;

    private Interface window;
    /**
     * the helper process for the current test, or null when the test needs no port.
     */
    private Process device;
    /**
     * collects what the window prints to System.out, which is where "File not set" and "Serial IO
     * Error" show up.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * kept so close can put the real stream back after each test.
     */
    private final PrintStream systemOut = System.out;

    @BeforeEach
    void open() throws Exception {
        // autoflush is on, so printed lines reach out before the assertions read it.
        System.setOut(new PrintStream(out, true));
        // invokeAndWait builds the window on the event thread and makes sure window is set before
        // the test body runs.
        SwingUtilities.invokeAndWait(() -> window = new Interface());
    }

    @AfterEach
    void close() throws Exception {
        // runs in every teardown, also in tests that never connected, so any open port is released
        // before the process is killed.
        click("Disconnect");
        if (device != null) {
            device.destroy();
            // waitFor blocks until the process has exited, so it is gone before the next test
            // starts another.
            device.waitFor();
        }
        SwingUtilities.invokeAndWait(() -> {
            // disposes dialogs a test left open too, so dialogWith in a later test cannot find a
            // stale one.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        System.setOut(systemOut);
    }

    @Test
    void startShowsTheDisconnectedWindow() {
        assertEquals("Adruino Tiny 4/5/9/10/20/40 Programmer", window.getTitle());
        assertTrue(window.isShowing());
        assertEquals("Disconnected", status());
    }

    @Test
    void aboutOpensTheMessage() throws Exception {
        // invokeLater rather than invokeAndWait, since the handler opens a modal dialog and would
        // not return until it closes; the test polls for the pane instead.
        SwingUtilities.invokeLater(() -> button("About", 0).doClick());
        JOptionPane pane = await(() -> dialogWith(JOptionPane.class));
        assertTrue(pane.getMessage().toString().startsWith("ATTiny 4/5/9/10/20/40 Programmer"));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
    }

    @Test
    void fileChooserTakesHexFilesAndNamesTheChoice() throws Exception {
        JFileChooser chooser = chooseFile();
        assertEquals("Hex File (*.hex)", chooser.getFileFilter().getDescription());
        assertTrue(chooser.getFileFilter().accept(new File("blink.HEX")));
        // directories must pass the filter so the chooser can still browse into them.
        assertTrue(chooser.getFileFilter().accept(dir.toFile()));
        assertFalse(chooser.getFileFilter().accept(new File("blink.txt")));
        // the field is found by its starting text before approving, because afterwards it shows
        // the file name.
        JTextField name = all(window, JTextField.class).stream().filter(f -> f.getText().equals("No File Selected")).findFirst().get();
        // writeString returns the path it wrote, so the file is created and handed on in one step.
        approve(chooser, Files.writeString(dir.resolve("blink.hex"), ":00000001FF\n"));
        assertEquals("blink.hex", name.getText());
    }

    @Test
    void setClearCheckBoxNamesItsState() throws Exception {
        // clicking Clear must leave a button labelled Set, kept as box; clicking it again must
        // relabel that same button Clear.
        click("Clear");
        AbstractButton box = button("Set", 0);
        click("Set");
        assertEquals("Clear", box.getText());
    }

    @Test
    void clearDataEmptiesSerialData() throws Exception {
        window.setSerialDataText("some data");
        click("Clear Data");
        assertEquals("", data());
    }

    @Test
    void programWithoutFileSendsNothing() throws Exception {
        click("Program");
        assertTrue(out.toString().contains("File not set"));
        // the failed attempt must not dispose the window.
        assertTrue(window.isDisplayable());
    }

    @Test
    void refreshListsANewPortAndSelectsTheFirst() throws Exception {
        String port = startDevice(91);
        click("Refresh Port List");
        List<JRadioButton> ports = all(window, JRadioButton.class);
        assertTrue(ports.stream().anyMatch(b -> b.getText().equals(port)));
        // only the first radio button in window order is selected, so the port buttons act as one
        // group.
        assertTrue(ports.get(0).isSelected());
        assertEquals(1, ports.stream().filter(AbstractButton::isSelected).count());
    }

    @Test
    void connectToThePickedPort() throws Exception {
        connect(92);
        assertEquals("Connected", status());
        assertTrue(data().contains("+++Connected"));
    }

    @Test
    void bytesFromTheDeviceShowInSerialData() throws Exception {
        connect(93);
        click("Dump");
        // the D sent by Dump must appear after the connect banner before more text is written to
        // the port.
        await(() -> data().endsWith("+++Connected\n\nD") ? true : null);
        // the stand-in sends back these lines written to its port, more than the view holds: it scrolls to the last
        Files.writeString(Path.of("/dev/ttyUSB93"), "line\n".repeat(40) + "end");
        JTextArea area = all(window, JTextArea.class).get(0);
        // passes only once the area has scrolled, with its visible part starting below the top and
        // ending at its bottom edge.
        await(() -> data().endsWith("end") && area.getVisibleRect().y > 0 && area.getVisibleRect().getMaxY() == area.getHeight() ? true : null);
    }

    @Test
    void commandsSendTheirLetters() throws Exception {
        connect(94);
        click("Dump");
        click("Reset");
        click("HVP Toggle");
        click("+12v on H/L");
        // the log holds exactly the letters the device received, one per button in click order.
        awaitLog("DRHT");
    }

    @Test
    void flagsSendSetOrClearWithTheFlag() throws Exception {
        connect(95);
        // the flags' Reset is the second one in the window
        List<AbstractButton> flags = List.of(button("Watchdog", 0), button("Clock Output", 0), button("Reset", 1));
        // the toggle reads Clear here, so each flag sends C with its lowercase letter, giving
        // CwCcCr.
        SwingUtilities.invokeAndWait(() -> flags.forEach(AbstractButton::doClick));
        // flips the toggle to Set, so the same three clicks then send SwScSr.
        click("Clear");
        SwingUtilities.invokeAndWait(() -> flags.forEach(AbstractButton::doClick));
        awaitLog("CwCcCrSwScSr");
    }

    @Test
    void programSendsPAndTheFileLines() throws Exception {
        connect(96);
        // the first line ends in CRLF; the expected log shows P followed by both lines with
        // neither line ending.
        approve(chooseFile(), Files.writeString(dir.resolve("blink.hex"), ":020000000EC030\r\n:00000001FF\n"));
        click("Program");
        awaitLog("P:020000000EC030:00000001FF");
    }

    @Test
    void commandsBeforeConnectingReportASerialError() throws Exception {
        click("Dump");
        click("Watchdog");
        // each of the two commands must print exactly one whole "Serial IO Error" line.
        assertEquals(2, out.toString().lines().filter("Serial IO Error"::equals).count());
    }

    @Test
    void disconnectClosesThePort() throws Exception {
        connect(97);
        click("Disconnect");
        assertEquals("Disconnected", status());
        assertTrue(data().contains("+++Disconnected"));
        click("Dump");
        assertTrue(out.toString().contains("Serial IO Error"));
        // the empty log shows the Dump after disconnecting never reached the device.
        assertEquals("", Files.readString(dir.resolve("device.log")));
    }

    @Test
    void connectToAGonePortStaysDisconnected() throws Exception {
        String port = startDevice(98);
        click("Refresh Port List");
        // the port stays listed while its process has exited, so Connect is tried on a port with
        // nothing behind it.
        device.destroy();
        device.waitFor();
        click(port);
        click("Connect");
        assertEquals("Disconnected", status());
        assertTrue(window.isDisplayable());
    }

    /** starts the stand-in at /dev/ttyUSB<n>, logging to device.log, and waits for its link */
    private String startDevice(int n) throws Exception {
        String port = "/dev/ttyUSB" + n;
        // createFile fails if the file already exists, so startDevice runs at most once per test;
        // the empty file also lets awaitLog read it at once.
        Path log = Files.createFile(dir.resolve("device.log"));
        // inheritIO joins the JVM's own output, not the replaced System.out, so the process's
        // output never lands in out.
        device = new ProcessBuilder("stubs/tiny-device", port, log.toString()).inheritIO().start();
        // waiting for the path keeps Refresh from running before the port exists.
        await(() -> Files.exists(Path.of(port)) ? true : null);
        return port;
    }

    private void connect(int n) throws Exception {
        String port = startDevice(n);
        click("Refresh Port List");
        click(port);
        click("Connect");
    }

    private void awaitLog(String expected) throws Exception {
        Path log = dir.resolve("device.log");
        // the match is exact, so extra or missing bytes keep it polling until timeout.
        await(() -> read(log).equals(expected) ? true : null);
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }

    private JFileChooser chooseFile() throws Exception {
        SwingUtilities.invokeLater(() -> button("File", 0).doClick());
        return await(() -> dialogWith(JFileChooser.class));
    }

    private static void approve(JFileChooser chooser, Path file) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
        // lets the File button's handler finish once the chooser has closed
        SwingUtilities.invokeAndWait(() -> { });
    }

    private void click(String text) throws Exception {
        // doClick runs the handler on the event thread and invokeAndWait waits for it, so a
        // non-modal button's effects are in place on return.
        SwingUtilities.invokeAndWait(() -> button(text, 0).doClick());
    }

    /** the index-th button with that text, in the window's order */
    private AbstractButton button(String text, int index) {
        // get throws when fewer than index+1 buttons carry the text, which fails the test.
        return all(window, AbstractButton.class).stream().filter(b -> b.getText().equals(text)).skip(index).findFirst().get();
    }

    private String status() {
        // the first JTextField in window order is taken as the status field.
        return all(window, JTextField.class).get(0).getText();
    }

    private String data() {
        return all(window, JTextArea.class).get(0).getText();
    }

    /** the first component of that type in a showing dialog, or null */
    private static <T extends Component> T dialogWith(Class<T> type) {
        for (Window w : Window.getWindows()) {
            List<T> found = all(w, type);
            // skips the main window and any window not showing.
            if (w.isShowing() && !(w instanceof Interface) && !found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    private static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                // the component is added before its children, so the list follows depth-first
                // window order.
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /** waits up to five seconds for a value */
    private static <T> T await(Supplier<T> value) throws Exception {
        // 100 tries 50 ms apart make the five seconds; null means not ready, so callers return
        // true or null rather than false.
        for (int i = 0; i < 100; i++) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        // an AssertionError makes a timeout report as a test failure.
        throw new AssertionError("timed out");
    }
}
