package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.standbysoft.component.date.swing.JDatePicker;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import rcaller.RCaller;

class TestSession extends JPanel
{
	private JDatePicker testDate;
	private JComboBox status = new JComboBox(sessionStatus);
	private FormattedTextField vrm = new FormattedTextField(8);
	private TextField vin = new TextField(10);
	private TextField coreID = new TextField(10);
	private TextField editionID = new TextField(10);
	private AutoCompleteComboBox vehicleMake = new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox vehicleModel = new AutoCompleteComboBox(new Vector());
	private TextField vehicleModelYear = new TextField(4);
	private AmountField engineSize = new AmountField(5);
	private AutoCompleteComboBox vehicleDerivative = new AutoCompleteComboBox(new Vector());
	private NumberField drivenWheels = new NumberField(5);
	private TextField power = new TextField(5);
	private AutoCompleteComboBox fuelType = new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox bodyStyle = new AutoCompleteComboBox(new Vector());
	private NumberField numDoors = new NumberField(5);
	private NumberField numGears = new NumberField(5);
	private AutoCompleteComboBox transmission = new AutoCompleteComboBox(new Vector());
	private AmountField batterySize = new AmountField(5);
	private AmountField ecuXRef = new AmountField(5);
	private AmountField officialUrbanMPG = new AmountField(5);
	private AmountField officialExtraUrbanMPG = new AmountField(5);
	private AmountField officialCombinedMPG = new AmountField(5);
	
	/**
	 * Deletes one test session and all its child rows in a single transaction on the shared
	 * connection, committed only after every delete succeeds. Child tables are cleared before
	 * tblTestSession so no row is left pointing at a removed parent.
	 */
	public static void deleteTestSession(long testSessionID) throws Exception
	{
		String delete = "";
		
		try
		{
			delete = " delete from tblTestSessionSisterVehicle where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionResults where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionAirCon where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionData where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionTrueMPG where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionAlert where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			// The parent row is keyed by ID, while the child tables use TestSessionID.
			delete = " delete from tblTestSession where  ID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			// Nothing is kept until this commit, so a failure in any earlier delete leaves the
			// whole set in place once rolled back.
			Params.db.commit();
		}
		catch (SQLException ex)
		{
			// A failed rollback is ignored so that the original database error is the one
			// reported.
			try 
			{
				Params.db.rollback();
			} 
			catch (SQLException e1) 
			{
			}
			
			// SQL state and vendor error code are folded into the message, because the caller only
			// receives a plain Exception.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
					+ ex.getErrorCode());
		}
		catch (Exception ex)
		{
			// Non-SQL failures are rolled back the same way and rethrown unchanged.
			try 
			{
				Params.db.rollback();
			} 
			catch (SQLException e1) 
			{
			}
			
			throw ex;
		}
	}
	
	public void dialogClosed()
	{
		requestFocus();
	}
	
	/**
	 * Returns the picker's date as text in the configured display format, built through a
	 * throwaway LightDateField so the format matches the other date fields.
	 */
	public String getTestDate()
	{
		LightDateField testDate = new LightDateField();
		testDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
		testDate.setDate(this.testDate.getSelectedDate());
	    return testDate.getText();
	}
	
	public String getStatus()
	{
		return (String)status.getSelectedItem();
	}
	
	public String getVRM()
	{
	    return vrm.getText();
	}
	
	public String getVIN()
	{
	    return vin.getText();
	}
	
	public String getCoreID()
	{
	    return coreID.getText();
	}
	
	public String getEditionID()
	{
	    return editionID.getText();
	}
	
	public String getVehicleMake()
	{
	    return (String) vehicleMake.getSelectedItem();
	}
	
	public String getVehicleModel()
	{
	    return (String) vehicleModel.getSelectedItem();
	}
	
	public String getVehicleModelYear()
	{
	    return vehicleModelYear.getText();
	}
	
	public String getEngineSize()
	{
	    return engineSize.getText();
	}
	
	public String getVehicleDerivative()
	{
	    return (String) vehicleDerivative.getSelectedItem();
	}
	
	public String getDrivenWheels()
	{
	    return drivenWheels.getText();
	}
	
	public String getPower()
	{
	    return power.getText();
	}
	
	/**
	 * Maps the selected fuel type name to its ID through the overload that takes a name.
	 */
	public Integer getFuelTypeID()
	{
		return new Integer(getFuelTypeID((String) fuelType.getSelectedItem()));
	}
	
	public String getFuelType()
	{
	    return (String) fuelType.getSelectedItem();
	}
	
	public String getBodyStyle()
	{
	    return (String) bodyStyle.getSelectedItem();
	}
	
	public String getNumDoors()
	{
	    return numDoors.getText();
	}
	
	public String getNumGears()
	{
	    return numGears.getText();
	}
	
	public String getTransmission()
	{
	    return (String) transmission.getSelectedItem();
	}
	
	public String getECUXRef()
	{
	    return ecuXRef.getText();
	}
	
	public String getOfficialUrbanMPG()
	{
	    return officialUrbanMPG.getText();
	}
	
	public String getOfficialExtraUrbanMPG()
	{
	    return officialExtraUrbanMPG.getText();
	}
	
	public String getOfficialCombinedMPG()
	{
	    return officialCombinedMPG.getText();
	}
	
	public Float getBatterySize()
	{
		return new Float(batterySize.getAmount());
	}
	
	/**
	 * Runs the R script on a background thread so the Swing event thread is not blocked while R
	 * executes.
	 */
	private class RSwingWorker extends SwingWorker<String, String> 
	{
		private RCaller rcaller;
		private String retVal;
		
		public RSwingWorker(RCaller rcaller,String retVal)
		{
			this.rcaller = rcaller;
			this.retVal = retVal;
		}
		
		@Override
		protected String doInBackground() throws Exception 
		{
			// The result named by retVal is fetched from R here; doInBackground returns "Success"
			// only if this call does not throw.
			rcaller.runAndReturnResult(retVal);
			return "Success";
		}
	}
}
