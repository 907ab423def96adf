/*
 * Wraps a TestSession panel in a frame with Ok and Cancel buttons, either empty for adding a
 * record or loaded with an existing one for viewing and editing. Saving runs the panel's save and
 * then commits the shared Params.db connection, rolling back on any failure. After a save the
 * field values are sent back to the parent object by calling its testSessionSaved or
 * testSessionAdded method through reflection, and previousRecord and nextRecord reach the parent's
 * navigation methods the same way. The mode field chooses which callback runs, and checkModified
 * decides whether closing the window still asks about unsaved changes.
 */
package com.welrira.truempg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class TestSessionDetails {
    /**
     * Values for mode: ADD sends a save to the parent's testSessionAdded, VIEW sends it to
     * testSessionSaved.
     */
    private final static byte mode_ADD = 0;
    private final static byte mode_VIEW = 1;
    
    /**
     * Any object works here, but reflection needs it to declare public methods whose parameters
     * are exactly the boxed types used below; a method taking int or long instead of Integer or
     * Long would not be found by getMethod.
     */
    private Object parent;
    private JFrame dialog;
    private JButton okay, cancel;
    private TestSession testSessionDetails;
    /**
     * Stays 0 in add mode until save replaces it with the value returned by the panel's save.
     */
    private long testSessionID = 0;
    /**
     * Sent to the parent with every save and navigation call; actionSave replaces it with the
     * value testSessionAdded returns.
     */
    private int rowID = 0;
    
    private byte mode;
    /**
     * Cleared just before each deliberate dispose, so the windowClosed event that dispose fires
     * does not prompt a second time.
     */
    private boolean checkModified = true;
    
    public TestSessionDetails (Object parent) {
        this.parent = parent;
    }
    
    /**
     * Unlike find, this always builds a new frame, so each add starts from fresh components.
     */
    public void add () {
        rowID = 0;
        testSessionID = 0;
        mode = mode_ADD;
        checkModified = true;
        
        createDialog ();
        
        testSessionDetails.clear ();
        // The panel is cleared and switched to add state after the frame is built, because
        // createDialog creates the panel.
        testSessionDetails.add ();
        
        dialog.setVisible (true);
    }
    
    public void find (int rowID, long testSessionID, boolean enablePrevious, boolean enableNext) throws Exception {
        this.rowID = rowID;
        this.testSessionID = testSessionID;
        mode = mode_VIEW;
        checkModified = true;
        
        // The frame is reused; checkModified is reset above so closing by the window button
        // asks about unsaved changes again.
        if (dialog == null) createDialog ();
        
        // The two enable flags are passed to the panel, which gets the previous and next controls
        // from them.
        testSessionDetails.find (this.testSessionID, enablePrevious, enableNext);
        dialog.setVisible (true);
    }
    
    private void createDialog () {
        dialog = new JFrame ("Test Session Details");
        okay = new JButton ("Ok");
        cancel = new JButton ("Cancel");
        dialog.setIconImage (Images.iconImage);
        // The window button does not close the frame by itself; windowClosing below decides
        // whether to save, discard or stay open.
        dialog.setDefaultCloseOperation (JFrame.DO_NOTHING_ON_CLOSE);
        testSessionDetails = new TestSession (this, dialog);
        
        init ();
        
        dialog.addWindowListener (new WindowAdapter () {
            public void windowOpened (WindowEvent e) {
                testSessionDetails.requestFocus ();
            }
            
            // Runs only while checkModified is set. If the user chooses to save and okayAction
            // fails, the error is shown and the frame stays open with checkModified still set.
            public void windowClosing (WindowEvent e) {
                if (checkModified) {
                    if (modified ()) {
                        int option = JOptionPane.showConfirmDialog (dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        // Yes saves; No or closing the prompt discards the changes.
                        if (option == JOptionPane.YES_OPTION) okayAction ();
                        else {
                            checkModified = false;
                            dialog.dispose ();
                        }
                    } else {
                        checkModified = false;
                        dialog.dispose ();
                    }
                }
            }
            
            // Fires after any dispose. The dispose paths in this class that discard or skip a save
            // clear checkModified first, so this does nothing for them. okayAction's dispose
            // leaves it set, so modified() is checked again here.
            public void windowClosed (WindowEvent e) {
                if (checkModified) {
                    if (modified ()) {
                        int option = JOptionPane.showConfirmDialog (dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (option == JOptionPane.YES_OPTION) okayAction ();
                        else {
                            checkModified = false;
                            dialog.dispose ();
                        }
                    } else {
                        checkModified = false;
                        dialog.dispose ();
                    }
                }
            }
        });
        
        // Alt+O triggers Ok; Alt+C below triggers Cancel.
        okay.setMnemonic ('O');
        okay.setPreferredSize (new Dimension (80, 25));
        okay.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent ae) {
                okayAction ();
            }
        });
        
        cancel.setMnemonic ('C');
        cancel.setPreferredSize (new Dimension (80, 25));
        cancel.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent ae) {
                // Cancel gives the same save-or-discard choice as closing the window, so unsaved
                // edits are never dropped without asking.
                if (modified()) {
                    int option = JOptionPane.showConfirmDialog (dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (option == JOptionPane.YES_OPTION) okayAction ();
                    else {
                        checkModified = false;
                        dialog.dispose ();
                    }
                } else {
                    checkModified = false;
                    dialog.dispose ();
                }
            }
        });
        
        JPanel okayPanel = new JPanel ();
        okayPanel.setLayout (new FlowLayout (FlowLayout.CENTER, 0, 0));
        okayPanel.add (okay);
        
        JPanel cancelPanel = new JPanel ();
        cancelPanel.setLayout (new FlowLayout (FlowLayout.CENTER, 0, 0));
        cancelPanel.add (cancel);
        
        // The two buttons are stacked with a 2-pixel gap, and the NORTH placements keep them at
        // the top of the right-hand column.
        Box buttonBox = Box.createVerticalBox ();
        buttonBox.add (okayPanel);
        buttonBox.add (Box.createVerticalStrut (2));
        buttonBox.add (cancelPanel);
        
        JPanel buttonPanel = new JPanel ();
        buttonPanel.setLayout (new BorderLayout ());
        buttonPanel.add (buttonBox, BorderLayout.NORTH);
        
        JPanel controlPanel = new JPanel ();
        controlPanel.setLayout (new BorderLayout (5, 5));
        controlPanel.add (buttonPanel, BorderLayout.NORTH);
        controlPanel.setBorder (new EmptyBorder (5, 5, 5, 5));
        
        dialog.getContentPane ().add (testSessionDetails, BorderLayout.CENTER);
        dialog.getContentPane ().add (controlPanel, BorderLayout.EAST);
        
        // pack must come first so the frame has its real size for centering. Example: main frame
        // 800x600 at (100,50) and this frame 400x300 give a shift of (200,150), placing it at
        // (300,200). Integer division can leave it one pixel off for odd sizes.
        dialog.pack ();
        Point point = Params.frame.getLocation ();
        int frameHeight = (int)Params.frame.getHeight ();
        int frameWidth = (int)Params.frame.getWidth ();
        int dialogHeight = (int)dialog.getHeight ();
        int dialogWidth = (int)dialog.getWidth ();
        int translateX = frameWidth / 2 - dialogWidth / 2;
        int translateY = frameHeight / 2 - dialogHeight / 2;
        point.translate (translateX, translateY);
        dialog.setLocation (point);
    }
    
    private void init () {
        testSessionDetails.init ();
    }
    
    /**
     * Unsaved state comes only from the panel's modified().
     */
    private boolean modified () {
        boolean modifiedFlag = false;
        
        if (testSessionDetails.modified ()) {
            modifiedFlag = true;
        }
        
        return modifiedFlag;
    }
    
    /**
     * Saves and commits first, then informs the parent. mode does not change here, so only one of
     * the two checks matches. The frame is disposed only if both steps succeed. Otherwise the
     * message is shown and the frame stays open, even though the database commit may already have
     * happened if only the callback failed.
     */
    private void okayAction () {
        try {
            save ();
            if (mode == mode_VIEW) {
                testSessionSaved ();
            } if (mode == mode_ADD) {
                testSessionAdded ();
            }
            dialog.dispose ();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog (dialog, ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Saves without closing the frame. After the first save of a new record, rowID takes the value
     * the parent returns and mode becomes VIEW, so later saves go to testSessionSaved instead of
     * adding again. The first check is evaluated before mode changes, so one call never triggers
     * both callbacks.
     */
    public void actionSave () throws Exception {
        try {
            save ();
            if (mode == mode_VIEW) {
                testSessionSaved ();
            } if (mode == mode_ADD) {
                rowID = testSessionAdded ();
                mode = mode_VIEW;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * The panel's save returns the session id, which is kept for the parent callbacks. The commit
     * happens only if that save does not throw.
     */
    private void save () throws Exception {
        try {
            testSessionID = testSessionDetails.save ();
            Params.db.commit ();
        } catch (SQLException ex) {
            // A failed rollback is ignored so the original database error is the one reported.
            try { Params.db.rollback (); } catch (SQLException ex2) { }
            // An SQLException becomes a plain Exception whose message has the form "message
            // [SQLState] Database error code:code", and okayAction shows that message to the user.
            throw new Exception (ex.getMessage () + " [" + ex.getSQLState () + "] Database error code:" + ex.getErrorCode ());
        } catch (Exception ex) {
            try { Params.db.rollback (); } catch (SQLException ex2) { }
            throw ex;
        }
    }
    
    public void testSessionSaved () throws Exception {
        String testDate = testSessionDetails.getTestDate ();
        String vrm = testSessionDetails.getVRM ();
        String coreID = testSessionDetails.getCoreID ();
        String editionID = testSessionDetails.getEditionID ();
        String vehicleMake = testSessionDetails.getVehicleMake ();
        String vehicleModel = testSessionDetails.getVehicleModel ();
        String vehicleModelYear = testSessionDetails.getVehicleModelYear ();
        String engineSize = testSessionDetails.getEngineSize ();
        String vehicleDerivative = testSessionDetails.getVehicleDerivative ();
        String drivenWheels = testSessionDetails.getDrivenWheels ();
        String power = testSessionDetails.getPower ();
        String fuelType = testSessionDetails.getFuelType ();
        String numDoors = testSessionDetails.getNumDoors ();
        String numGears = testSessionDetails.getNumGears ();
        String transmission = testSessionDetails.getTransmission ();
        String ecuXRef = testSessionDetails.getECUXRef ();
        String officialUrbanMPG = testSessionDetails.getOfficialUrbanMPG ();
        String officialExtraUrbanMPG = testSessionDetails.getOfficialExtraUrbanMPG ();
        String officialCombinedMPG = testSessionDetails.getOfficialCombinedMPG ();
        String status = testSessionDetails.getStatus ();
        
        // Each position in parameterTypes must match the argument at the same position in
        // arguments; the types and their order make up the signature that getMethod looks for on
        // the parent.
        try {
            Class []parameterTypes = {Integer.class, Long.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class};
            Object []arguments = {new Integer (rowID), new Long (testSessionID), testDate, vrm, coreID, editionID, vehicleMake, vehicleModel, vehicleModelYear, engineSize, vehicleDerivative, drivenWheels, power, fuelType, numDoors, numGears, transmission, ecuXRef, officialUrbanMPG, officialExtraUrbanMPG, officialCombinedMPG, status};
            Method testSessionSavedMethod = parent.getClass().getMethod ("testSessionSaved", parameterTypes);
            testSessionSavedMethod.invoke (parent, arguments);
        } catch (NoSuchMethodException e) {
            throw new Exception ("No testSessionSaved method found");
        } catch (IllegalAccessException e) {
            throw new Exception ("The testSessionSaved method could not be accessed");
        } catch (InvocationTargetException e) {
            // An exception thrown inside the parent's method is unwrapped and rethrown, so callers
            // see its own message instead of the reflection wrapper.
            throw (Exception)e.getCause ();
        }
    }
    
    /**
     * Same values as testSessionSaved, but without a leading rowID. The parent's method must
     * return an Integer, which becomes the new rowID when called from actionSave.
     */
    public int testSessionAdded () throws Exception {
        String testDate = testSessionDetails.getTestDate ();
        String vrm = testSessionDetails.getVRM ();
        String coreID = testSessionDetails.getCoreID ();
        String editionID = testSessionDetails.getEditionID ();
        String vehicleMake = testSessionDetails.getVehicleMake ();
        String vehicleModel = testSessionDetails.getVehicleModel ();
        String vehicleModelYear = testSessionDetails.getVehicleModelYear ();
        String engineSize = testSessionDetails.getEngineSize ();
        String vehicleDerivative = testSessionDetails.getVehicleDerivative ();
        String drivenWheels = testSessionDetails.getDrivenWheels ();
        String power = testSessionDetails.getPower ();
        String fuelType = testSessionDetails.getFuelType ();
        String numDoors = testSessionDetails.getNumDoors ();
        String numGears = testSessionDetails.getNumGears ();
        String transmission = testSessionDetails.getTransmission ();
        String ecuXRef = testSessionDetails.getECUXRef ();
        String officialUrbanMPG = testSessionDetails.getOfficialUrbanMPG ();
        String officialExtraUrbanMPG = testSessionDetails.getOfficialExtraUrbanMPG ();
        String officialCombinedMPG = testSessionDetails.getOfficialCombinedMPG ();
        String status = testSessionDetails.getStatus ();
        
        try {
            Class []parameterTypes = {Long.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class};
            Object []arguments = {new Long (testSessionID), testDate, vrm, coreID, editionID, vehicleMake, vehicleModel, vehicleModelYear, engineSize, vehicleDerivative, drivenWheels, power, fuelType, numDoors, numGears, transmission, ecuXRef, officialUrbanMPG, officialExtraUrbanMPG, officialCombinedMPG, status};
            Method testSessionAddedMethod = parent.getClass ().getMethod ("testSessionAdded", parameterTypes);
            Integer result = (Integer)testSessionAddedMethod.invoke (parent, arguments);
            return result;
        } catch (NoSuchMethodException e) {
            throw new Exception ("No testSessionAdded method found");
        } catch (IllegalAccessException e) {
            throw new Exception ("The testSessionAdded method could not be accessed");
        } catch (InvocationTargetException e) {
            throw (Exception)e.getCause ();
        }
    }
    
    /**
     * Takes no arguments; getMethod and invoke treat the null arrays as empty. Lookup or call
     * failures are printed and never thrown.
     */
    private void dialogClosed () {
        try {
            Class []parameterTypes = null;
            Object []arguments = null;
            Method dialogClosedMethod = parent.getClass ().getMethod ("dialogClosed", parameterTypes);
            dialogClosedMethod.invoke (parent, arguments);
        } catch (NoSuchMethodException e) {
            e.printStackTrace ();
        } catch (IllegalAccessException e) {
            e.printStackTrace ();
        } catch (InvocationTargetException e) {
            e.printStackTrace ();
        }
    }
    
    /**
     * Passes this controller and the current rowID, so the parent works out which record comes
     * before it. Unlike the save callbacks, lookup and access failures are rethrown unchanged.
     */
    public void previousRecord () throws Exception {
        try {
            Class []parameterTypes = {TestSessionDetails.class, Integer.class};
            Object []arguments = {this, new Integer (rowID)};
            Method previousRecordMethod = parent.getClass ().getMethod ("previousRecord", parameterTypes);
            previousRecordMethod.invoke (parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception)e.getCause ();
        }
    }
    
    /**
     * Mirrors previousRecord, calling the parent's nextRecord with the same two arguments.
     */
    public void nextRecord () throws Exception {
        try {
            Class []parameterTypes = {TestSessionDetails.class, Integer.class};
            Object []arguments = {this, new Integer (rowID)};
            Method nextRecordMethod = parent.getClass ().getMethod ("nextRecord", parameterTypes);
            nextRecordMethod.invoke (parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception)e.getCause ();
        }
    }
}
