/*
 * Drives the real window through its buttons against a separate stub display process. Every Swing
 * access goes through onEdt, and results that finish on other threads are awaited by polling the
 * status label with waitFor. Components are found by type or button text with a recursive search,
 * so the tests depend on the button labels, the one JLabel in the content pane, and the first
 * JTextField and JTable. Each test opens a fresh window and closes it after clicking Disconnect.
 */
package com.zenviria.displaycontroltool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the main window against the stand-in display with two displays, the second of which
 * has a client of its own and so is busy.
 */
public class DisplayControlToolTest {

    /**
     * Shared by all tests; the port appears in the expected list entries and in the status text.
     */
    private static int port;
    private static Process stub;
    private static Socket busyClient;

    private DisplayControlTool window;

    @BeforeClass
    public static void startDisplays() throws Exception {
        port = DisplayStubProcess.freePort();
        stub = DisplayStubProcess.start("127.0.0.1:" + port, "127.0.0.2:" + port);
        // Holding this connection open makes the second display report busy in discovery for the
        // whole class.
        busyClient = new Socket("127.0.0.2", port);
    }

    @AfterClass
    public static void stopDisplays() throws Exception {
        busyClient.close();
        DisplayStubProcess.stop(stub);
    }

    @Before
    public void openWindow() throws Exception {
        // onEdt waits until the frame is built and shown.
        window = onEdt(() -> {
            DisplayControlTool frame = new DisplayControlTool();
            frame.setVisible(true);
            return frame;
        });
    }

    @After
    public void closeWindow() throws Exception {
        onEdt(() -> {
            // dispose does not fire windowClosing, so Disconnect is clicked first to close the
            // connection.
            button(window, "Disconnect").doClick();
            window.dispose();
            return null;
        });
    }

    @Test
    public void scanListsDisplaysAndConnectsToTheSelectedOne() throws Exception {
        // getButtons()[0] is Cancel; it leaves no address, so the window stays not connected.
        JButton cancel = openScan().getButtons()[0];
        onEdt(() -> {
            cancel.doClick();
            return null;
        });
        assertEquals("Not connected", status());

        // A second scan then connects, which shows that a cancelled scan doesn't spoil later ones.
        scanAndConnect();
    }

    @Test
    public void readAllAddsOneRowPerQuery() throws Exception {
        scanAndConnect();
        List<Object[]> rows = run("Read All");
        assertAcknowledged(Command.getAll(), rows);
        assertEquals("P1", rows.get(8)[1]);
    }

    @Test
    public void defaultsWritesEveryDefault() throws Exception {
        scanAndConnect();
        List<Object[]> rows = run("Defaults");
        assertAcknowledged(Command.setDefaults(), rows);
        assertEquals("On", rows.get(0)[1]);
        assertEquals("50", rows.get(2)[1]);
        assertEquals("sRGB", rows.get(16)[1]);
    }

    @Test
    public void sendTakesOnlyWellFormedFramesWhileConnected() throws Exception {
        // This frame is well formed, so it gets as far as Send, which refuses it without a
        // connection.
        type("kj 00 46");
        click("Send");
        assertEquals("Not connected", status());

        scanAndConnect();
        List<Object[]> rows = run("Send");
        assertEquals(1, rows.size());
        // The typed hex 46 comes back as 70 in the Value column.
        assertEquals(Arrays.asList("Brightness", "70", "ACKNOWLEDGED"), Arrays.asList(rows.get(0)));

        // A frame that is too short and one with a non-hex value are each rejected while parsing,
        // with no row added.
        for (String frame : new String[]{"kj 0", "kj 00 zz"}) {
            type(frame);
            click("Send");
            assertEquals("Invalid command: " + frame, status());
        }

        click("Disconnect");
        assertEquals("Disconnected", status());
        type("kj 00 46");
        click("Send");
        assertEquals("Not connected", status());
        // After Disconnect, no row is added, so only the single row from before remains.
        assertEquals(1, rows().size());
    }

    /**
     * Checks the row count, command label and state of each row; callers check the values they
     * care about.
     */
    private static void assertAcknowledged(Command[] sent, List<Object[]> rows) {
        assertEquals(sent.length, rows.size());
        for (int i = 0; i < sent.length; i++) {
            assertEquals(sent[i].getCommand(), rows.get(i)[0]);
            assertEquals("ACKNOWLEDGED", rows.get(i)[2]);
        }
    }

    /**
     * Opens the scan with the Scan button, checks what it lists and selects the first display.
     */
    private ScanDialog openScan() throws Exception {
        // This uses invokeLater, not onEdt, because the Scan click stays inside the modal dialog
        // and onEdt would wait for it forever.
        SwingUtilities.invokeLater(() -> button(window, "Scan").doClick());
        // Polls until a dialog is showing and contains a label starting "Found", which the test
        // takes as the scan having listed its results.
        waitFor(() -> scanDialog() != null
                && find(scanDialog(), JLabel.class, label -> label.getText().startsWith("Found")) != null);

        ScanDialog scan = scanDialog();
        return onEdt(() -> {
            JList<?> list = find(scan, JList.class, any -> true);
            ListModel<?> model = list.getModel();
            assertEquals(2, model.getSize());
            assertEquals("1) 127.0.0.1:" + port, model.getElementAt(0));
            assertEquals("2) 127.0.0.2:" + port + " [BUSY]", model.getElementAt(1));
            // OK stays disabled until a display is selected.
            assertFalse(scan.getButtons()[1].isEnabled());

            list.setSelectedIndex(0);
            assertTrue(scan.getButtons()[1].isEnabled());
            // GetAddress follows the selected row even before OK is pressed.
            assertEquals(new InetSocketAddress("127.0.0.1", port), scan.GetAddress());
            return scan;
        });
    }

    private void scanAndConnect() throws Exception {
        JButton ok = openScan().getButtons()[1];
        onEdt(() -> {
            ok.doClick();
            return null;
        });
        // Clicking OK lets the blocked Scan handler return and connect in its own event, so the
        // status is polled rather than read at once.
        waitFor(() -> status().equals("Connected to 127.0.0.1:" + port));
    }

    /**
     * Returns the ScanDialog inside the first showing dialog the window owns, or null while none
     * is showing.
     */
    private ScanDialog scanDialog() {
        for (Window owned : window.getOwnedWindows()) {
            if (owned instanceof JDialog && owned.isShowing()) {
                return find((JDialog) owned, ScanDialog.class, any -> true);
            }
        }
        return null;
    }

    /**
     * Presses the button, waits for the commands to be answered and returns the table's rows.
     */
    private List<Object[]> run(String button) throws Exception {
        click(button);
        // Done is set only after every send succeeds; an error status never matches, so waitFor
        // eventually fails.
        waitFor(() -> status().equals("Done"));
        return rows();
    }

    private List<Object[]> rows() throws Exception {
        return onEdt(() -> {
            TableModel model = find(window, JTable.class, any -> true).getModel();
            List<Object[]> rows = new ArrayList<>();
            for (int row = 0; row < model.getRowCount(); row++) {
                rows.add(new Object[]{model.getValueAt(row, 0), model.getValueAt(row, 1), model.getValueAt(row, 2)});
            }
            return rows;
        });
    }

    private void click(String text) throws Exception {
        onEdt(() -> {
            button(window, text).doClick();
            return null;
        });
    }

    private void type(String text) throws Exception {
        onEdt(() -> {
            find(window, JTextField.class, any -> true).setText(text);
            return null;
        });
    }

    private String status() throws Exception {
        return onEdt(() -> {
            // jStatus is the only JLabel directly in the content pane, so the first one found is
            // the status.
            for (Component component : window.getContentPane().getComponents()) {
                if (component instanceof JLabel) {
                    return ((JLabel) component).getText();
                }
            }
            return null;
        });
    }

    private static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, button -> text.equals(button.getText()));
    }

    /**
     * Searches depth-first and checks each component before its children, returning the first
     * match of the type or null.
     */
    private static <T> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component component : root.getComponents()) {
            if (type.isInstance(component) && match.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // Runs the call directly when already on the event dispatch thread, because queuing it
        // there and waiting would deadlock.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeLater(task);
        // An assertion error thrown inside the call comes out of get wrapped in
        // ExecutionException.
        return task.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked on the event dispatch thread every 50 ms for up to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            assertTrue("Timed out waiting for the window", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
