/*
 * Swing window for controlling a networked display. Scan shows a modal ScanDialog and connects the
 * shared Control to the address chosen with OK. Read All, Defaults and Send each build a Command
 * array and pass it to a SendWorker. The worker sends the commands on a background thread and
 * publishes each returned Command, so the event dispatch thread appends a Command/Value/State row
 * per result. The status label at the bottom reports each step and each failure. Disconnect and
 * closing the window both call Control.Disconnect.
 */
package com.zenviria.displaycontroltool;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class DisplayControlTool extends JFrame {

    /**
     * These are passed unchanged to Control.Connect, Control.Flush and Control.Send, and RETRY is
     * the retry count given to Send for each command.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int REPLY_TIMEOUT = 1000;
    private static final int FLUSH_TIMEOUT = 100;
    private static final int RETRY = 3;

    /**
     * One connection is shared by the button handlers on the event dispatch thread and by
     * SendWorker's background thread.
     */
    private final Control control = new Control();

    public DisplayControlTool() {

        initComponents();
    }

    /**
     * Sends the commands in order off the event dispatch thread, each after a flush, and adds one
     * table row for every result.
     */
    private void Send(Command[] commands) {

        // With no connection, nothing is queued and no row is added, so pressing Send after
        // Disconnect leaves the table as it was.
        if (!control.isConnected()) {
            jStatus.setText("Not connected");
            return;
        }
        jStatus.setText("Sending...");
        // execute runs doInBackground on a worker thread, so the window keeps painting while
        // replies are awaited; the status changes from "Sending..." only in done().
        new SendWorker(commands).execute();
    }

    /**
     * The result type is Void because done() only needs to know whether the batch finished; the
     * results themselves arrive through publish.
     */
    class SendWorker extends SwingWorker<Void, Command> {

        private final Command[] commands;

        SendWorker(Command[] commands) {
            this.commands = commands;
        }

        @Override
        protected Void doInBackground() throws Exception {
            for (Command command : commands) {
                // Flush runs before every Send, not once per batch, each time with the short
                // FLUSH_TIMEOUT.
                control.Flush(FLUSH_TIMEOUT);
                // publish hands the returned Command to process on the event dispatch thread;
                // SwingWorker may group several results into one chunks list.
                publish(control.Send(command, REPLY_TIMEOUT, RETRY));
            }
            return null;
        }

        @Override
        protected void process(List<Command> chunks) {
            // Rows are only appended and never cleared, so each run adds to the rows of earlier
            // runs.
            DefaultTableModel model = (DefaultTableModel) jTable1.getModel();
            for (Command chunk : chunks) {
                // The three values line up with the column names set in initComponents.
                model.addRow(new Object[]{chunk.getCommand(), chunk.getValue(), chunk.getState()});
            }
        }

        @Override
        protected void done() {
            // get rethrows a failure from doInBackground wrapped in ExecutionException, so an
            // exception from Flush or Send ends the batch and shows its message; rows published
            // before it stay in the table.
            try {
                get();
                jStatus.setText("Done");
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(DisplayControlTool.class.getName()).log(Level.SEVERE, null, ex);
                jStatus.setText(String.format("Error: %s", ex.getMessage()));
            }
        }
    }

    /**
     * The four action buttons sit in one row, with the text field and Send beneath them, then the
     * table and the status label. The tests find buttons by their text, so renaming a label
     * changes what they look up.
     */
    private void initComponents() {

        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButton4 = new JButton();
        jTextField1 = new JTextField();
        jButton5 = new JButton();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jStatus = new JLabel();

        // Window listeners get windowClosing before the default close operation runs, so
        // formWindowClosing disconnects before the JVM exits.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle("Display Control Tool");
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButton1.setText("Scan");
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("Disconnect");
        jButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setText("Read All");
        jButton3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jButton4.setText("Defaults");
        jButton4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jButton5.setText("Send");
        jButton5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        // SendWorker.process casts this model to DefaultTableModel, so replacing it with another
        // model type would fail there.
        jTable1.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Command", "Value", "State"}));
        jScrollPane1.setViewportView(jTable1);

        // This is the same text Send shows when there is no connection, and the tests compare
        // against it.
        jStatus.setText("Not connected");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jButton1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButton3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton4))
                .addGroup(layout.createSequentialGroup()
                .addComponent(jTextField1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton5))
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                .addComponent(jStatus))
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jButton1)
                .addComponent(jButton2)
                .addComponent(jButton3)
                .addComponent(jButton4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jButton5))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jStatus)
                .addContainerGap())
        );

        // pack sizes the frame from the preferred sizes given in the layout: a 200-wide field and
        // a 420 by 340 table.
        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        ScanDialog scan = new ScanDialog();
        JDialog dialog = new JDialog(this, "Scan", true);
        // A one-element array lets the OK lambda store the chosen address, because a local
        // variable can't be assigned from inside a lambda.
        InetSocketAddress[] address = new InetSocketAddress[1];

        // Either button closes the dialog; only OK takes the selected display.
        JButton[] buttons = scan.getButtons();
        buttons[0].addActionListener((ActionEvent ae) -> dialog.dispose());
        buttons[1].addActionListener((ActionEvent ae) -> {
            address[0] = scan.GetAddress();
            dialog.dispose();
        });

        dialog.getContentPane().add(scan);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // Start is called before setVisible because setVisible on a modal dialog does not return
        // until the dialog is hidden.
        scan.Start();
        // This blocks here while events are still dispatched. Closing the dialog with its window
        // frame also returns, leaving address[0] null.
        dialog.setVisible(true);

        if (address[0] == null) {
            return;
        }
        String endpoint = String.format("%s:%d", address[0].getAddress().getHostAddress(), address[0].getPort());
        // Unlike sends, Connect is called on the event dispatch thread, and only its boolean
        // result chooses the status text.
        if (control.Connect(address[0], CONNECT_TIMEOUT)) {
            jStatus.setText(String.format("Connected to %s", endpoint));
        } else {
            jStatus.setText(String.format("Connection to %s failed", endpoint));
        }
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        // Called without checking isConnected; the tests' teardown clicks Disconnect even when the
        // window never connected.
        control.Disconnect();
        jStatus.setText("Disconnected");
    }

    private void jButton3ActionPerformed(ActionEvent evt) {
        Send(Command.getAll());
    }

    private void jButton4ActionPerformed(ActionEvent evt) {
        Send(Command.setDefaults());
    }

    private void jButton5ActionPerformed(ActionEvent evt) {
        try {
            // Parsing happens before Send's connection check, so a malformed frame reports
            // "Invalid command" even while disconnected. A parse failure from the Command(String)
            // constructor must surface as one of these two exceptions to be caught here.
            Send(new Command[]{new Command(jTextField1.getText())});
        } catch (StringIndexOutOfBoundsException | NumberFormatException ex) {
            jStatus.setText(String.format("Invalid command: %s", jTextField1.getText()));
        }
    }

    private void formWindowClosing(WindowEvent evt) {
        control.Disconnect();
    }

    /**
     * The frame is created and shown on the event dispatch thread, as Swing requires.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new DisplayControlTool().setVisible(true);
            }
        });
    }

    /**
     * Widgets are created in initComponents and read by the handlers and by SendWorker's process
     * and done, which all run on the event dispatch thread.
     */
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JLabel jStatus;
    private JScrollPane jScrollPane1;
    private JTable jTable1;
    private JTextField jTextField1;
}
