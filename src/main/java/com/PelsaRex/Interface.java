package com.PelsaRex;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class Interface extends JFrame implements ActionListener, SerialPortEventListener {


    private File file;
    //not opened until connect
    private SerialPort serialPort = new SerialPort("");
    private boolean connected = false;


    private JButton fileButton;
    private JButton programButton;
    private JButton dumpButton;
    private JButton resetButton;
    private JButton HVPToggleButton;
    private JButton a12vOnHLButton;
    private JPanel rootPanel;
    private JTextArea serialDataText;
    private JPanel portPanel;
    private JButton refreshPortListButton;
    private JButton disconnectButton;
    private JButton connectButton;
    private JTextField connectionStatus;
    private JTextField fileNameTextField;
    private JPanel dataPanel;
    private JLabel serialDataLabel;
    private JScrollPane scrollPane;
    private JCheckBox setClearCheckBox;
    private JButton watchdogButton;
    private JButton clockOutputButton;
    private JButton resetFlagButton;
    private JButton clearDataButton;
    private JButton aboutButton;
    private JFileChooser jfc;
    private FileFilter fileFilter;

    private String selectedPort;

    public Interface() {
        super("Adruino Tiny 4/5/9/10/20/40 Programmer");
        $$$setupUI$$$();
        jfc = new JFileChooser();
        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                return file.getName().toLowerCase().endsWith(".hex");
            }

            @Override
            public String getDescription() {
                return "Hex File (*.hex)";
            }

        };

        fileButton.addActionListener(this);
        programButton.addActionListener(this);
        dumpButton.addActionListener(this);
        resetButton.addActionListener(this);
        HVPToggleButton.addActionListener(this);
        a12vOnHLButton.addActionListener(this);
        refreshPortListButton.addActionListener(this);
        connectButton.addActionListener(this);
        disconnectButton.addActionListener(this);
        setClearCheckBox.addActionListener(this);
        clearDataButton.addActionListener(this);
        resetFlagButton.addActionListener(this);
        watchdogButton.addActionListener(this);
        clockOutputButton.addActionListener(this);
        aboutButton.addActionListener(this);


        connectionStatus.setForeground(Color.RED);


        this.setContentPane(this.rootPanel);
        this.pack();

        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        this.setVisible(true);

        this.pack();

        refreshPortList();


    }


    @Override
    public void actionPerformed(ActionEvent actionEvent) {

        String setClear;

        if (setClearCheckBox.isSelected()) {
            setClear = "S";
        } else {
            setClear = "C";
        }

        //if the about button was pressed
        if (actionEvent.getSource() == aboutButton) {
            JOptionPane.showMessageDialog(null, "ATTiny 4/5/9/10/20/40 Programmer\n\n" +
                    "Written By:\n" +
                    "    Sam Placeholder\n" +
                    "    sam.placeholder@mail.example\n\n\n" +
                    "16 For God so loved the world that He gave His only begotten Son, that whoever believes in Him should not\n" +
                    "perish but have everlasting life. 17 For God did not send His Son into the world to condemn the world, but\n" +
                    "that the world through Him might be saved. 18 “He who believes in Him is not condemned; but he who does not\n" +
                    "believe is condemned already, because he has not believed in the name of the only begotten Son of God.\n\n" +
                    "16 神はご自分のひとり子を与えるほどに世を愛されたからだ。それは，彼を信じる者がみな滅びることなく，永遠の命を持つためだ。\n" +
                    "17 神がご自分の子を世に遣わしたのは，世を裁くためではなく，世が彼を通して救われるためだからだ。 \n" +
                    "18 彼を信じる者は裁かれない。彼を信じない者はすでに裁かれている。神のひとり子の名を信じていないからだ。\n" +
                    "john 3:16-18");
        }


        //if the A12V On H/L is pressed
        if (actionEvent.getSource() == a12vOnHLButton) {
            sendCommand("T");
        }

        //if the HVP Toggle button is pressed
        if (actionEvent.getSource() == HVPToggleButton) {
            sendCommand("H");
        }


        //if the reset flag button was pressed
        if (actionEvent.getSource() == resetFlagButton) {
            programFlags(setClear, "r");
        }

        //if the watchdog flag button was pressed
        if (actionEvent.getSource() == watchdogButton) {
            programFlags(setClear, "w");
        }

        //if the clock output flag button was pressed
        if (actionEvent.getSource() == clockOutputButton) {
            programFlags(setClear, "c");
        }

        //if the clear data button was pressed
        if (actionEvent.getSource() == clearDataButton) {
            serialDataText.setText("");
            scrollPaneUpdate();
        }

        //set clear
        if (actionEvent.getSource() == setClearCheckBox) {
            if (setClearCheckBox.isSelected()) {
                setClearCheckBox.setText("Set");
            } else {
                setClearCheckBox.setText("Clear");
            }

        }

        //select a file
        if (actionEvent.getSource() == fileButton) {
            jfc.setFileFilter(fileFilter);
            int rVal = jfc.showOpenDialog(this);
            if (rVal == JFileChooser.APPROVE_OPTION) {
                file = jfc.getSelectedFile();
                fileNameTextField.setText(file.getName());
            }
        }


        //program Hex
        if (actionEvent.getSource() == programButton) {

            //if a file has been set
            if (file != null) {

                try (BufferedReader fileData = new BufferedReader(new FileReader(file))) {

                    //send the start programming command
                    String data = "P";
                    //while there are more lines
                    while (data != null) {

                        serialPort.writeString(data);

                        data = fileData.readLine();
                    }

                } catch (SerialPortException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    System.out.println("File not set");
                } catch (IOException e) {
                    System.out.println("IO Error");
                }
            } else {
                System.out.println("File not set");
            }


        }

        //dump eprom
        if (actionEvent.getSource() == dumpButton) {
            sendCommand("D");
        }


        //reset tiny
        if (actionEvent.getSource() == resetButton) {
            sendCommand("R");
        }

        //port selected
        if (actionEvent.getSource().toString().contains("JRadio")) {
            selectedPort = actionEvent.getActionCommand();
        }

        //Refresh Port list
        if (actionEvent.getSource() == refreshPortListButton) {
            refreshPortList();
        }

        //if connect was pressed
        if (actionEvent.getSource() == connectButton && !connected) {


            serialPort = new SerialPort(selectedPort);

            try {
                serialPort.openPort();
                serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

                serialPort.setDTR(false);
                Thread.sleep(10);
                serialPort.setDTR(true);

                connectionStatus.setForeground(Color.GREEN);
                connectionStatus.setText("Connected");
                serialDataText.setText(serialDataText.getText() + "\n\n+++" + connectionStatus.getText() + "\n\n");

                connected = true;

                serialPort.addEventListener(this);

            } catch (SerialPortException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                System.out.println("Insonmia");
            }
        }


        //if disconnect was pressed
        if (actionEvent.getSource() == disconnectButton && connected) {
            try {

                serialPort.removeEventListener();
                serialPort.closePort();

                connectionStatus.setForeground(Color.RED);
                connectionStatus.setText("Disconnected");
                serialDataText.setText(serialDataText.getText() + "\n\n+++" + connectionStatus.getText() + "\n\n");

                connected = false;
            } catch (SerialPortException e) {
                e.printStackTrace();
            }
        }


        scrollPaneUpdate();
    }


    /**
     * Update the port list
     */
    private void refreshPortList() {

        selectedPort = "";

        //remove all buttons from portPanel
        for (Component c : portPanel.getComponents()) {
            portPanel.remove(0);
        }

        ButtonGroup buttonGroup = new ButtonGroup();


        String[] portNames = SerialPortList.getPortNames();

        boolean selected = false;

        //for each port in the list
        for (String s : portNames) {
            //create the button
            JRadioButton port = new JRadioButton(s);
            //add the port name as the action command
            port.setActionCommand(s);
            //add the action listener
            port.addActionListener(this);

            //if this is the first item in the list then select it
            if (!selected) {
                selectedPort = s;
                selected = true;
                port.setSelected(true);
            }

            buttonGroup.add(port);
            //add it to the panel
            portPanel.add(port);
        }

        portPanel.updateUI();

    }

    public String getSerialDataText() {
        return serialDataText.getText();
    }

    public void setSerialDataText(String s) {
        this.serialDataText.setText(s);
    }


    @Override
    public void serialEvent(SerialPortEvent serialPortEvent) {

        if (serialPortEvent.isRXCHAR()) {
            try {
                String data = serialPort.readString(serialPortEvent.getEventValue());
                //the text area is only changed on the swing thread
                SwingUtilities.invokeLater(() -> serialDataText.setText(serialDataText.getText() + data));
            } catch (SerialPortException e) {
                System.out.println("Unable to read data");
            }
            SwingUtilities.invokeLater(this::scrollPaneUpdate);
        }
    }


    /**
     * sets/clears flags
     *
     * @param setClear - whether to set or clear the flag
     * @param flag     - which flag to flip
     */
    private void programFlags(String setClear, String flag) {

        try {
            serialPort.writeString(setClear + flag);
        } catch (SerialPortException e) {
            System.out.println("Serial IO Error");
        }

    }


    /**
     * sends the specified command to the tiny
     *
     * @param command - command to send
     */
    private void sendCommand(String command) {
        try {
            serialPort.writeString(command);
        } catch (SerialPortException e) {
            System.out.println("Serial IO Error");
        }
    }


    /**
     * Makes it so that the scroll pane seems to be auto scroll.
     */
    private void scrollPaneUpdate() {
        scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
        serialDataText.setRows(serialDataText.getLineCount());
    }


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        rootPanel = new JPanel();
        rootPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        rootPanel.setPreferredSize(new Dimension(400, 620));
        rootPanel.setMinimumSize(new Dimension(400, 620));
        rootPanel.setMaximumSize(new Dimension(400, 620));
        rootPanel.setToolTipText("");
        final JLabel label1 = new JLabel();
        label1.setPreferredSize(new Dimension(160, 15));
        label1.setRequestFocusEnabled(false);
        label1.setText("Port:");
        rootPanel.add(label1);
        aboutButton = new JButton();
        aboutButton.setMargin(new Insets(2, 7, 2, 7));
        aboutButton.setText("About");
        aboutButton.setPreferredSize(new Dimension(59, 20));
        aboutButton.setFont(UIManager.getFont("CheckBoxMenuItem.acceleratorFont"));
        aboutButton.setMaximumSize(new Dimension(59, 20));
        rootPanel.add(aboutButton);
        refreshPortListButton = new JButton();
        refreshPortListButton.setText("Refresh Port List");
        refreshPortListButton.setPreferredSize(new Dimension(160, 29));
        refreshPortListButton.setToolTipText("Updates the list of available serial ports");
        refreshPortListButton.setFont(UIManager.getFont("Button.font"));
        rootPanel.add(refreshPortListButton);
        portPanel = new JPanel();
        portPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        portPanel.setPreferredSize(new Dimension(395, 60));
        portPanel.setAlignmentX(0.0f);
        portPanel.setAutoscrolls(false);
        portPanel.setAlignmentY(0.0f);
        rootPanel.add(portPanel);
        portPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        connectionStatus = new JTextField();
        connectionStatus.setOpaque(false);
        connectionStatus.setPreferredSize(new Dimension(170, 23));
        connectionStatus.setText("Disconnected");
        connectionStatus.setRequestFocusEnabled(false);
        rootPanel.add(connectionStatus);
        connectButton = new JButton();
        connectButton.setText("Connect");
        connectButton.setToolTipText("Connect to Above Selected Port");
        rootPanel.add(connectButton);
        disconnectButton = new JButton();
        disconnectButton.setText("Disconnect");
        disconnectButton.setToolTipText("Disconnect... - See Connect");
        rootPanel.add(disconnectButton);
        final JLabel label2 = new JLabel();
        label2.setPreferredSize(new Dimension(395, 15));
        label2.setText("Programming:");
        rootPanel.add(label2);
        fileButton = new JButton();
        fileButton.setText("File");
        fileButton.setToolTipText("Select HEX File");
        rootPanel.add(fileButton);
        fileNameTextField = new JTextField();
        fileNameTextField.setOpaque(false);
        fileNameTextField.setPreferredSize(new Dimension(320, 23));
        fileNameTextField.setText("No File Selected");
        fileNameTextField.setRequestFocusEnabled(false);
        rootPanel.add(fileNameTextField);
        programButton = new JButton();
        programButton.setText("Program");
        programButton.setToolTipText("Program selected Hex file onto tiny");
        rootPanel.add(programButton);
        dumpButton = new JButton();
        dumpButton.setText("Dump");
        dumpButton.setToolTipText("Dumps all memory & settings");
        rootPanel.add(dumpButton);
        resetButton = new JButton();
        resetButton.setText("Reset");
        resetButton.setToolTipText("Resets the tiny");
        rootPanel.add(resetButton);
        HVPToggleButton = new JButton();
        HVPToggleButton.setText("HVP Toggle");
        HVPToggleButton.setToolTipText("Turns on/off Hi Voltage Programming.  If Circutry is not in place for HVP then you will need to re-connect");
        rootPanel.add(HVPToggleButton);
        a12vOnHLButton = new JButton();
        a12vOnHLButton.setText("+12v on H/L");
        a12vOnHLButton.setToolTipText("Toggles high voltage on with high/low from arduino");
        rootPanel.add(a12vOnHLButton);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.setPreferredSize(new Dimension(250, 70));
        panel1.setFont(UIManager.getFont("CheckBoxMenuItem.acceleratorFont"));
        rootPanel.add(panel1);
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), "Flags:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        setClearCheckBox = new JCheckBox();
        setClearCheckBox.setSelected(false);
        setClearCheckBox.setText("Clear");
        setClearCheckBox.setFont(UIManager.getFont("Button.font"));
        setClearCheckBox.setFocusPainted(false);
        setClearCheckBox.setToolTipText("Unchecked is clear, Checked is set");
        setClearCheckBox.setFocusable(false);
        panel1.add(setClearCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 20), new Dimension(80, 20), new Dimension(-1, 20), 3));
        watchdogButton = new JButton();
        watchdogButton.setText("Watchdog");
        watchdogButton.setFont(UIManager.getFont("CheckBoxMenuItem.acceleratorFont"));
        panel1.add(watchdogButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 20), new Dimension(100, 20), new Dimension(-1, 20)));
        clockOutputButton = new JButton();
        clockOutputButton.setText("Clock Output");
        clockOutputButton.setFont(UIManager.getFont("CheckBoxMenuItem.acceleratorFont"));
        panel1.add(clockOutputButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 20), new Dimension(100, 20), new Dimension(-1, 20)));
        resetFlagButton = new JButton();
        resetFlagButton.setText("Reset");
        resetFlagButton.setFont(UIManager.getFont("CheckBoxMenuItem.acceleratorFont"));
        panel1.add(resetFlagButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 20), new Dimension(100, 20), new Dimension(-1, 20)));
        serialDataLabel = new JLabel();
        serialDataLabel.setPreferredSize(new Dimension(280, 15));
        serialDataLabel.setText("Serial Data:");
        rootPanel.add(serialDataLabel);
        clearDataButton = new JButton();
        clearDataButton.setMargin(new Insets(2, 7, 2, 7));
        clearDataButton.setText("Clear Data");
        clearDataButton.setPreferredSize(new Dimension(90, 20));
        clearDataButton.setFocusable(false);
        clearDataButton.setToolTipText("Clears the data window");
        clearDataButton.setFont(UIManager.getFont("CheckBoxMenuItem.acceleratorFont"));
        rootPanel.add(clearDataButton);
        dataPanel = new JPanel();
        dataPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        dataPanel.setPreferredSize(new Dimension(395, 300));
        dataPanel.setRequestFocusEnabled(false);
        rootPanel.add(dataPanel);
        dataPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setAutoscrolls(true);
        dataPanel.add(scrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        serialDataText = new JTextArea();
        serialDataText.setAutoscrolls(true);
        serialDataText.setPreferredSize(new Dimension(600, 200));
        serialDataText.setMaximumSize(new Dimension(395, 300));
        serialDataText.setEditable(false);
        serialDataText.setEnabled(true);
        serialDataText.setRequestFocusEnabled(true);
        serialDataText.setRows(0);
        serialDataText.setColumns(60);
        serialDataText.setMinimumSize(new Dimension(395, 200));
        serialDataText.setOpaque(false);
        serialDataText.setFocusable(true);
        serialDataText.setFont(new Font("Monospaced", Font.PLAIN, 10));
        scrollPane.setViewportView(serialDataText);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }


}
