/*
 * Discovers displays on the local network and lets the user pick one from a Swing list. Start runs
 * a background SwingWorker that sends a UDP "FIND" broadcast from each non-loopback,
 * non-link-local IPv4 interface and parses every reply into a Config. Valid replies are published
 * to the event thread, where process appends each new one to both the monitors list and the JList
 * model, so a row index always equals its monitors index. done shows the count and hides the
 * progress bar. OK is enabled only while a row is selected, and GetAddress maps the selected row
 * back to its Config's remote address.
 */
package com.zenviria.displaycontroltool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ScanDialog extends JPanel implements ListSelectionListener {

    public ScanDialog() {

        initComponents();
        // initComponents installs a placeholder AbstractListModel. It must be replaced here,
        // because process casts the model to DefaultListModel and would throw ClassCastException
        // on the placeholder.
        jList2.setModel(new DefaultListModel<String>());
        // This panel's valueChanged is what enables OK, so selecting a row is the only way to make
        // OK clickable.
        jList2.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Each call creates a new worker and adds one more listener to both buttons. Either button
     * then requests cancellation while the scan is still running.
     */
    public void Start() {
        ScanWorker task = new ScanWorker();

        ActionListener al = (ActionEvent ae) -> {
            // Once the worker has finished or been cancelled, a click leaves it alone, so pressing
            // OK after the scan ends does not touch the result.
            if (!task.isCancelled() && !task.isDone()) {
                // SearchDisplays polls isCancelled before each interface and before each receive.
                // The scan therefore stops at its next check, at most one receive timeout later.
                task.cancel(true);
            }
        };

        jButton5.addActionListener(al);
        jButton6.addActionListener(al);

        task.execute();
    }

    /**
     * Filled only on the event thread by process, in the same order as the rows of jList2.
     */
    private final List<Config> monitors = new ArrayList<>();

    /**
     * Returns null when no row is selected, and also when getRemoteAddress throws
     * UnknownHostException; that exception is logged.
     */
    public InetSocketAddress GetAddress() {

        int idx = jList2.getSelectedIndex();
        if (idx == -1) {
            return null;
        }
        try {
            return monitors.get(idx).getRemoteAddress();
        } catch (UnknownHostException ex) {
            Logger.getLogger(ScanDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Returns Cancel first and OK second.
     */
    public JButton[] getButtons() {
        return new JButton[]{jButton5, jButton6};
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {
        jButton6.setEnabled(jList2.getSelectedIndex() != -1);
    }

    /**
     * The final Integer is the number of valid replies seen, made negative if the scan was
     * cancelled. Each valid reply is published as a Config while scanning continues.
     */
    class ScanWorker extends SwingWorker<Integer, Config> {

        @Override
        protected Integer doInBackground() throws Exception {
            return SearchDisplays();
        }

        @Override
        protected void process(List<Config> chunks) {
            for (Config chunk : chunks) {
                try {
                    // A reply equal to one already listed is skipped, for example the same device
                    // answering broadcasts sent from two interfaces. The worker's count still
                    // includes it, so that count can exceed the number of rows.
                    if (monitors.contains(chunk)) {
                        continue;
                    }

                    monitors.add(chunk);
                    DefaultListModel model = (DefaultListModel) jList2.getModel();

                    // monitors.size() is read after the add, so numbering starts at 1. The second
                    // device, connected, at address A and port P shows as "2) A:P [BUSY]".
                    model.addElement(String.format("%d) %s:%d%s",
                            monitors.size(),
                            chunk.getAddress().getHostAddress(),
                            chunk.getPort(),
                            chunk.isConnected() ? " [BUSY]" : ""));
                } catch (UnknownHostException ex) {
                    Logger.getLogger(ScanDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        @Override
        protected void done() {
            // Uses the number of listed rows, not the worker's result. One row gives "Found 1
            // monitor" and zero gives "Found 0 monitors". done also runs after a cancel.
            jStatus.setText(String.format("Found %d monitor%s",
                    monitors.size(),
                    monitors.size() != 1 ? "s" : ""));
            jProgressBar1.setVisible(false);
        }

        /**
         * The HashSet drops an address reported by more than one interface. If enumeration throws
         * SocketException, the addresses gathered so far are returned, possibly none. With none,
         * SearchDisplays sends nothing and returns 0.
         */
        private InetAddress[] getAllNic() {
            Set<InetAddress> ip_list = new HashSet<>();
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress host = enumIpAddr.nextElement();
                        if ((host instanceof Inet4Address) && !host.isLinkLocalAddress() && !host.isLoopbackAddress()) {
                            ip_list.add(host);
                        }
                    }
                }
            } catch (SocketException ex) {
                Logger.getLogger(ScanDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            return ip_list.toArray(new InetAddress[0]);
        }

        /**
         * Binds local port 5001 on each interface address in turn and counts every valid reply. On
         * cancel it returns the negated count: three replies and then a cancel give -3. A cancel
         * before any reply gives 0, the same as a scan that found nothing.
         */
        private int SearchDisplays() {
            int count = 0;
            for (InetAddress nic : getAllNic()) {

                if (isCancelled()) {
                    return -count;
                }

                // Broadcast a discovery request on this interface and collect replies until a receive times out
                try (DatagramSocket skt = new DatagramSocket(new InetSocketAddress(nic, 5001))) {
                    // The try-with-resources closes this socket before the next iteration, freeing
                    // port 5001 so the next interface address can bind it.
                    skt.setBroadcast(true);
                    skt.setSoTimeout(1000);

                    byte[] find = "FIND".getBytes(StandardCharsets.US_ASCII);
                    // Limited broadcast to UDP port 1460, unless the system property
                    // displaycontroltool.broadcast names another address. setBroadcast(true) above
                    // must come before send, or the send can be refused.
                    SocketAddress ep = new InetSocketAddress(System.getProperty("displaycontroltool.broadcast", "255.255.255.255"), 1460);
                    DatagramPacket dp = new DatagramPacket(find, find.length, ep);
                    skt.send(dp);

                    // Each receive after the send waits up to 500 ms. The first wait that gets no
                    // packet throws SocketTimeoutException, a subclass of InterruptedIOException,
                    // which ends this interface's loop. So closely spaced replies are all
                    // collected, and one 500 ms gap ends listening.
                    skt.setSoTimeout(500);

                    do {

                        if (isCancelled()) {
                            return -count;
                        }

                        try {
                            // A fresh buffer per packet keeps a later reply from overwriting a
                            // Config already published. Datagrams longer than 1024 bytes are
                            // truncated. getData returns the whole buffer, unused trailing zeros
                            // included, not only dpReply.getLength() bytes.
                            byte[] reply = new byte[1024];
                            DatagramPacket dpReply = new DatagramPacket(reply, reply.length);
                            skt.receive(dpReply);

                            Config data = new Config(dpReply.getData());

                            // Only replies that Config reports as valid are shown or counted;
                            // others are silently dropped.
                            if (data.isValid()) {
                                publish(data);
                                count++;
                            }
                        } catch (InterruptedIOException e) {
                            break;
                        }
                    } while (true);
                } catch (IOException ex) {
                    // A failure to bind, send or receive ends the scan of this interface only; the
                    // loop moves on to the next address.
                    Logger.getLogger(ScanDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return count;
        }

    }

    /**
     * Puts the OK and Cancel column on the east, the status label and indeterminate progress bar
     * on the south, and the labelled list in the center.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jButton5 = new JButton();
        jButton6 = new JButton();
        jPanel4 = new JPanel();
        jStatus = new JLabel();
        jProgressBar1 = new JProgressBar();
        jPanel3 = new JPanel();
        jLabel3 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jList2 = new JList<>();

        setLayout(new BorderLayout());

        jButton5.setText("Cancel");
        jButton5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        jButton6.setText("OK");
        // Stays disabled until valueChanged sees a selected row.
        jButton6.setEnabled(false);
        jButton6.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(jButton5)
                .addComponent(jButton6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButton6)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButton5)
                .addContainerGap())
        );

        add(jPanel1, BorderLayout.EAST);

        jPanel1.getAccessibleContext().setAccessibleName("");

        jPanel4.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

        jStatus.setText("Searching...");
        jStatus.setToolTipText("");

        jProgressBar1.setIndeterminate(true);

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jStatus)
                .addGap(18, 18, Short.MAX_VALUE)
                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jStatus))
                .addGap(0, 0, 0))
        );

        add(jPanel4, BorderLayout.SOUTH);

        jLabel3.setText("Select the monitor from the list:");

        // Placeholder items, replaced with an empty DefaultListModel by the constructor.
        jList2.setModel(new AbstractListModel<String>() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public String getElementAt(int i) {
                return strings[i];
            }
        });
        // With single selection, getSelectedIndex identifies exactly the one chosen row, which
        // GetAddress relies on.
        jList2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane2.setViewportView(jList2);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel3)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        add(jPanel3, BorderLayout.CENTER);
    }

    /**
     * Does nothing. Cancelling the scan comes from the listener Start adds to this button.
     */
    private void jButton5ActionPerformed(ActionEvent evt) {
    }

    private void jButton6ActionPerformed(ActionEvent evt) {
    }

    private JButton jButton5;
    private JButton jButton6;
    private JLabel jLabel3;
    private JList<String> jList2;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane2;
    private JLabel jStatus;
}
