package com.welrira.truempg;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.utils.StringManager;
import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;
import javax.swing.JPanel;

/**
 * Panel for one test session. Each lookup combo box is backed by two parallel vectors, where the
 * same index pairs an ID with its display name. Parent actions are reached by reflection on the
 * parent object.
 */
class TestSession extends JPanel {

    /**
     * Must be an object with public no-argument methods named actionSave, previousRecord and
     * nextRecord, because the reflective calls below look them up by name.
     */
    private Object parent;
    /**
     * Key written into every alert row that createTestSessionAlert inserts.
     */
    private long testSessionID;

    private AutoCompleteComboBox vehicleMake = new AutoCompleteComboBox(new Vector<>());
    private AutoCompleteComboBox vehicleModel = new AutoCompleteComboBox(new Vector<>());
    private AutoCompleteComboBox vehicleDerivative = new AutoCompleteComboBox(new Vector<>());
    private AutoCompleteComboBox fuelType = new AutoCompleteComboBox(new Vector<>());
    private AutoCompleteComboBox bodyStyle = new AutoCompleteComboBox(new Vector<>());
    private AutoCompleteComboBox transmission = new AutoCompleteComboBox(new Vector<>());
    private AutoCompleteComboBox tyreMake = new AutoCompleteComboBox(new Vector<>());
    private AutoCompleteComboBox tyreModel = new AutoCompleteComboBox(new Vector<>());

    /**
     * Each ID vector and its name vector must stay the same length and keep the same order. Index
     * 0 always holds ID 0 with an empty name after a reload.
     */
    private Vector<Integer> vehicleMakeIDs = new Vector<Integer>();
    private Vector<String> vehicleMakeNames = new Vector<String>();
    private Vector<Integer> vehicleModelIDs = new Vector<Integer>();
    private Vector<String> vehicleModelNames = new Vector<String>();
    private Vector<Integer> vehicleDerivativeIDs = new Vector<Integer>();
    private Vector<String> vehicleDerivativeNames = new Vector<String>();
    private Vector<Integer> fuelTypeIDs = new Vector<Integer>();
    private Vector<String> fuelTypeNames = new Vector<String>();
    private Vector<Integer> bodyStyleIDs = new Vector<Integer>();
    private Vector<String> bodyStyleNames = new Vector<String>();
    private Vector<Integer> transmissionIDs = new Vector<Integer>();
    private Vector<String> transmissionNames = new Vector<String>();
    private Vector<Integer> tyreMakeIDs = new Vector<Integer>();
    private Vector<String> tyreMakeNames = new Vector<String>();
    private Vector<Integer> tyreModelIDs = new Vector<Integer>();
    private Vector<String> tyreModelNames = new Vector<String>();

    /**
     * Inserts one alert row for the current test session. A null alertText is stored as SQL NULL
     * rather than as an empty string.
     */
    private void createTestSessionAlert(int alertID, String alertText) throws Exception {
        try {
            String saveStatement = " insert into tblTestSessionAlert " +
                    "  (TestSessionID, " +
                    "   ID, " +
                    "   AlertText) values (?,?,?)";
            PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(saveStatement);
            try {
                ps.setLong(1, testSessionID);
                ps.setInt(2, alertID);
                if (alertText != null) {
                    ps.setString(3, alertText);
                } else {
                    ps.setNull(3, Types.VARCHAR);
                }
                ps.executeUpdate();
            } finally {
                // The statement is closed in finally, so it is released even when executeUpdate
                // throws.
                ps.close();
            }
        } catch (SQLException ex) {
            // SQL failures are rethrown as a plain Exception whose message carries the SQL state
            // and vendor error code. For example, "msg [23000] Database error code:2627".
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            throw ex;
        }
    }

    //Reflection
    public void actionSave() throws Exception {
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            // getMethod finds only public methods, so a non-public actionSave on the parent raises
            // NoSuchMethodException. Null parameter types mean the no-argument overload is
            // selected.
            Method actionSaveMethod =
                    parent.getClass().getMethod(
                    "actionSave", parameterTypes);

            actionSaveMethod.invoke(parent, arguments);

        } catch (NoSuchMethodException e) {

            throw e;
        } catch (IllegalAccessException e) {

            throw e;
        } catch (InvocationTargetException e) {
            // The exception thrown inside the parent's method is unwrapped here, so callers see it
            // directly instead of the reflection wrapper.
            throw (Exception) e.getCause();
        }
    }

    //Reflection
    private void previousRecord() throws Exception {
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            // Same lookup rules as actionSave: the parent needs a public no-argument
            // previousRecord.
            Method previousRecordMethod =
                    parent.getClass().getMethod(
                    "previousRecord", parameterTypes);

            previousRecordMethod.invoke(parent, arguments);

        } catch (NoSuchMethodException e) {

            throw e;
        } catch (IllegalAccessException e) {

            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    //Reflection
    private void nextRecord() throws Exception {
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            // Same lookup rules as actionSave: the parent needs a public no-argument nextRecord.
            Method nextRecordMethod =
                    parent.getClass().getMethod(
                    "nextRecord", parameterTypes);

            nextRecordMethod.invoke(parent, arguments);

        } catch (NoSuchMethodException e) {

            throw e;
        } catch (IllegalAccessException e) {

            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Returns null when the ID is not in the loaded list. Integer.equals is used by indexOf, so an
     * equal value matches even when it is a different instance.
     */
    private String getVehicleMakeName(Integer vehicleMakeID) {
        String vehicleMakeName = null;
        int i = vehicleMakeIDs.indexOf(vehicleMakeID);
        if (i >= 0) {
            vehicleMakeName = vehicleMakeNames.elementAt(i);
        }
        return vehicleMakeName;
    }

    /**
     * Returns 0 for the blank entry, for null, and for any name not in the list. The save methods
     * rely on 0 meaning "not yet stored". If two makes share a description, the first one's ID is
     * returned.
     */
    private int getVehicleMakeID(String vehicleMakeName) {
        Integer vehicleMakeID = new Integer(0);
        int i = vehicleMakeNames.indexOf(vehicleMakeName);
        if (i >= 0) {
            vehicleMakeID = vehicleMakeIDs.elementAt(i);
        }
        return vehicleMakeID.intValue();
    }

    /**
     * Reloads the make list from scratch. Models and derivatives are filtered by the selected
     * make, so reload them after this.
     */
    private void getVehicleMakes() throws Exception {
        vehicleMakeIDs.removeAllElements();
        vehicleMakeNames.removeAllElements();
        // Blank entry at index 0 maps to ID 0, so an empty selection resolves to 0.
        vehicleMakeIDs.addElement(new Integer(0));
        vehicleMakeNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblVehicleMake" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int vehicleMakeID = rs.getInt(1);
                String vehicleMakeName = rs.getString(2);
                if (vehicleMakeName != null) {
                    // Names are trimmed so that the text shown and selected matches the stored
                    // name exactly in getVehicleMakeID. A null description stays null.
                    vehicleMakeName = vehicleMakeName.trim();
                }
                vehicleMakeIDs.addElement(new Integer(vehicleMakeID));
                vehicleMakeNames.addElement(vehicleMakeName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        vehicleMake.setDataList(vehicleMakeNames);
        // Width is floored at 110 pixels and height is fixed at 20. A preferred width of 90
        // becomes 110, while 150 is kept.
        int width = (int) vehicleMake.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        vehicleMake.setPreferredSize(new Dimension(width, 20));
    }

    private String getVehicleModelName(Integer vehicleModelID) {
        String vehicleModelName = null;
        int i = vehicleModelIDs.indexOf(vehicleModelID);
        if (i >= 0) {
            vehicleModelName = vehicleModelNames.elementAt(i);
        }
        return vehicleModelName;
    }

    private int getVehicleModelID(String vehicleModelName) {
        Integer vehicleModelID = new Integer(0);
        int i = vehicleModelNames.indexOf(vehicleModelName);
        if (i >= 0) {
            vehicleModelID = vehicleModelIDs.elementAt(i);
        }
        return vehicleModelID.intValue();
    }

    /**
     * Filtered by the make currently selected. If no make is selected or the make is unknown, the
     * filter uses ID 0.
     */
    private void getVehicleModels() throws Exception {
        vehicleModelIDs.removeAllElements();
        vehicleModelNames.removeAllElements();
        // Blank entry at index 0 maps to ID 0, as in the make list.
        vehicleModelIDs.addElement(new Integer(0));
        vehicleModelNames.addElement("");
        // The make ID is an int from getVehicleMakeID, so only a number is placed in the query
        // text.
        String query = " select ID,	" +
                " Description from	" +
                " tblVehicleModel" +
                " where " +
                " VehicleMakeID = " + getVehicleMakeID((String) vehicleMake.getSelectedItem()) +

                " order by Description";
        try {
            // Uses db_statement2, unlike the unfiltered lists, which use db_statement.
            ResultSet rs = Params.db_statement2.executeQuery(query);
            while (rs.next()) {
                int vehicleModelID = rs.getInt(1);
                String vehicleModelName = rs.getString(2);
                if (vehicleModelName != null) {
                    vehicleModelName = vehicleModelName.trim();
                }
                vehicleModelIDs.addElement(new Integer(vehicleModelID));
                vehicleModelNames.addElement(vehicleModelName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        vehicleModel.setDataList(vehicleModelNames);
        int width = (int) vehicleModel.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        vehicleModel.setPreferredSize(new Dimension(width, 20));
    }

    private String getVehicleDerivativeName(Integer vehicleDerivativeID) {
        String vehicleDerivativeName = null;
        int i = vehicleDerivativeIDs.indexOf(vehicleDerivativeID);
        if (i >= 0) {
            vehicleDerivativeName = vehicleDerivativeNames.elementAt(i);
        }
        return vehicleDerivativeName;
    }

    private int getVehicleDerivativeID(String vehicleDerivativeName) {
        Integer vehicleDerivativeID = new Integer(0);
        int i = vehicleDerivativeNames.indexOf(vehicleDerivativeName);
        if (i >= 0) {
            vehicleDerivativeID = vehicleDerivativeIDs.elementAt(i);
        }
        return vehicleDerivativeID.intValue();
    }

    /**
     * Filtered by both the selected make and the selected model. Load the make and model lists
     * first, or their IDs resolve to 0.
     */
    private void getVehicleDerivatives() throws Exception {
        vehicleDerivativeIDs.removeAllElements();
        vehicleDerivativeNames.removeAllElements();
        vehicleDerivativeIDs.addElement(new Integer(0));
        vehicleDerivativeNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblVehicleDerivative" +
                " where " +
                " VehicleMakeID = " + getVehicleMakeID((String) vehicleMake.getSelectedItem()) + " and   " +
                " VehicleModelID = " + getVehicleModelID((String) vehicleModel.getSelectedItem()) +

                " order by Description";
        try {
            ResultSet rs = Params.db_statement2.executeQuery(query);
            while (rs.next()) {
                int vehicleDerivativeID = rs.getInt(1);
                String vehicleDerivativeName = rs.getString(2);
                if (vehicleDerivativeName != null) {
                    vehicleDerivativeName = vehicleDerivativeName.trim();
                }
                vehicleDerivativeIDs.addElement(new Integer(vehicleDerivativeID));
                vehicleDerivativeNames.addElement(vehicleDerivativeName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        vehicleDerivative.setDataList(vehicleDerivativeNames);
        // This box has a wider floor of 180 pixels. A preferred width of 120 becomes 180.
        int width = (int) vehicleDerivative.getPreferredSize().getWidth();
        if (width < 180) {
            width = 180;
        }
        vehicleDerivative.setPreferredSize(new Dimension(width, 20));
    }

    private String getFuelTypeName(Integer fuelTypeID) {
        String fuelTypeName = null;
        int i = fuelTypeIDs.indexOf(fuelTypeID);
        if (i >= 0) {
            fuelTypeName = fuelTypeNames.elementAt(i);
        }
        return fuelTypeName;
    }

    private int getFuelTypeID(String fuelTypeName) {
        Integer fuelTypeID = new Integer(0);
        int i = fuelTypeNames.indexOf(fuelTypeName);
        if (i >= 0) {
            fuelTypeID = fuelTypeIDs.elementAt(i);
        }
        return fuelTypeID.intValue();
    }

    /**
     * Unfiltered list. It follows the same blank-first and trimmed-name rules as the make list.
     */
    private void getFuelTypes() throws Exception {
        fuelTypeIDs.removeAllElements();
        fuelTypeNames.removeAllElements();
        fuelTypeIDs.addElement(new Integer(0));
        fuelTypeNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblFuelType" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int fuelTypeID = rs.getInt(1);
                String fuelTypeName = rs.getString(2);
                if (fuelTypeName != null) {
                    fuelTypeName = fuelTypeName.trim();
                }
                fuelTypeIDs.addElement(new Integer(fuelTypeID));
                fuelTypeNames.addElement(fuelTypeName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        fuelType.setDataList(fuelTypeNames);
        int width = (int) fuelType.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        fuelType.setPreferredSize(new Dimension(width, 20));
    }

    private String getBodyStyleName(Integer bodyStyleID) {
        String bodyStyleName = null;
        int i = bodyStyleIDs.indexOf(bodyStyleID);
        if (i >= 0) {
            bodyStyleName = bodyStyleNames.elementAt(i);
        }
        return bodyStyleName;
    }

    private int getBodyStyleID(String bodyStyleName) {
        Integer bodyStyleID = new Integer(0);
        int i = bodyStyleNames.indexOf(bodyStyleName);
        if (i >= 0) {
            bodyStyleID = bodyStyleIDs.elementAt(i);
        }
        return bodyStyleID.intValue();
    }

    /**
     * Unfiltered list. It follows the same blank-first and trimmed-name rules as the make list.
     */
    private void getBodyStyles() throws Exception {
        bodyStyleIDs.removeAllElements();
        bodyStyleNames.removeAllElements();
        bodyStyleIDs.addElement(new Integer(0));
        bodyStyleNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblBodyStyle" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int bodyStyleID = rs.getInt(1);
                String bodyStyleName = rs.getString(2);
                if (bodyStyleName != null) {
                    bodyStyleName = bodyStyleName.trim();
                }
                bodyStyleIDs.addElement(new Integer(bodyStyleID));
                bodyStyleNames.addElement(bodyStyleName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        bodyStyle.setDataList(bodyStyleNames);
        int width = (int) bodyStyle.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        bodyStyle.setPreferredSize(new Dimension(width, 20));
    }

    private String getTransmissionName(Integer transmissionID) {
        String transmissionName = null;
        int i = transmissionIDs.indexOf(transmissionID);
        if (i >= 0) {
            transmissionName = transmissionNames.elementAt(i);
        }
        return transmissionName;
    }

    private int getTransmissionID(String transmissionName) {
        Integer transmissionID = new Integer(0);
        int i = transmissionNames.indexOf(transmissionName);
        if (i >= 0) {
            transmissionID = transmissionIDs.elementAt(i);
        }
        return transmissionID.intValue();
    }

    /**
     * Unfiltered list. It follows the same blank-first and trimmed-name rules as the make list.
     */
    private void getTransmissions() throws Exception {
        transmissionIDs.removeAllElements();
        transmissionNames.removeAllElements();
        transmissionIDs.addElement(new Integer(0));
        transmissionNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblTransmission" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int transmissionID = rs.getInt(1);
                String transmissionName = rs.getString(2);
                if (transmissionName != null) {
                    transmissionName = transmissionName.trim();
                }
                transmissionIDs.addElement(new Integer(transmissionID));
                transmissionNames.addElement(transmissionName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        transmission.setDataList(transmissionNames);
        int width = (int) transmission.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        transmission.setPreferredSize(new Dimension(width, 20));
    }

    private String getTyreMakeName(Integer tyreMakeID) {
        String tyreMakeName = null;
        int i = tyreMakeIDs.indexOf(tyreMakeID);
        if (i >= 0) {
            tyreMakeName = tyreMakeNames.elementAt(i);
        }
        return tyreMakeName;
    }

    private int getTyreMakeID(String tyreMakeName) {
        Integer tyreMakeID = new Integer(0);
        int i = tyreMakeNames.indexOf(tyreMakeName);
        if (i >= 0) {
            tyreMakeID = tyreMakeIDs.elementAt(i);
        }
        return tyreMakeID.intValue();
    }

    /**
     * Unfiltered list. Tyre models are filtered by its selection, so reload them after this.
     */
    private void getTyreMakes() throws Exception {
        tyreMakeIDs.removeAllElements();
        tyreMakeNames.removeAllElements();
        tyreMakeIDs.addElement(new Integer(0));
        tyreMakeNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblTyreMake" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int tyreMakeID = rs.getInt(1);
                String tyreMakeName = rs.getString(2);
                if (tyreMakeName != null) {
                    tyreMakeName = tyreMakeName.trim();
                }
                tyreMakeIDs.addElement(new Integer(tyreMakeID));
                tyreMakeNames.addElement(tyreMakeName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        tyreMake.setDataList(tyreMakeNames);
        int width = (int) tyreMake.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        tyreMake.setPreferredSize(new Dimension(width, 20));
    }

    private String getTyreModelName(Integer tyreModelID) {
        String tyreModelName = null;
        int i = tyreModelIDs.indexOf(tyreModelID);
        if (i >= 0) {
            tyreModelName = tyreModelNames.elementAt(i);
        }
        return tyreModelName;
    }

    private int getTyreModelID(String tyreModelName) {
        Integer tyreModelID = new Integer(0);
        int i = tyreModelNames.indexOf(tyreModelName);
        if (i >= 0) {
            tyreModelID = tyreModelIDs.elementAt(i);
        }
        return tyreModelID.intValue();
    }

    /**
     * Filtered by the selected tyre make. An unknown or empty tyre make gives ID 0 in the filter.
     */
    private void getTyreModels() throws Exception {
        tyreModelIDs.removeAllElements();
        tyreModelNames.removeAllElements();
        tyreModelIDs.addElement(new Integer(0));
        tyreModelNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblTyreModel" +
                " where " +
                " TyreMakeID = " + getTyreMakeID((String) tyreMake.getSelectedItem()) +

                " order by Description";
        try {
            ResultSet rs = Params.db_statement2.executeQuery(query);
            while (rs.next()) {
                int tyreModelID = rs.getInt(1);
                String tyreModelName = rs.getString(2);
                if (tyreModelName != null) {
                    tyreModelName = tyreModelName.trim();
                }
                tyreModelIDs.addElement(new Integer(tyreModelID));
                tyreModelNames.addElement(tyreModelName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        tyreModel.setDataList(tyreModelNames);
        int width = (int) tyreModel.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        tyreModel.setPreferredSize(new Dimension(width, 20));
    }

    /**
     * Returns the ID for the selected make, inserting a new row when the typed name is not in the
     * list. A null or empty selection returns 0 and writes nothing.
     */
    private int saveVehicleMake() throws Exception {
        int ID = 0;
        String description = null;
        String saveStatement = null;
        if (vehicleMake.getSelectedItem() != null && !((String) vehicleMake.getSelectedItem()).equals("")) {
            ID = getVehicleMakeID((String) vehicleMake.getSelectedItem());
            // ID 0 means the name was not found, so a new make is created. An existing name
            // returns its stored ID unchanged.
            if (ID == 0) {
                try {
                    // The generated ID is narrowed to int to fit the ID column and the cache.
                    ID = (int) IDGenerator.getID("tblVehicleMake", "ID");
                    description = (String) vehicleMake.getSelectedItem();
                    saveStatement = " insert into tblVehicleMake " +
                            "  (ID, " +
                            "   Description) values (?,?)";
                    PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(saveStatement);
                    try {
                        ps.setInt(1, ID);
                        ps.setString(2, description);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                    // The cache is appended only after the insert succeeds, so a later
                    // getVehicleMakeID finds the new make without a reload. The entry sits at the
                    // end, outside the sorted order.
                    vehicleMakeIDs.addElement(new Integer(ID));
                    vehicleMakeNames.addElement(description);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
                } catch (Exception ex) {
                    throw ex;
                }
            }
        }
        return ID;

    }

    /**
     * Same rules as saveVehicleMake for the model. The new row is linked to the make currently
     * selected.
     */
    private int saveVehicleModel() throws Exception {
        int ID = 0;
        String description = null;
        String saveStatement = null;
        int vehicleMakeID;
        if (vehicleModel.getSelectedItem() != null && !((String) vehicleModel.getSelectedItem()).equals("")) {
            ID = getVehicleModelID((String) vehicleModel.getSelectedItem());
            if (ID == 0) {
                try {
                    ID = (int) IDGenerator.getID("tblVehicleModel", "ID");
                    description = (String) vehicleModel.getSelectedItem();
                    // If the selected make has not been saved yet, this resolves to 0 and the
                    // model is stored under make 0. Run saveVehicleMake first.
                    vehicleMakeID = getVehicleMakeID((String) vehicleMake.getSelectedItem());
                    saveStatement = " insert into tblVehicleModel " +
                            "  (ID, " +
                            "   Description, " +
                            "   VehicleMakeID) values (?,?,?)";
                    PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(saveStatement);
                    try {
                        ps.setInt(1, ID);
                        ps.setString(2, description);
                        ps.setInt(3, vehicleMakeID);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                    // The cache is appended after a successful insert so that later lookups find
                    // the model. The new entry is not sorted into place.
                    vehicleModelIDs.addElement(new Integer(ID));
                    vehicleModelNames.addElement(description);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
                } catch (Exception ex) {
                    throw ex;
                }
            }
        }
        return ID;

    }
}
